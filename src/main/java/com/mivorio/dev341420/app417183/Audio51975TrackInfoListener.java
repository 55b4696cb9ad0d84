/*
 * Fills the Audio51975 track-info fields from the item's title and description and from the
 * TrackInfo artist, album and year, then shows dialog 2. Dialog 3 is removed first, and all fields
 * are assigned before decorateInfoDialog() and showDialog(2) run.
 */
package com.mivorio.dev341420.app417183;

final class Audio51975TrackInfoListener implements TrackInfoCallback
{
	final Audio51975 outer;
	final AudioItem item;

	Audio51975TrackInfoListener(final Audio51975 audio, final AudioItem item)
	{
		outer = audio;
		this.item = item;
	}

    @Override
	public final void onTrackInfo(final TrackInfo trackInfo)
	{
		outer.removeDialog(3);
		outer.resetInfoDialog();
		outer.trackInfoTitle = item.title;
		// A null TrackInfo still shows the dialog, with artist, album and year left blank.
		if (trackInfo != null)
		{
			outer.trackInfoArtist = trackInfo.artist;
			outer.trackInfoAlbum = trackInfo.album;
			outer.trackInfoYear = trackInfo.year;
		}
		else
		{
			outer.trackInfoArtist = "";
			outer.trackInfoAlbum = "";
			outer.trackInfoYear = "";
		}
		outer.trackInfoShoutcast = "";

		outer.trackInfoDescription = item.description;
		outer.decorateInfoDialog();
		outer.showingTrackInfo = true;
		outer.countTimerForInfoDialog();
		outer.showDialog(2);
	}
}
