package com.mivorio.dev341420.app417183;

import android.widget.Toast;

/**
 * Closes dialog 3 and tells the user by toast that track info could not be fetched.
 */
final class Audio74427ToastRunnable implements Runnable {
	
	final Audio74427 this$0;
	
	Audio74427ToastRunnable(Audio74427 audio744272) {
		this$0 = audio744272;
	}
	
	@Override
	public final void run() {
		this$0.removeDialog(3);
		Toast.makeText(this$0, R.string.unable_to_get_track_info, 1).show();
		return;
	}
}
