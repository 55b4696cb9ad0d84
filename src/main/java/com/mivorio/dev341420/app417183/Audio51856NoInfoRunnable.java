package com.mivorio.dev341420.app417183;

/**
 * Fills in the title and URL, with artist, album, year and comment empty. Unlike the listener,
 * access$5500 runs before the fields are set.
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
        Audio51856.access$5300(outer);
        Audio51856.access$5500(outer);
        outer.infoTitle = this.item.title;
        outer.infoArtist = "";
        outer.infoAlbum = "";
        outer.infoYear = "";
        outer.infoComment = "";
        outer.infoUrl = this.item.url;
        Audio51856.access$5100(outer);
        outer.trackInfoChanged = true;
        outer.showDialog(2);
    }
}
