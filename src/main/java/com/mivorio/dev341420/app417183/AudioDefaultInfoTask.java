/*
 * Shows the track-info dialog for an item using only the item's title and description, with
 * artist, album, year and shoutcast left empty.
 */
package com.mivorio.dev341420.app417183;

final class AudioDefaultInfoTask implements Runnable {
	final Audio51842 owner;
	final AudioItem item;
	AudioDefaultInfoTask(final Audio51842 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}
	@Override
	public final void run() {
		owner.removeDialog(3);
		
		owner.resetInfoDialog();
		owner.countTimerForInfoDialog();

        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = owner.trackInfoAlbum = owner.trackInfoYear = owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;

		// Decorating happens after the fields are filled so that dialog 2 shows these values.
		owner.decorateInfoDialog();
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}
}
