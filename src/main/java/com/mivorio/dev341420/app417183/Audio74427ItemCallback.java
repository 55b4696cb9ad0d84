package com.mivorio.dev341420.app417183;

/**
 * Forwards metadata results to the activity. Only for error codes -3 and -1, it keeps the returned
 * text in lastBadHtml.
 */
final class Audio74427ItemCallback implements StreamInfoTask.ItemCallback {
	
	final AudioItem item;
	final Audio74427 this$0;
	
	Audio74427ItemCallback(Audio74427 audio744272, AudioItem audioitem) {
		this$0 = audio744272;item = audioitem;
	}
	
	@Override
	public final void onResult(AudioResult audioresult) {
		this$0.showTrackInfo(item, audioresult);
	}
	
	@Override
	public final void onError(String s, int i) {
		if (i == -3 || i == -1) {
			this$0.lastBadHtml = s;
		}
	}
}
