/*
 * Routes a StreamInfoTask lookup for one AudioItem back to its Audio51835 screen: a result goes to
 * showTrackInfo.
 */
package com.mivorio.dev341420.app417183;

final class Audio51835ItemCallback implements StreamInfoTask.ItemCallback {
    final Audio51835 audio;
    final AudioItem item;

    Audio51835ItemCallback(Audio51835 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onResult(AudioResult result) {
        audio.showTrackInfo(item, result);
    }

    @Override
    public final void onError(String message, int code) {
        // Only codes -3 and -1 record the message in lastBadUrl; any other code is dropped.
        if (code != -3 && code != -1) {
            return;
        }
        audio.lastBadUrl = message;
    }
}
