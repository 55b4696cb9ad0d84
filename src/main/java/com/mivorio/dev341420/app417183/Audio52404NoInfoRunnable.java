/*
 * Runs when an item has no track info to show. It closes dialog 3, drops the pending lookup and
 * clears the info dialog through the activity, then opens dialog 2 with only the item's title and
 * description.
 */
package com.mivorio.dev341420.app417183;

final class Audio52404NoInfoRunnable implements Runnable
{
    final Audio52404 audio;
    final AudioItem item;

    Audio52404NoInfoRunnable(final Audio52404 audio, final AudioItem item)
    {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void run()
    {
        this.audio.removeDialog(3);
        this.audio.clearTrackInfoTask();
        // The info dialog is cleared here before the fields are set, whereas
        // Audio52404TrackInfoListener clears it after setting them.
        this.audio.removeTrackInfoDialog();
        this.audio.trackInfoTitle = this.item.title;
        this.audio.trackInfoArtist = "";
        this.audio.trackInfoAlbum = "";
        this.audio.trackInfoYear = "";
        this.audio.trackInfoShoutcast = "";
        this.audio.trackInfoDescription = this.item.description;
        this.audio.resetTrackInfoScroll();
        this.audio.showingTrackInfo = true;
        this.audio.showDialog(2);
    }
}
