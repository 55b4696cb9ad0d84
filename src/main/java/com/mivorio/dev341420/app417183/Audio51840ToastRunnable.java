/*
 * Dismisses dialog 3 on Audio51840 and shows a long toast saying the track info could not be
 * retrieved.
 */
package com.mivorio.dev341420.app417183;

import android.widget.Toast;

final class Audio51840ToastRunnable implements Runnable {
	final Audio51840 outer;
	
	Audio51840ToastRunnable (Audio51840 audio) {
		outer = audio;
	}
	
	@Override
	public final void run () {
    	outer.removeDialog (3);
		Toast.makeText (outer,  R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show ();		
	}	
}
