/*
 * When track info arrives for one item, removes dialog 3, resets the stored track fields, refills
 * them, and shows dialog 2. The title and description always come from the item; artist, album and
 * year come from the track info, or are empty strings when it is null. The fields are filled
 * before updateTrackInfoViews and prepareTrackInfoDialog, so both use the new values.
 */
package com.mivorio.dev341420.app417183;

final class Audio51967TrackInfoListener implements TrackInfoCallback {
    final Audio51967 audio;
    final AudioItem item;

    Audio51967TrackInfoListener(Audio51967 audio, AudioItem audioItem) {
        this.audio = audio;
        this.item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        this.audio.removeDialog(3);
        this.audio.clearTrackInfo();
        this.audio.trackInfoTitle = this.item.title;
        if (trackInfo != null) {
            this.audio.trackInfoArtist = trackInfo.artist;
            this.audio.trackInfoAlbum = trackInfo.album;
            this.audio.trackInfoYear = trackInfo.year;
        } else {
            this.audio.trackInfoArtist = "";
            this.audio.trackInfoAlbum = "";
            this.audio.trackInfoYear = "";
        }
        this.audio.trackInfoShoutcast = "";
        this.audio.trackInfoDescription = this.item.description;
        this.audio.updateTrackInfoViews();
        this.audio.showingTrackInfo = true;
        this.audio.prepareTrackInfoDialog();
        this.audio.showDialog(2);
    }
}
