/*
 * Receives a track info lookup result for an item, removes dialog 3, and fills the owner's track
 * info fields from the result and the item before showing dialog 2.
 */
package com.mivorio.dev341420.app417183;

final class Audio52358TrackInfoListener implements TrackInfoCallback {
	
    final Audio52358 audio;
	final AudioItem item;

	Audio52358TrackInfoListener(final Audio52358 audio, final AudioItem item) {
	
		this.audio = audio;
		this.item = item;
	}
	
	@Override
	public final void onTrackInfo(final TrackInfo trackInfo) {
		
		audio.removeDialog(3);
		audio.cancelTrackInfo();
		audio.trackInfoTitle = item.title;
		// A null result still opens the dialog, with artist, album and year set to empty strings
		// instead of leaving earlier values.
		if (trackInfo != null) {
			
			audio.trackInfoArtist = trackInfo.artist;
			audio.trackInfoAlbum = trackInfo.album;
			audio.trackInfoYear = trackInfo.year;
		} else {
			
			audio.trackInfoArtist = "";
			audio.trackInfoAlbum = "";
			audio.trackInfoYear = "";
		}
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		audio.updatePositionPercent();
		audio.showingTrackInfo = true;
		audio.stopTrackInfoUpdates();
		audio.showDialog(2);
	}
}
