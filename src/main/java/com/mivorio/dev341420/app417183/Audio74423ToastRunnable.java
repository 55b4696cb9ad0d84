/*
 * Removes dialog 3 from the given Audio74423 and shows a long toast saying track info could not be
 * fetched.
 */
package com.mivorio.dev341420.app417183;

import android.widget.Toast;

final class Audio74423ToastRunnable implements Runnable {
	final Audio74423 audio;
	
	Audio74423ToastRunnable(Audio74423 audio) {
		this.audio = audio;
	}
	
	@Override
	public final void run() {
		this.audio.removeDialog(3);
		Toast.makeText(this.audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
