package com.mivorio.dev341420.app417183;

final class AudioTrackInfoCallback implements TrackInfoCallback {
	final Audio51842 owner;
	final AudioItem item;
	AudioTrackInfoCallback(final Audio51842 owner, final AudioItem item) {
		this.owner = owner;
		this.item = item;
	}
	@Override
	public final void onTrackInfo(final TrackInfo trackInfo) {
		// Dialog 3 is removed before dialog 2 is shown.
		owner.removeDialog(3);
		
		owner.resetInfoDialog();
		owner.infoTitle = item.title;
		owner.infoArtist = owner.infoAlbum = owner.infoGenre = owner.infoComment = "";
		if(null != trackInfo) {
			owner.infoArtist = trackInfo.artist;
			owner.infoAlbum = trackInfo.album;
			owner.infoGenre = trackInfo.genre;
		}
		owner.infoLocation = item.location;
		
		owner.decorateInfoDialog();
		owner.moveToTrackInListingAfterInfoDialogDismissed = true;
		owner.countTimerForInfoDialog();
		owner.showDialog(2);
	}
}
