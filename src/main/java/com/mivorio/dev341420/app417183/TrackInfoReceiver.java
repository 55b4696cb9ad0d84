/*
 * Receives a track-info lookup for one item and fills Audio51968's fields from it and from the
 * item's own title and description, then shows dialog 2. A null trackInfo leaves artist, album and
 * year empty. Shoutcast is always cleared.
 */
package com.mivorio.dev341420.app417183;

final class TrackInfoReceiver implements TrackInfoCallback {
	final Audio51968 audio;
	final AudioItem item;
	
	TrackInfoReceiver(final Audio51968 audio, final AudioItem item) {
		this.audio = audio;
		this.item = item;
	}
	@Override
	public final void onTrackInfo(final TrackInfo trackInfo) {
		audio.removeDialog(3);
		Audio51968.clearTrackInfoLoading(audio);
		audio.trackInfoTitle = item.title;
		if(trackInfo != null) {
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
		Audio51968.updateTrackInfoDisplay(audio);
		audio.showingTrackInfo = true;
		// Here the display is reset after updateTrackInfoDisplay and just before the dialog is
		// shown.
		Audio51968.resetTrackInfoDisplay(audio);
		audio.showDialog(2);
	}
}
