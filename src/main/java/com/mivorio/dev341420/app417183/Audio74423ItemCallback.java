package com.mivorio.dev341420.app417183;

final class Audio74423ItemCallback implements StreamInfoTask.ItemCallback {
	final Audio74423 this$0;
	final AudioItem val$a;
	
	Audio74423ItemCallback(Audio74423 audio74423, AudioItem audioItem) {
		this.this$0 = audio74423;
		this.val$a = audioItem;
	}

	@Override
	public final void onResult(AudioResult result) {
		this.this$0.showTrackInfo(this.val$a, result);
	}

	@Override
	public final void onError(String html, int statusCode) {
		if (statusCode == -3 || statusCode == -1) {
			this.this$0.lastBadHtml = html;
		}
	}
}
