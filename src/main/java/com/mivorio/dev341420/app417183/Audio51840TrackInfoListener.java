/*
 * Listener bound to one Audio51840 item: it turns a TrackInfo lookup, or a null result, into the
 * page's track fields, then shows dialog 2 in place of dialog 3.
 */
package com.mivorio.dev341420.app417183;

final class Audio51840TrackInfoListener implements TrackInfoCallback {
	final Audio51840 outer;
	final AudioItem	item;
	
	Audio51840TrackInfoListener (Audio51840 audio, AudioItem item) {
		outer = audio;
		this.item = item;
	}	
	
	@Override
	public final void onTrackInfo (TrackInfo trackInfo) {
		outer.removeDialog (3);
		
		outer.updateCurrentTrack ();
		outer.trackTitle = item.title;
		if (trackInfo != null) {
			outer.trackArtist = trackInfo.artist;
			outer.trackAlbum = trackInfo.album;
			outer.trackYear = trackInfo.year;
		} else {
			outer.trackArtist = "";
			outer.trackAlbum = "";
			outer.trackYear = "";
		}
		outer.trackShoutcast = "";
		outer.trackDescription = item.description;
		outer.updateCurrentTrackInfo ();
		// The showing flag is set before showDialog(2).
		outer.showingTrackInfo = true;
		// Here the transport images load after the fields are set, while the no-info runnable
		// loads them first.
		outer.loadTransportImages ();
		outer.showDialog (2);
	}	
}
