/*
 * Shows dialog 2 for an item that has no stream metadata on the Audio51838 screen. It removes
 * dialog 3, refreshes the current track and transport images, and takes only title and description
 * from the item, blanking the other trackInfo fields before updateCurrentTrackInfo runs.
 */
package com.mivorio.dev341420.app417183;

final class Audio51838NoInfoRunnable implements Runnable {
    final Audio51838 audio;
    final AudioItem item;

    Audio51838NoInfoRunnable(Audio51838 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void run() {
        audio.removeDialog(3);
        audio.updateCurrentTrack();
        audio.loadTransportImages();
        audio.trackInfoTitle = item.title;
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        audio.updateCurrentTrackInfo();
        audio.showingTrackInfo = true;
        audio.showDialog(2);
    }
}
