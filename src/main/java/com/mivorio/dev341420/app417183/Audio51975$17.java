package com.mivorio.dev341420.app417183;

final class Audio51975$17 implements TrackInfoListener
{
	final Audio51975 outer;
	final AudioItem item;

	Audio51975$17(final Audio51975 audio, final AudioItem item)
	{
		outer = audio;
		this.item = item;
	}

    @Override
	public final void onTrackInfo(final TrackInfo trackInfo)
	{
		// Dialog 3 is removed before dialog 2 is shown.
		outer.removeDialog(3);
		Audio51975.access$5300(outer);
		outer.trackInfoTitle = item.title;
		// With no track info, the fields are cleared to "" so values from a previous track are not
		// shown.
		if (trackInfo != null)
		{
			outer.trackInfoArtist = trackInfo.artist;
			outer.trackInfoAlbum = trackInfo.album;
			outer.trackInfoGenre = trackInfo.genre;
		}
		else
		{
			outer.trackInfoArtist = "";
			outer.trackInfoAlbum = "";
			outer.trackInfoGenre = "";
		}
		// Details are always reset because TrackInfo provides none here.
		outer.trackInfoDetails = "";

		outer.trackInfoUrl = item.url;
		Audio51975.access$5100(outer);
		outer.trackInfoShown = true;
		Audio51975.access$5500(outer);
		outer.showDialog(2);
	}
}
