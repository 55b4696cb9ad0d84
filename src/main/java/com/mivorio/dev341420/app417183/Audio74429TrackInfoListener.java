/*
 * Fills Audio74429's track fields from a track info lookup for one item, then refreshes the views,
 * calls hideTrackDialogs and shows dialog 2 after removing dialog 3.
 */
package com.mivorio.dev341420.app417183;

final class Audio74429TrackInfoListener implements TrackInfoCallback
{
	Audio74429TrackInfoListener(Audio74429 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}
	
	@Override
	public final void onTrackInfo(TrackInfo trackInfo)
	  {
	    this.audio.removeDialog(3);
	    this.audio.clearTrackInfo();
	    this.audio.trackInfoTitle = item.title;
	    // A null result still shows the dialog, with artist, album and year blank and only the
	    // item's title and description filled.
	    if (trackInfo != null)
	    {
	      this.audio.trackInfoArtist = trackInfo.artist;
	      this.audio.trackInfoAlbum = trackInfo.album;
	      this.audio.trackInfoYear = trackInfo.year;
	    }
	    else
	    {
	      this.audio.trackInfoArtist = "";
	      this.audio.trackInfoAlbum = "";
	      this.audio.trackInfoYear = "";
	    }
	    this.audio.trackInfoShoutcast = "";
	    this.audio.trackInfoDescription = this.item.description;
	    this.audio.updateTrackViews();
	    this.audio.showingTrackInfo = true;
	    this.audio.hideTrackDialogs();
	    this.audio.showDialog(2);
	  }

	final AudioItem item;
	final Audio74429 audio;
}
