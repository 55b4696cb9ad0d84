/*
 * Passes a stream info task's outcome back to Audio74429: a result shows the item's track info,
 * and error codes -3 and -1 store the response as lastBadUrl.
 */
package com.mivorio.dev341420.app417183;

final class Audio74429ItemCallback implements StreamInfoTask.ItemCallback
{
	Audio74429ItemCallback(Audio74429 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}
	
	@Override
	public final void onResult(AudioResult result)
	  {
		audio.showTrackInfo(item, result);
	  }
	  
	@Override
	public final void onError(String response, int errorCode)
	  {
		  // Any other error code is ignored.
		  switch (errorCode)
		  {
		  case -3:
		  case -1:
			  audio.lastBadUrl = response;
		  	  break;
		  }
	  }
	  
	final AudioItem item;
	final Audio74429 audio;
}
