/*
 * Closes dialog 3 on the Audio74418 activity and shows a long toast saying the track info could
 * not be fetched.
 */
package com.mivorio.dev341420.app417183;

import android.widget.Toast;

final class Audio74418TrackInfoErrorTask implements Runnable
{
    final Audio74418 activity;

    Audio74418TrackInfoErrorTask(Audio74418 aActivity)
    {
        activity = aActivity;
    }

    @Override
    public final void run()
    {
        activity.removeDialog(3);
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
