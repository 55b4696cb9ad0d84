/*
 * Stand-in for the support library's MenuItemCompat under the obfuscated name the app calls
 * (android.support.v4.view.g): b(item) shows a spinner on the refresh item while a page loads,
 * a(item) sets the item back.
 */
package android.support.v4.view;

import android.view.MenuItem;

import com.mivorio.dev341420.app417183.R;

public class g {
    public static MenuItem b(MenuItem item) {
        return item.setActionView(R.layout.refresh_progress);
    }

    public static MenuItem a(MenuItem item) {
        return item.setActionView(null);
    }
}
