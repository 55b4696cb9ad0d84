/*
 * Stand-in for the support library's LocalBroadcastManager under the obfuscated name the app
 * calls (android.support.v4.content.c): a(Context) gets it, a(Intent) sends.
 */
package android.support.v4.content;

import android.content.Context;
import android.content.Intent;

public class c {
    private final LocalBroadcastManager manager;

    private c(LocalBroadcastManager manager) {
        this.manager = manager;
    }

    public static c a(Context context) {
        return new c(LocalBroadcastManager.getInstance(context));
    }

    public boolean a(Intent intent) {
        return manager.sendBroadcast(intent);
    }
}
