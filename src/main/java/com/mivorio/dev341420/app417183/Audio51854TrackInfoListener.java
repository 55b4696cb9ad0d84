/*
 * Shows fetched track info in the info dialog: dialog 3 is removed, the fields are refilled from
 * the item and TrackInfo, the timer is started, and dialog 2 is shown.
 */
package com.mivorio.dev341420.app417183;

final class Audio51854TrackInfoListener
	implements TrackInfoCallback
{
	final Audio51854 audio;
	final AudioItem item;

	Audio51854TrackInfoListener(Audio51854 audio, AudioItem item)
	{
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackinfo)
	{
		audio.removeDialog(3);
		audio.resetInfoDialog();
		
		audio.trackInfoTitle = item.title;

		// A null TrackInfo leaves artist, album and year as empty strings instead of null.
		if (trackinfo != null)
		{
			audio.trackInfoArtist = trackinfo.artist;
			audio.trackInfoAlbum = trackinfo.album;
			audio.trackInfoYear = trackinfo.year;
		} else
		{
			audio.trackInfoArtist = "";
			audio.trackInfoAlbum = "";
			audio.trackInfoYear = "";
		}
		
		audio.trackInfoShoutcast = "";

		audio.trackInfoDescription = item.description;

		audio.decorateInfoDialog();
		audio.showingTrackInfo = true;
		audio.countTimerForInfoDialog();
		audio.showDialog(2);
	}
}
