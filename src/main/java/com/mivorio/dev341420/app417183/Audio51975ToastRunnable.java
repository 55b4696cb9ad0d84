/*
 * Runnable returned by Audio51975.createErrorRunnable. It holds only the page and shows the
 * unable_to_get_track_info string for Toast.LENGTH_LONG.
 */
package com.mivorio.dev341420.app417183;

import android.widget.Toast;

final class Audio51975ToastRunnable implements Runnable
{
	final Audio51975 outer;

	Audio51975ToastRunnable(final Audio51975 audio)
	{
		outer = audio;
	}

    @Override
	public final void run()
	{
		outer.removeDialog(3);
		// Closes dialog 3 and shows a toast instead.
		Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
