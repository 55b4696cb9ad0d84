/*
 * Opens dialog 2 for an item that has no lookup data. It closes dialog 3, the progress dialog and
 * the info dialog, then takes title and description from the item and blanks artist, album, year
 * and shoutcast.
 */
package com.mivorio.dev341420.app417183;

final class Audio74423NoInfoRunnable implements Runnable {
	final Audio74423 audio;
	final AudioItem item;
	
	Audio74423NoInfoRunnable(Audio74423 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}
	
	@Override
	public final void run() {
		this.audio.removeDialog(3);
		this.audio.hideProgressDialog();
		this.audio.dismissTrackInfoDialog();
		this.audio.trackInfoTitle = this.item.title;
		this.audio.trackInfoArtist = "";
		this.audio.trackInfoAlbum = "";
		this.audio.trackInfoYear = "";
		this.audio.trackInfoShoutcast = "";
		this.audio.trackInfoDescription = this.item.description;
		// Views are updated before the dialog is shown so it displays these values.
		this.audio.updateTrackInfoViews();
		this.audio.showingTrackInfo = true;
		this.audio.showDialog(2);
	}
}
