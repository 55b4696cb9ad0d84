/*
 * Fills outer's track-info fields from the item alone and clears artist, album, year and
 * shoutcast. It then refreshes the text, marks the info as showing and replaces dialog 3 with
 * dialog 2.
 */
package com.mivorio.dev341420.app417183;

final class ShowTrackInfoRunnable implements Runnable {
	final Audio74414 outer;
	final AudioItem item;
	ShowTrackInfoRunnable(Audio74414 outer, AudioItem item) {
		this.outer = outer;
		this.item = item;
	}
	
	/* (non-Javadoc)
	 * @see java.lang.Runnable#run()
	 */
	@Override
    public void run() {
        outer.removeDialog(3);
        outer.clearTrackInfo();
        // showTrackInfo runs before the fields are set here; updateTrackInfoText below applies
        // them.
        outer.showTrackInfo();
        outer.trackInfoTitle = item.title;
        outer.trackInfoArtist = "";
        outer.trackInfoAlbum = "";
        outer.trackInfoYear = "";
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        outer.updateTrackInfoText();
        outer.showingTrackInfo = true;
        outer.showDialog(2);
    }
}
