package com.mivorio.dev341420.app417183;

final class Audio51835TrackInfoListener implements TrackInfoCallback {
    final Audio51835 audio;
    final AudioItem item;

    Audio51835TrackInfoListener(Audio51835 audio, AudioItem item) {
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
        audio.trackTitle = item.title;
        if (trackInfo != null) {
            audio.trackArtist = trackInfo.artist;
            audio.trackAlbum = trackInfo.album;
            audio.trackYear = trackInfo.year;
        } else {
            audio.trackArtist = "";
            audio.trackAlbum = "";
            audio.trackYear = "";
        }
        audio.trackShoutcast = "";
        audio.trackDescription = item.description;
        audio.updateCurrentTrackInfo();
        audio.showingTrackInfo = true;
        audio.loadTransportImages();
        audio.showDialog(2);
    }
}
