package com.mivorio.dev341420.app417183;

import android.widget.Toast;

/**
 * Removes dialog 3 on the Audio51838 screen and shows the unable_to_get_track_info string as a
 * long toast.
 */
final class Audio51838ToastRunnable implements Runnable {
    final Audio51838 audio;

    Audio51838ToastRunnable(Audio51838 audio) {
        this.audio = audio;
    }

    @Override
    public final void run() {
        audio.removeDialog(3);
        Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
