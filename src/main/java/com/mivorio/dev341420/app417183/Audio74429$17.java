package com.mivorio.dev341420.app417183;

final class Audio74429$17 implements TrackInfoCallback
{
	Audio74429$17(Audio74429 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}
	
	@Override
	public final void onInfoLoaded(TrackInfo trackInfo)
	  {
	    // Dialog 3 is removed before dialog 2 is shown with the new values.
	    this.audio.removeDialog(3);
	    this.audio.clearTrackInfo();
	    this.audio.trackTitle = item.title;
	    // Without track info, artist, album and year are blanked so no values from an earlier
	    // track remain.
	    if (trackInfo != null)
	    {
	      this.audio.trackArtist = trackInfo.artist;
	      this.audio.trackAlbum = trackInfo.album;
	      this.audio.trackYear = trackInfo.year;
	    }
	    else
	    {
	      this.audio.trackArtist = "";
	      this.audio.trackAlbum = "";
	      this.audio.trackYear = "";
	    }
	    this.audio.trackShoutcast = "";
	    this.audio.trackDescription = this.item.description;
	    // The fields are all set before this call so the views show this item.
	    this.audio.updateTrackViews();
	    this.audio.showingTrackInfo = true;
	    this.audio.hideTrackDialogs();
	    this.audio.showDialog(2);
	  }

	final AudioItem item;
	final Audio74429 audio;
}
