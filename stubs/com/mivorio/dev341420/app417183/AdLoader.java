/*
 * Stand-in for the ad network behind the pages' ad banners, which is not in the code: it puts
 * one plain placeholder labelled "Ad" into the layout it is given.
 */
package com.mivorio.dev341420.app417183;

import android.app.Activity;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

public class AdLoader {
    public static void loadAd(Activity activity, LinearLayout layout, AdConfig.AdPlacement placement) {
        if (layout == null) {
            return;
        }
        TextView placeholder = new TextView(activity);
        placeholder.setText("Ad");
        placeholder.setGravity(Gravity.CENTER);
        layout.removeAllViews();
        layout.addView(placeholder);
    }

    /** The audio pages ask for new ads when they come back; the placeholder stays as it is. */
    public static void refresh() {
    }
}
