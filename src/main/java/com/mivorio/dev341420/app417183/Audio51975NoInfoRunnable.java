package com.mivorio.dev341420.app417183;

final class Audio51975NoInfoRunnable implements Runnable
{
	final Audio51975 outer;
	final AudioItem item;

	Audio51975NoInfoRunnable(final Audio51975 audio, final AudioItem item)
	{
		outer = audio;
		this.item = item;
	}

    /**
     * This mirrors onTrackInfo() in Audio51975TrackInfoListener with no TrackInfo: every field except title and
     * url is cleared before dialog 2 is shown.
     */
    @Override
	public final void run()
	{
		outer.removeDialog(3);
		outer.resetInfoDialog();
		outer.countTimerForInfoDialog();
		outer.trackInfoTitle = item.title;
		outer.trackInfoArtist = "";
		outer.trackInfoAlbum = "";
		outer.trackInfoYear = "";
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		outer.decorateInfoDialog();
		outer.showingTrackInfo = true;
		outer.showDialog(2);
	}
}
