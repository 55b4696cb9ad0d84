/*
 * Passes one item's StreamInfoTask outcome back to Audio51856: a result is shown as track info,
 * and an error message is kept as lastBadUrl only for result codes -1 and -3, while other codes
 * are ignored.
 */
package com.mivorio.dev341420.app417183;

final class Audio51856ItemCallback implements StreamInfoTask.ItemCallback {

    final Audio51856 outer;

    final AudioItem item;

    Audio51856ItemCallback(Audio51856 outer, AudioItem item) {
        this.outer = outer;
        this.item = item;
    }

    @Override
    public void onResult(AudioResult result) {
        outer.showTrackInfo(item, result);
    }

    @Override
    public void onError(String errorMessage, int resultCode) {
        switch (resultCode) {
            case -1:
            case -3:
                outer.lastBadUrl = errorMessage;
                break;
        }
    }
}
