package com.mivorio.dev341420.app417183;

/**
 * Shows the same dialog with no lookup result: artist, album and year are cleared, and title and
 * description come from the item.
 */
final class Audio74427NoInfoRunnable implements Runnable {
	
	final AudioItem item;
	final Audio74427 this$0;
	
	Audio74427NoInfoRunnable(Audio74427 audio744272, AudioItem audioitem) {
		this$0 = audio744272;item = audioitem;
	}
	
	@Override
	public final void run() {
		this$0.removeDialog(3);
		this$0.clearTrackInfo();
		this$0.hideTrackDialogs();
		this$0.trackTitle = item.title;
		this$0.trackArtist = "";
		this$0.trackAlbum = "";
		this$0.trackYear = "";
		this$0.trackShoutcast = "";
		this$0.trackDescription = item.description;
		this$0.updateTrackViews();
		this$0.showingTrackInfo = true;
		this$0.showDialog(2);
		return;
	}
}
