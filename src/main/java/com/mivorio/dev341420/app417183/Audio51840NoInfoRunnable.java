/*
 * When no stream info is available, fills Audio51840's track fields from the AudioItem alone, with
 * blank artist, album, year and shoutcast, then replaces dialog 3 with dialog 2.
 */
package com.mivorio.dev341420.app417183;

final class Audio51840NoInfoRunnable implements Runnable {
	final Audio51840 outer;
	final AudioItem	item;
	
	Audio51840NoInfoRunnable (Audio51840 audio, AudioItem item) {
		outer = audio;
		this.item = item;
	}	
	
	@Override
	public final void run () {
		outer.removeDialog (3);
		
		outer.updateCurrentTrack ();
		outer.loadTransportImages ();
		outer.trackTitle = item.title;
		outer.trackArtist = "";
		outer.trackAlbum = "";
		outer.trackYear = "";
		outer.trackShoutcast = "";
		outer.trackDescription = item.description;
		outer.updateCurrentTrackInfo ();
		outer.showingTrackInfo = true;
		outer.showDialog (2);
	}	
}
