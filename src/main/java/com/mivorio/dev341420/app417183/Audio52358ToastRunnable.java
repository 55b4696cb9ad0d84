/*
 * Removes dialog 3 and shows the unable_to_get_track_info string as a long toast.
 */
package com.mivorio.dev341420.app417183;

import android.widget.Toast;

final class Audio52358ToastRunnable implements Runnable {
	
    final Audio52358 audio;

	Audio52358ToastRunnable(final Audio52358 audio) {
	
		this.audio = audio;
	}
	
	@Override
	public final void run() {
		
		audio.removeDialog(3);
		Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
