/*
 * Receives track metadata for one AudioItem and fills the track-info fields of Audio52404. It then
 * closes the pending dialog and shows the track-info dialog.
 */
package com.mivorio.dev341420.app417183;

final class Audio52404TrackInfoListener implements TrackInfoCallback
{
    final Audio52404 audio;
    final AudioItem item;

    Audio52404TrackInfoListener(final Audio52404 audio, final AudioItem item)
    {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(final TrackInfo trackInfo)
    {
        // Dialog 3 is removed and the task cleared first; dialog 2 is shown last, after every
        // field is set, so it reads the new values.
        this.audio.removeDialog(3);
        this.audio.clearTrackInfoTask();
        this.audio.trackInfoTitle = this.item.title;
        if (trackInfo != null)
        {
            this.audio.trackInfoArtist = trackInfo.artist;
            this.audio.trackInfoAlbum = trackInfo.album;
            this.audio.trackInfoYear = trackInfo.year;
        }
        else
        {
            // With no metadata, empty strings replace artist, album and year, so values from an
            // earlier track are not shown.
            this.audio.trackInfoArtist = "";
            this.audio.trackInfoAlbum = "";
            this.audio.trackInfoYear = "";
        }
        this.audio.trackInfoShoutcast = "";
        this.audio.trackInfoDescription = this.item.description;
        this.audio.resetTrackInfoScroll();
        this.audio.showingTrackInfo = true;
        this.audio.removeTrackInfoDialog();
        this.audio.showDialog(2);
    }
}
