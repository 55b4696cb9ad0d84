package com.mivorio.dev341420.app417183;

import com.mivorio.dev341420.app417183.ItemLoader.ItemCallback;

/**
 * Passes item load results for one track on to Audio51968.
 */
final class TrackItemCallback implements ItemCallback {
	final Audio51968 audio;
	final AudioItem item;
	
	TrackItemCallback(final Audio51968 a, final AudioItem i) {
		audio = a;
		item = i;
	}
	
	@Override
	public final void onItemResult(final AudioResult result) {
		Audio51968.showTrackInfo(audio, item, result);
	}
	
	@Override
	public final void onItemError(final String url, final int code) {
		// Only codes -3 and -1 record the URL as the last failure; other codes are ignored.
		if (code == -3 || code == -1) {
			audio.lastFailedUrl = url;
		}
	}
}
