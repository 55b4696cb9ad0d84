package com.mivorio.dev341420.app417183;

final class Audio51975$16 implements ItemCallbacks.ItemCallback
{
	final Audio51975 outer;
	final AudioItem item;

	Audio51975$16(final Audio51975 audio, final AudioItem item)
	{
		outer = audio;
		this.item = item;
	}

    @Override
	public final void onItemResult(ItemResult result)
	{
		Audio51975.access$3300(outer, item, result);
	}

    @Override
	public final void onItemMessage(String s, int n)
	{
		// Only codes -3 and -1 keep the message text; all other codes are ignored.
		switch (n)
		{
		case -3:
		case -1:
			outer.lastErrorMessage = s;
			break;
		}
	}
}
