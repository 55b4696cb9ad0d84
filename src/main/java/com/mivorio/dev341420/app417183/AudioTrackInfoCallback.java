/*
 * Fills the owner's track-info fields from the item and, when a result arrives, from its artist,
 * album and year, then shows dialog 2 after removing dialog 3.
 */
package com.mivorio.dev341420.app417183;

final class AudioTrackInfoCallback implements TrackInfoCallback {
	final Audio51842 owner;
	final AudioItem item;
	AudioTrackInfoCallback(final Audio51842 owner, final AudioItem item) {
		this.owner = owner;
		this.item = item;
	}
	@Override
	public final void onTrackInfo(final TrackInfo trackInfo) {
		owner.removeDialog(3);
		
		owner.resetInfoDialog();
		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = owner.trackInfoAlbum = owner.trackInfoYear = owner.trackInfoShoutcast = "";
		// A null trackInfo leaves artist, album and year empty instead of failing.
		if(null != trackInfo) {
			owner.trackInfoArtist = trackInfo.artist;
			owner.trackInfoAlbum = trackInfo.album;
			owner.trackInfoYear = trackInfo.year;
		}
		owner.trackInfoDescription = item.description;
		
		owner.decorateInfoDialog();
		owner.showingTrackInfo = true;
		owner.countTimerForInfoDialog();
		owner.showDialog(2);
	}
}
