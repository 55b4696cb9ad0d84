/*
 * Copies fetched track info for one item into outer's display fields. Title and description always
 * come from the item, while artist, album and year come from the result, and shoutcast is cleared.
 * It then refreshes the text, marks the info as showing and replaces dialog 3 with dialog 2.
 */
package com.mivorio.dev341420.app417183;

final class TrackInfoLoadCallback implements TrackInfoCallback {
    final Audio74414 outer;
    final AudioItem item;
    TrackInfoLoadCallback(Audio74414 outer, AudioItem item) {
        this.outer = outer;
        this.item = item;
    }

    /* (non-Javadoc)
	 * @see com.mivorio.dev341420.app417183.TrackInfoCallback#onTrackInfo(com.mivorio.dev341420.app417183.TrackInfo)
	 */
	@Override
    public void onTrackInfo(TrackInfo trackInfo) {
        outer.removeDialog(3);
        outer.clearTrackInfo();
        outer.trackInfoTitle = item.title;
        // A null result leaves artist, album and year as empty strings instead of null.
        if (trackInfo != null) {
            outer.trackInfoArtist = trackInfo.artist;
            outer.trackInfoAlbum = trackInfo.album;
            outer.trackInfoYear = trackInfo.year;
        }
        else {
            outer.trackInfoArtist = "";
            outer.trackInfoAlbum = "";
            outer.trackInfoYear = "";
        }
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        outer.updateTrackInfoText();
        outer.showingTrackInfo = true;
        outer.showTrackInfo();
        outer.showDialog(2);
    }
}
