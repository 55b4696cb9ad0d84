/*
 * A broadcast receiver whose onReceive takes no action on any intent it receives.
 */
package com.mivorio.dev341420.app417183;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class SoundboardIntentReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
    }
}
