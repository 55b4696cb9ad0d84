/*
 * Passes the outcome of a StreamInfoTask lookup for one AudioItem back to Audio51840: a result
 * goes to showTrackInfo, and error codes -3 and -1 store the response data as lastBadUrl.
 */
package com.mivorio.dev341420.app417183;

final class Audio51840ItemCallback implements StreamInfoTask.ItemCallback {
	final Audio51840 outer;
	final AudioItem	item;
	
	Audio51840ItemCallback (Audio51840 audio, AudioItem item) {
		outer = audio;
		this.item = item;
	}
	
	@Override
	public final void onError (String responseData, int resultCode) {
		switch (resultCode) {
		case -3:
		case -1:
			outer.lastBadUrl = responseData;
			break;
		default:
			break;
		}
	}

	@Override
	public final void onResult(AudioResult result) {
		outer.showTrackInfo (item, result);
		
	}
	
}
