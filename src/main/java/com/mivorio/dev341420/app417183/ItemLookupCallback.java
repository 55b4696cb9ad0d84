package com.mivorio.dev341420.app417183;

/**
 * Passes lookup results for one item back to its Audio74422.
 */
final class ItemLookupCallback
implements StreamInfoTask.ItemCallback {
    ItemLookupCallback (Audio74422 outer,
        AudioItem item) {
        this.outer = outer;
        this.item = item;
    }

    @Override
    public final void onResult (AudioResult result) {
        outer.showTrackInfo(item, result);
        return;
    }

    @Override
    public final void onError (String lastError, int trackTypeId) {
        // Only track type ids -3 and -1 keep the error text in lastBadUrl; other ids drop it.
        switch (trackTypeId) {
            case -3:
            case -1:
                outer.lastBadUrl =
                    lastError;
                break;
        }
        return;
    }

    final Audio74422 outer;
    final AudioItem item;
}
