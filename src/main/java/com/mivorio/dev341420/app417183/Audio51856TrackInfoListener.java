/*
 * Fills Audio51856's track-info fields for one item once track info arrives, then decorates the
 * dialog, marks it showing and opens dialog 2.
 */
package com.mivorio.dev341420.app417183;

final class Audio51856TrackInfoListener implements TrackInfoCallback {

    final Audio51856 outer;

    final AudioItem item;

    Audio51856TrackInfoListener(Audio51856 outer, AudioItem item) {
        this.outer = outer;
        this.item = item;
    }

    @Override
    public void onTrackInfo(TrackInfo trackInfo) {
        outer.removeDialog(3);
        outer.resetInfoDialog();
        outer.trackInfoTitle = this.item.title;
        // A null trackInfo still opens the dialog, with artist, album and year empty.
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
        outer.trackInfoDescription = this.item.description;
        outer.decorateInfoDialog();
        outer.showingTrackInfo = true;
        // The timer starts only after the fields are set and the dialog decorated.
        outer.countTimerForInfoDialog();
        outer.showDialog(2);
    }
}
