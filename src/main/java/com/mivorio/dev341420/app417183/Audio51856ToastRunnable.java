/*
 * Closes dialog 3 and shows a long toast saying track info could not be fetched.
 */
package com.mivorio.dev341420.app417183;

import android.widget.Toast;

final class Audio51856ToastRunnable implements Runnable {

    final Audio51856 outer;

    Audio51856ToastRunnable(Audio51856 outer) {
        this.outer = outer;
    }

    @Override
    public void run() {
        outer.removeDialog(3);
        android.widget.Toast.makeText(this.outer, R.string.unable_to_get_track_info,
                Toast.LENGTH_LONG).show();
    }
}
