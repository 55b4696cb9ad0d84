package com.mivorio.dev341420.app417183;

final class Audio51838TrackInfoListener implements TrackInfoCallback {
    final Audio51838 audio;
    final AudioItem item;

    Audio51838TrackInfoListener(Audio51838 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    /**
     * The track fields are set before updateCurrentTrackInfo runs. A null trackInfo blanks artist,
     * album and year. Dialog 3 is removed before dialog 2 is shown.
     */
    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        audio.removeDialog(3);
        audio.updateCurrentTrack();
        audio.trackInfoTitle = item.title;
        if (trackInfo != null) {
            audio.trackInfoArtist = trackInfo.artist;
            audio.trackInfoAlbum = trackInfo.album;
            audio.trackInfoYear = trackInfo.year;
        } else {
            audio.trackInfoArtist = "";
            audio.trackInfoAlbum = "";
            audio.trackInfoYear = "";
        }
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        audio.updateCurrentTrackInfo();
        audio.showingTrackInfo = true;
        audio.loadTransportImages();
        audio.showDialog(2);
    }
}
