package com.mivorio.dev341420.app417183;

/**
 * Forwards metadata results to the activity. Only for error codes -3 and -1, it keeps the returned
 * text in lastBadUrl.
 */
final class Audio74427ItemCallback implements StreamInfoTask.ItemCallback {
	
	final AudioItem item;
	final Audio74427 audio;
	
	Audio74427ItemCallback(Audio74427 audio, AudioItem item) {
		this.audio = audio;this.item = item;
	}
	
	@Override
	public final void onResult(AudioResult audioresult) {
		audio.showTrackInfo(item, audioresult);
	}
	
	@Override
	public final void onError(String message, int code) {
		if (code == -3 || code == -1) {
			audio.lastBadUrl = message;
		}
	}
}
