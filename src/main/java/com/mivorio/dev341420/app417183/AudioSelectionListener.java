package com.mivorio.dev341420.app417183;

/**
 * Forwards metadata results to the owner, keeping the item each request was made for.
 */
final class AudioSelectionListener implements StreamInfoTask.ItemCallback {
	final Audio51842 owner;
	final AudioItem item;
	AudioSelectionListener(final Audio51842 owner, final AudioItem item) {
		this.owner = owner;
		this.item = item;
	}
	@Override
	public final void onResult(AudioResult result) {
		owner.showTrackInfo(item, result);
	}
	@Override
	public final void onError(String url, int errorCode) {
		// Only codes -3 and -1 store the address. Every other error code is ignored.
		switch(errorCode){
			case -3:
			case -1:
				owner.lastBadUrl = url;
			break;
		}
	}
}
