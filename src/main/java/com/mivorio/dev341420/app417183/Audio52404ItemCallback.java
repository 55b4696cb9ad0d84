/*
 * Passes StreamInfoTask results for one AudioItem back to its Audio52404 owner, which shows
 * successful results as track info. The item is fixed at construction, so every callback reports
 * for that item.
 */
package com.mivorio.dev341420.app417183;

final class Audio52404ItemCallback implements StreamInfoTask.ItemCallback
{
    final Audio52404 audio;
    final AudioItem item;

    Audio52404ItemCallback(final Audio52404 audio, final AudioItem item)
    {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onResult(final AudioResult result)
    {
        this.audio.showTrackInfo(this.item, result);
    }

    @Override
    public final void onError(final String lastBadUrl, final int code)
    {
        // Only error codes -3 and -1 keep the address. Other codes are ignored.
        if (code == -3 || code == -1)
        {
            this.audio.lastBadUrl = lastBadUrl;
        }
    }
}
