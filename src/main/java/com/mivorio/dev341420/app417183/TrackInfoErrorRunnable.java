/*
 * Removes dialog 3 and shows the unable_to_get_track_info string as a long toast, with outer
 * serving as the Context.
 */
package com.mivorio.dev341420.app417183;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable {
	final Audio74414 outer;
	TrackInfoErrorRunnable(Audio74414 outer) {
		this.outer = outer;
	}
	
	/* (non-Javadoc)
	 * @see java.lang.Runnable#run()
	 */
	@Override
    public void run() {
        outer.removeDialog(3);
        Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
