/*
 * Handles a finished track-info lookup on the outer activity: closes dialog 3, refreshes cached
 * logos, fills the track-info fields from the item's title and description and, when a result
 * exists, its artist, album and year, then updates the menu and shows dialog 2.
 */
package com.mivorio.dev341420.app417183;

final class Audio74422TrackInfoLoadCallback
implements TrackInfoCallback {
    Audio74422TrackInfoLoadCallback (Audio74422 outer,
        AudioItem item) {
        this.outer = outer;
        this.item = item;
    }

    @Override
    public final void onTrackInfo (TrackInfo trackInfo) {
        outer.removeDialog(3);

        outer.checkCachedLogos();

        outer.trackInfoTitle = item.title;
        // A null result still shows the dialog, with artist, album and year set to empty strings.
        if (trackInfo != null) {
            outer.trackInfoArtist = trackInfo.artist;
            outer.trackInfoAlbum = trackInfo.album;
            outer.trackInfoYear = trackInfo.year;
        } else {
            outer.trackInfoArtist = "";
            outer.trackInfoAlbum = "";
            outer.trackInfoYear = "";
        }
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        outer.getTrackLinkLogo();
        outer.showingTrackInfo = true;

        outer.updateMenuStatus();

        outer.showDialog(2);
    }

    private final Audio74422 outer;
    private final AudioItem item;
}
