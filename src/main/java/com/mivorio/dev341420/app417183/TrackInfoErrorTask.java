/*
 * Runnable that removes dialog 3 and shows a long toast with the unable_to_get_track_info string.
 */
package com.mivorio.dev341420.app417183;

import android.widget.Toast;

final class TrackInfoErrorTask implements Runnable {
	final Audio51968 audio;
	
	TrackInfoErrorTask(final Audio51968 audio) {
		this.audio = audio;
	}
	
	@Override
	public final void run() {
		audio.removeDialog(3);
		Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
