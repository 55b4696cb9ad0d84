/*
 * Fills the info dialog with only the item's title and description, clearing the artist, album,
 * year and shoutcast fields, then marks track info as shown and displays dialog 2 after removing
 * dialog 3.
 */
package com.mivorio.dev341420.app417183;

final class Audio51854NoInfoRunnable
	implements Runnable
{
	final Audio51854 audio;
	final AudioItem item;

	Audio51854NoInfoRunnable(Audio51854 audio, AudioItem item)
	{
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void run()
	{
		audio.removeDialog(3);
		audio.resetInfoDialog();
		audio.countTimerForInfoDialog();
		audio.trackInfoTitle = item.title;
		audio.trackInfoArtist = "";
		audio.trackInfoAlbum = "";
		audio.trackInfoYear = "";
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		audio.decorateInfoDialog();
		audio.showingTrackInfo = true;
		audio.showDialog(2);
	}
}
