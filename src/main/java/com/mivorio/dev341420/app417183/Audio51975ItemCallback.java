/*
 * Forwards stream-info results to Audio51975.showTrackInfo() for its item; on error codes -3 and
 * -1 it stores the message in lastBadUrl.
 */
package com.mivorio.dev341420.app417183;

final class Audio51975ItemCallback implements StreamInfoTask.ItemCallback
{
	final Audio51975 outer;
	final AudioItem item;

	Audio51975ItemCallback(final Audio51975 audio, final AudioItem item)
	{
		outer = audio;
		this.item = item;
	}

    @Override
	public final void onResult(AudioResult result)
	{
		outer.showTrackInfo(item, result);
	}

    @Override
	public final void onError(String message, int code)
	{
		// Any other error code is ignored.
		switch (code)
		{
		case -3:
		case -1:
			outer.lastBadUrl = message;
			break;
		}
	}
}
