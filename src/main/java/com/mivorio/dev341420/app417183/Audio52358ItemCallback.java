/*
 * Passes a stream info lookup's result to the owning Audio52358 so it shows track info for the
 * item; on error codes -1 or -3 it stores the error description as lastBadUrl, and any other code
 * is ignored.
 */
package com.mivorio.dev341420.app417183;

/**
 * Handles responses for track info lookups.
 */
final class Audio52358ItemCallback implements StreamInfoTask.ItemCallback {

    final Audio52358 audio;
    final AudioItem item;

	Audio52358ItemCallback(final Audio52358 audio, final AudioItem item) {

		this.audio = audio;
		this.item = item;
	}

    @Override
    public final void onResult(final AudioResult result) {

        audio.showTrackInfo(item, result);
    }

    @Override
    public final void onError(final String errorDescription, final int errorCode) {

        // base this decision on error codes
        switch (errorCode) {
	        case -3:
            case -1:

                audio.lastBadUrl = errorDescription;
                break;
            default:
        }
    }
}
