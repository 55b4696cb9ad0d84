/*
 * Hands a lookup result for one item to Audio74423.showTrackInfo.
 */
package com.mivorio.dev341420.app417183;

final class Audio74423ItemCallback implements StreamInfoTask.ItemCallback {
	final Audio74423 audio;
	final AudioItem item;
	
	Audio74423ItemCallback(Audio74423 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onResult(AudioResult result) {
		this.audio.showTrackInfo(this.item, result);
	}

	@Override
	public final void onError(String url, int statusCode) {
		// Only codes -3 and -1 record the failing URL; every other code is dropped.
		if (statusCode == -3 || statusCode == -1) {
			this.audio.lastBadUrl = url;
		}
	}
}
