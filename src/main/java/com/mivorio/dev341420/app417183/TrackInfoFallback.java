/*
 * Shows track-info dialog 2 using only the item's own title and description, with artist, album,
 * year and shoutcast blanked. It first closes dialog 3 and refreshes cached logos and the menu, so
 * updateMenuStatus runs here before showingTrackInfo is set to true.
 */
package com.mivorio.dev341420.app417183;

final class TrackInfoFallback
implements Runnable {
    TrackInfoFallback (Audio74422 outer,
        AudioItem item) {
        this.outer = outer;
        this.item = item;
    }

    @Override
    public final void run () {
        outer.removeDialog(3);

        outer.checkCachedLogos();

        outer.updateMenuStatus();

        outer.trackInfoTitle = item.title;
        outer.trackInfoArtist = "";
        outer.trackInfoAlbum = "";
        outer.trackInfoYear = "";
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        outer.getTrackLinkLogo();
        outer.showingTrackInfo = true;
        outer.showDialog(2);
    }

    private final Audio74422 outer;
    private final AudioItem item;
}
