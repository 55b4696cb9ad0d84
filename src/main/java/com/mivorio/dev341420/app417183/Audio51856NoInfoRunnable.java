package com.mivorio.dev341420.app417183;

/**
 * Fills in the title and URL, with artist, album, year and comment empty. Unlike the listener,
 * countTimerForInfoDialog runs before the fields are set.
 */
final class Audio51856NoInfoRunnable implements Runnable {

    final Audio51856 outer;

    final AudioItem item;

    Audio51856NoInfoRunnable(Audio51856 outer, AudioItem item) {
        this.outer = outer;
        this.item = item;
    }

    @Override
    public void run() {
        outer.removeDialog(3);
        outer.resetInfoDialog();
        outer.countTimerForInfoDialog();
        outer.trackInfoTitle = this.item.title;
        outer.trackInfoArtist = "";
        outer.trackInfoAlbum = "";
        outer.trackInfoYear = "";
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = this.item.description;
        outer.decorateInfoDialog();
        outer.showingTrackInfo = true;
        outer.showDialog(2);
    }
}
