package com.mivorio.dev341420.app417183;

final class Audio74423ItemCallback implements StreamInfoTask.ItemCallback {
	final Audio74423 audio;
	final AudioItem item;
	
	Audio74423ItemCallback(Audio74423 audio74423, AudioItem audioItem) {
		this.audio = audio74423;
		this.item = audioItem;
	}

	@Override
	public final void onResult(AudioResult result) {
		this.audio.showTrackInfo(this.item, result);
	}

	@Override
	public final void onError(String url, int statusCode) {
		if (statusCode == -3 || statusCode == -1) {
			this.audio.lastBadUrl = url;
		}
	}
}
