/*
 * Fills the activity's track fields from the item alone, with blank artist, album, year and
 * shoutcast, after removing dialog 3 and hiding other track dialogs, then refreshes the views and
 * shows dialog 2.
 */
package com.mivorio.dev341420.app417183;

final class Audio74427NoInfoRunnable implements Runnable {
	
	final AudioItem item;
	final Audio74427 audio;
	
	Audio74427NoInfoRunnable(Audio74427 audio, AudioItem item) {
		this.audio = audio;this.item = item;
	}
	
	@Override
	public final void run() {
		audio.removeDialog(3);
		audio.clearTrackInfo();
		audio.hideTrackDialogs();
		audio.trackTitle = item.title;
		audio.trackArtist = "";
		audio.trackAlbum = "";
		audio.trackYear = "";
		audio.trackShoutcast = "";
		audio.trackDescription = item.description;
		audio.updateTrackViews();
		audio.showingTrackInfo = true;
		audio.showDialog(2);
		return;
	}
}
