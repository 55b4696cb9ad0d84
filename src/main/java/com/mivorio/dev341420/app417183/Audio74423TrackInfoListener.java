/*
 * Receives the track info for one item and closes dialog 3 and the progress dialog. It copies
 * title and description from the item and the rest from the info, then opens dialog 2.
 */
package com.mivorio.dev341420.app417183;

final class Audio74423TrackInfoListener implements TrackInfoCallback {
	final Audio74423 audio;
	final AudioItem item;
	
	Audio74423TrackInfoListener(Audio74423 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}
	
	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		this.audio.removeDialog(3);
		this.audio.hideProgressDialog();
		this.audio.trackInfoTitle = this.item.title;
		// A null result blanks artist, album and year, so no values from an earlier track remain.
		if (trackInfo != null) {
			this.audio.trackInfoArtist = trackInfo.artist;
			this.audio.trackInfoAlbum = trackInfo.album;
			this.audio.trackInfoYear = trackInfo.year;
		} else {
			this.audio.trackInfoArtist = "";
			this.audio.trackInfoAlbum = "";
			this.audio.trackInfoYear = "";
		}
		this.audio.trackInfoShoutcast = "";
		this.audio.trackInfoDescription = this.item.description;
		this.audio.updateTrackInfoViews();
		this.audio.showingTrackInfo = true;
		this.audio.dismissTrackInfoDialog();
		this.audio.showDialog(2);
	}
}
