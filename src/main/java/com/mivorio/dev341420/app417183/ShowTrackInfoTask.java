/*
 * Runnable that replaces dialog 3 with dialog 2 and shows track info built only from the item's
 * title and description. Artist, album, year and shoutcast are blanked, and the display is reset
 * before the fields are filled.
 */
package com.mivorio.dev341420.app417183;

final class ShowTrackInfoTask implements Runnable {
	final Audio51968 audio;
	final AudioItem item;
	
	ShowTrackInfoTask(final Audio51968 audio, final AudioItem item) {
		this.audio = audio;
		this.item = item;
	}
	
	@Override
	public final void run() {
		audio.removeDialog(3);
		Audio51968.clearTrackInfoLoading(audio);
		Audio51968.resetTrackInfoDisplay(audio);
		audio.trackInfoTitle = item.title;
		audio.trackInfoArtist = "";
		audio.trackInfoAlbum = "";
		audio.trackInfoYear = "";
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		Audio51968.updateTrackInfoDisplay(audio);
		audio.showingTrackInfo = true;
		audio.showDialog(2);
	}
}
