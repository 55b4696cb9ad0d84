/*
 * Shows track info built only from the item itself: dialog 3 is removed, the artist, album, year
 * and shoutcast fields are blanked, title and description come from the item, and dialog 2 is
 * shown.
 */
package com.mivorio.dev341420.app417183;

final class Audio74429NoInfoRunnable implements Runnable
  {
	Audio74429NoInfoRunnable(Audio74429 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}
  	
    @Override
    public final void run()
    {
      this.audio.removeDialog(3);
      this.audio.clearTrackInfo();
      this.audio.hideTrackDialogs();
      this.audio.trackInfoTitle = item.title;
      this.audio.trackInfoArtist = "";
      this.audio.trackInfoAlbum = "";
      this.audio.trackInfoYear = "";
      this.audio.trackInfoShoutcast = "";
      this.audio.trackInfoDescription = this.item.description;
      this.audio.updateTrackViews();
      this.audio.showingTrackInfo = true;
      this.audio.showDialog(2);
    }

	final AudioItem item;
	final Audio74429 audio;
}
