package com.mivorio.dev341420.app417183;

/**
 * Item callback that passes a successful result for one item to its Audio52404.
 */
final class Audio52404ItemCallback implements StreamInfoTask.ItemCallback
{
    final Audio52404 audio;
    final AudioItem item;

    Audio52404ItemCallback(final Audio52404 this$0, final AudioItem val$item)
    {
        this.audio = this$0;
        this.item = val$item;
    }

    @Override
    public final void onResult(final AudioResult value)
    {
        this.audio.showTrackInfo(this.item, value);
    }

    @Override
    public final void onError(final String lastBadHtml, final int n)
    {
        // Only error codes -3 and -1 keep the HTML. Other codes are ignored.
        if (n == -3 || n == -1)
        {
            this.audio.lastBadHtml = lastBadHtml;
        }
    }
}
