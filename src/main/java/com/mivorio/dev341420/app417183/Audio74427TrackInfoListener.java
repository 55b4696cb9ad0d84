/*
 * Handles a track-info result by removing dialog 3 and filling the activity's track fields. The
 * title and description come from the item, and artist, album and year come from the result or are
 * blank when it is null. The views are refreshed before the other track dialogs are hidden and
 * dialog 2 is shown.
 */
package com.mivorio.dev341420.app417183;

final class Audio74427TrackInfoListener implements TrackInfoCallback {
	
	final AudioItem item;
	final Audio74427 audio;
	
	Audio74427TrackInfoListener(Audio74427 audio, AudioItem item) {
		this.audio = audio;this.item = item;
	}
	
	@Override
	public final void onTrackInfo(TrackInfo trackinfo) {
		audio.removeDialog(3);
		audio.clearTrackInfo();
		
		audio.trackTitle = item.title;
		
		if (trackinfo != null) {
			audio.trackArtist = trackinfo.artist;
			audio.trackAlbum = trackinfo.album;
			audio.trackYear = trackinfo.year;
		}
		
		else {
			audio.trackArtist = "";
			audio.trackAlbum = "";
			audio.trackYear = "";
		}
		
		audio.trackShoutcast = "";
		audio.trackDescription = item.description;
		
		audio.updateTrackViews();
		
		audio.showingTrackInfo = true;
		
		audio.hideTrackDialogs();
		audio.showDialog(2);
	}
}
