package com.mivorio.dev341420.app417183;

final class Audio74427TrackInfoListener implements TrackInfoCallback {
	
	final AudioItem item;
	final Audio74427 this$0;
	
	Audio74427TrackInfoListener(Audio74427 audio744272, AudioItem audioitem) {
		this$0 = audio744272;item = audioitem;
	}
	
	/**
	 * Artist, album and year become empty when no track info arrives, so the dialog never shows a
	 * previous track's values. All fields are set before the dialog opens.
	 */
	@Override
	public final void onTrackInfo(TrackInfo trackinfo) {
		this$0.removeDialog(3);
		this$0.clearTrackInfo();
		
		this$0.trackTitle = item.title;
		
		if (trackinfo != null) {
			this$0.trackArtist = trackinfo.artist;
			this$0.trackAlbum = trackinfo.album;
			this$0.trackYear = trackinfo.year;
		}
		
		else {
			this$0.trackArtist = "";
			this$0.trackAlbum = "";
			this$0.trackYear = "";
		}
		
		this$0.trackShoutcast = "";
		this$0.trackDescription = item.description;
		
		this$0.updateTrackViews();
		
		this$0.showingTrackInfo = true;
		
		this$0.hideTrackDialogs();
		this$0.showDialog(2);
	}
}
