/*
 * Forwards a StreamInfoTask result for one item to Audio51968.showTrackInfo. An error only records
 * the failed URL in lastFailedUrl, and only for codes -3 and -1.
 */
package com.mivorio.dev341420.app417183;

final class Audio51968TrackItemCallback implements StreamInfoTask.ItemCallback {
	final Audio51968 audio;
	final AudioItem item;
	
	Audio51968TrackItemCallback(final Audio51968 audio, final AudioItem item) {
		this.audio = audio;
		this.item = item;
	}
	
	@Override
	public final void onResult(final AudioResult result) {
		audio.showTrackInfo(item, result);
	}
	
	@Override
	public final void onError(final String url, final int code) {
		if (code == -3 || code == -1) {
			audio.lastFailedUrl = url;
		}
	}
}
