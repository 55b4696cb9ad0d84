package com.mivorio.dev341420.app417183;

final class Audio74423NoInfoRunnable implements Runnable {
	final Audio74423 this$0;
	final AudioItem val$a;
	
	Audio74423NoInfoRunnable(Audio74423 audio74423, AudioItem audioItem) {
		this.this$0 = audio74423;
		this.val$a = audioItem;
	}
	
	@Override
	public final void run() {
		this.this$0.removeDialog(3);
		this.this$0.hideProgressDialog();
		this.this$0.dismissTrackInfoDialog();
		this.this$0.trackInfoTitle = this.val$a.title;
		this.this$0.trackInfoArtist = "";
		this.this$0.trackInfoAlbum = "";
		this.this$0.trackInfoYear = "";
		this.this$0.trackInfoShoutcast = "";
		this.this$0.trackInfoDescription = this.val$a.description;
		// Views are updated before the dialog is shown so it displays these values.
		this.this$0.updateTrackInfoViews();
		this.this$0.showingTrackInfo = true;
		this.this$0.showDialog(2);
	}
}
