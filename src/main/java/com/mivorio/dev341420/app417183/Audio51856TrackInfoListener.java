package com.mivorio.dev341420.app417183;

final class Audio51856TrackInfoListener implements TrackInfoListener {

    final Audio51856 outer;

    final AudioItem item;

    Audio51856TrackInfoListener(Audio51856 outer, AudioItem item) {
        this.outer = outer;
        this.item = item;
    }

    /**
     * With null track info, artist, album and year become empty strings. The comment is always
     * cleared. Dialog 3 is removed before dialog 2 is shown.
     */
    @Override
    public void onTrackInfo(TrackInfo trackInfo) {
        outer.removeDialog(3);
        Audio51856.access$5300(outer);
        outer.infoTitle = this.item.title;
        if (trackInfo != null) {
            outer.infoArtist = trackInfo.artist;
            outer.infoAlbum = trackInfo.album;
            outer.infoYear = trackInfo.year;
        } else {
            outer.infoArtist = "";
            outer.infoAlbum = "";
            outer.infoYear = "";
        }
        outer.infoComment = "";
        outer.infoUrl = this.item.url;
        Audio51856.access$5100(outer);
        outer.trackInfoChanged = true;
        Audio51856.access$5500(outer);
        outer.showDialog(2);
    }
}
