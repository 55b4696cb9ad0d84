/*
 * Removes dialog 3 on the activity and shows a long toast with the unable_to_get_track_info
 * string.
 */
package com.mivorio.dev341420.app417183;

import android.widget.Toast;

final class Audio74427ToastRunnable implements Runnable {
	
	final Audio74427 audio;
	
	Audio74427ToastRunnable(Audio74427 audio) {
		this.audio = audio;
	}
	
	@Override
	public final void run() {
		audio.removeDialog(3);
		Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
		return;
	}
}
