/*
 * Adapts a stream-info lookup for one audio item back to its Audio51967 instance: a result goes to
 * onTrackInfoLoaded together with the item, and errors with code -3 or -1 record the message in
 * lastBadUrl.
 */
package com.mivorio.dev341420.app417183;

final class Audio51967ItemCallback implements StreamInfoTask.ItemCallback {
    final Audio51967 audio;
    final AudioItem item;

    Audio51967ItemCallback(Audio51967 audio, AudioItem audioItem) {
        this.audio = audio;
        this.item = audioItem;
    }

    @Override
    public final void onResult(AudioResult audioResult) {
        this.audio.onTrackInfoLoaded(this.item, audioResult);
    }

    @Override
    public final void onError(String message, int code) {
        // Codes -3 and -1 store the returned string in lastBadUrl. All other codes are ignored.
        switch (code) {
            // With no break, -3 falls through to the -1 case, so both codes end with the same
            // assignment.
            case -3:
                this.audio.lastBadUrl = message;
            case -1:
                this.audio.lastBadUrl = message;
            default:
        }
    }
}
