/*
 * Runnable that shows dialog 2 for an Audio51967 item when no track info exists, keeping only the
 * item's title and description.
 */
package com.mivorio.dev341420.app417183;

final class Audio51967NoInfoRunnable implements Runnable {
    final Audio51967 audio;
    final AudioItem item;

    Audio51967NoInfoRunnable(Audio51967 audio, AudioItem audioItem) {
        this.audio = audio;
        this.item = audioItem;
    }

    @Override
    public final void run() {
        this.audio.removeDialog(3);
        this.audio.clearTrackInfo();
        // prepareTrackInfoDialog runs before the fields are set, whereas the listener calls it
        // after updateTrackInfoViews.
        this.audio.prepareTrackInfoDialog();
        this.audio.trackInfoTitle = this.item.title;
        this.audio.trackInfoArtist = "";
        this.audio.trackInfoAlbum = "";
        this.audio.trackInfoYear = "";
        this.audio.trackInfoShoutcast = "";
        this.audio.trackInfoDescription = this.item.description;
        this.audio.updateTrackInfoViews();
        this.audio.showingTrackInfo = true;
        this.audio.showDialog(2);
    }
}
