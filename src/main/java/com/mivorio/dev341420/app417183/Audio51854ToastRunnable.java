/*
 * Runnable for the failed lookup on Audio51854: it closes dialog 3 and shows
 * unable_to_get_track_info as a long toast.
 */
package com.mivorio.dev341420.app417183;

import android.widget.Toast;

final class Audio51854ToastRunnable
	implements Runnable
{
	final Audio51854 audio;

	Audio51854ToastRunnable(Audio51854 audio)
	{
		this.audio = audio;
	}

	@Override
	public final void run()
	{
		audio.removeDialog(3);
		Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
