/*
 * Closes dialog 3 on the outer activity and shows the unable_to_get_track_info string as a long
 * toast.
 */
package com.mivorio.dev341420.app417183;

import android.widget.Toast;

final class TrackInfoFailureRunnable
implements Runnable {
    TrackInfoFailureRunnable (Audio74422 outer) {
        this.outer = outer;
    }

    @Override
    public final void run () {
        outer.removeDialog(3);
        Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    private final Audio74422 outer;
}
