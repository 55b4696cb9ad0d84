package com.mivorio.dev341420.app417183;

import android.widget.Toast;

final class Audio51854ToastRunnable
	implements Runnable
{
	final Audio51854 audio;

	Audio51854ToastRunnable(Audio51854 audio51854)
	{
		audio = audio51854;
	}

	@Override
	public final void run()
	{
		audio.removeDialog(3);
		// A duration of 1 is Toast.LENGTH_LONG.
		Toast.makeText(audio, R.string.unable_to_get_track_info, 1).show();
	}
}
