package com.mivorio.dev341420.app417183;

final class Audio51854ItemCallback
	implements StreamInfoTask.ItemCallback
{
	final Audio51854 audio;
	final AudioItem item;

	Audio51854ItemCallback(Audio51854 audio, AudioItem item)
	{
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onError(String message, int code)
	{
		// Only codes -3 and -1 keep the message in lastBadUrl. Every other failure code is
		// ignored.
		switch (code) {
			default: 
				return;
	
			case -3: 
			case -1: 
				audio.lastBadUrl = message;
				return;

		}
	}

	@Override
	public final void onResult(AudioResult itemresult)
	{
		audio.showTrackInfo(item, itemresult);
	}
}
