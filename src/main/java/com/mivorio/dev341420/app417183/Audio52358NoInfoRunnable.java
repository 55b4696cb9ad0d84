/*
 * Shows the track info dialog for an item without looked-up details: it stops the pending lookup
 * and updates, takes title and description from the item, blanks the other fields, and sets
 * showingTrackInfo.
 */
package com.mivorio.dev341420.app417183;

final class Audio52358NoInfoRunnable implements Runnable {
	
    final Audio52358 audio;
	final AudioItem item;

	Audio52358NoInfoRunnable(final Audio52358 audio, final AudioItem item) {
	
		this.audio = audio;
		this.item = item;
	}
	
	@Override
	public final void run() {
		
		audio.removeDialog(3);
		audio.cancelTrackInfo();
		audio.stopTrackInfoUpdates();
		audio.trackInfoTitle = item.title;
		audio.trackInfoArtist = "";
		audio.trackInfoAlbum = "";
		audio.trackInfoYear = "";
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		audio.updatePositionPercent();
		audio.showingTrackInfo = true;
		audio.showDialog(2);
	}
}
