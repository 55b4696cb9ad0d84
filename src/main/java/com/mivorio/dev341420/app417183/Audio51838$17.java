package com.mivorio.dev341420.app417183;

final class Audio51838$17 implements TrackInfoListener {
    final Audio51838 audio;
    final AudioItem item;

    Audio51838$17(Audio51838 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    /**
     * The track fields are set before updateCurrentTrackInfo runs. A null trackInfo blanks artist,
     * album and genre. Dialog 3 is removed before dialog 2 is shown.
     */
    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        audio.removeDialog(3);
        audio.updateCurrentTrack();
        audio.itemTitle = item.title;
        if (trackInfo != null) {
            audio.trackArtist = trackInfo.artist;
            audio.trackAlbum = trackInfo.album;
            audio.trackGenre = trackInfo.genre;
        } else {
            audio.trackArtist = "";
            audio.trackAlbum = "";
            audio.trackGenre = "";
        }
        audio.trackExtra = "";
        audio.itemDetails = item.details;
        audio.updateCurrentTrackInfo();
        audio.needsRefresh = true;
        audio.loadTransportImages();
        audio.showDialog(2);
    }
}
