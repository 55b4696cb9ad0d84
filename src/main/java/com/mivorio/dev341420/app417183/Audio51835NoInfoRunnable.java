/*
 * Shows dialog 2 for an item that has no stream metadata. It removes dialog 3, refreshes the
 * current track and transport images, and takes only title and description from the item, blanking
 * the other track fields before updateCurrentTrackInfo runs.
 */
package com.mivorio.dev341420.app417183;

final class Audio51835NoInfoRunnable implements Runnable {
    final Audio51835 audio;
    final AudioItem item;

    Audio51835NoInfoRunnable(Audio51835 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void run() {
        audio.removeDialog(3);
        audio.updateCurrentTrack();
        audio.loadTransportImages();
        audio.trackTitle = item.title;
        audio.trackArtist = "";
        audio.trackAlbum = "";
        audio.trackYear = "";
        audio.trackShoutcast = "";
        audio.trackDescription = item.description;
        audio.updateCurrentTrackInfo();
        audio.showingTrackInfo = true;
        audio.showDialog(2);
    }
}
