package com.mivorio.dev341420.app417183;

final class Audio51840$17 implements TrackInfoListener {
	final Audio51840 outer;
	final AudioItem	item;
	
	Audio51840$17 (Audio51840 audio, AudioItem item) {
		outer = audio;
		this.item = item;
	}	
	
	@Override
	public final void onTrackInfo (TrackInfo trackInfo) {
		outer.removeDialog (3);
		
		outer.clearProgress ();
		outer.trackTitle = item.title;
		if (trackInfo != null) {
			outer.trackArtist = trackInfo.artist;
			outer.trackAlbum = trackInfo.album;
			outer.trackGenre = trackInfo.genre;
		} else {
			outer.trackArtist = "";
			outer.trackAlbum = "";
			outer.trackGenre = "";
		}
		outer.trackComment = "";
		outer.trackSource = item.source;
		outer.refreshTrackDetails ();
		// The pending flag is set before showDialog(2).
		outer.trackDialogPending = true;
		outer.prepareTrackDialog ();
		outer.showDialog (2);
	}	
}
