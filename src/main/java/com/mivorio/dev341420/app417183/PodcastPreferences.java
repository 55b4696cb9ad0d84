package com.mivorio.dev341420.app417183;

import android.content.Context;

/**
 * The player settings of the audio pages. The app has no screen to change them, so the tracks are
 * always streamed by the app's own player.
 */
public final class PodcastPreferences {
    public static PlayerType getPlayerType(Context context) {
        return PlayerType.STREAM;
    }
}
