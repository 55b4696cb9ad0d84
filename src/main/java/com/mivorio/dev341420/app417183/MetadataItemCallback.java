/*
 * Ties one AudioItem to a StreamInfoTask request for Audio74414. A result is forwarded together
 * with the item to onMetadataLoaded. Error codes -3 and -1 store the failing URL in lastBadUrl,
 * and any other code is ignored.
 */
package com.mivorio.dev341420.app417183;

final class MetadataItemCallback implements StreamInfoTask.ItemCallback {
	final Audio74414 outer;
	final AudioItem item;
	MetadataItemCallback(Audio74414 outer, AudioItem item) {
		this.outer = outer;
		this.item = item;
	}
	
    /* (non-Javadoc)
	 * @see com.mivorio.dev341420.app417183.StreamInfoTask.ItemCallback#onResult(com.mivorio.dev341420.app417183.AudioResult)
	 */
	@Override
	public void onResult(AudioResult metadata) {
	    outer.onMetadataLoaded(item, metadata);
	}
	
	/* (non-Javadoc)
	 * @see com.mivorio.dev341420.app417183.StreamInfoTask.ItemCallback#onError(java.lang.String, int)
	 */
	@Override
	public void onError(String url, int error) {
	    // Only these error codes remember the failing URL.
	    switch (error) {
	    case -3:
	    case -1:
	        outer.lastBadUrl = url;
	        break;
	    }
	}
}
