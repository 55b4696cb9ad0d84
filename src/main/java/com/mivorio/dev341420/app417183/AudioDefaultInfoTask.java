package com.mivorio.dev341420.app417183;

final class AudioDefaultInfoTask implements Runnable {
	final Audio51842 owner;
	final AudioItem item;
	AudioDefaultInfoTask(final Audio51842 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}
	@Override
	public final void run() {
		owner.removeDialog(3);
		
		owner.resetInfoDialog();
		owner.countTimerForInfoDialog();

        owner.infoTitle = item.title;
        owner.infoArtist = owner.infoAlbum = owner.infoGenre = owner.infoComment = "";
        owner.infoLocation = item.location;

		owner.decorateInfoDialog();
		owner.moveToTrackInListingAfterInfoDialogDismissed = true;
		owner.showDialog(2);
	}
}
