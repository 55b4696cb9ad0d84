/*
 * Runnable for the case where track info cannot be fetched: it removes dialog 3 from the activity
 * and shows a long toast saying the info is unavailable.
 */
package com.mivorio.dev341420.app417183;

import android.widget.Toast;

final class TrackInfoFailedRunnable implements Runnable {
    final Audio51843 activity;

    TrackInfoFailedRunnable(Audio51843 activity) {
        this.activity = activity;
    }
    @Override
    public final void run() {
        activity.removeDialog(3);
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
