/*
 * Removes dialog 3 from the owner and shows a long toast saying the track info could not be
 * fetched.
 */
package com.mivorio.dev341420.app417183;

import android.widget.Toast;

final class AudioInfoErrorTask implements Runnable {
	final Audio51842 owner;
	AudioInfoErrorTask(final Audio51842 owner) {
		this.owner = owner;
	}
	@Override
	public final void run() {
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
