package com.mivorio.dev341420.app417183;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;

/**
 * Resolves a page's theme.
 */
public class ThemeResolver {
    public static int resolve(Activity activity) {
        try {
            return activity.getPackageManager().getActivityInfo(activity.getComponentName(), 0).getThemeResource();
        } catch (PackageManager.NameNotFoundException e) {
            return activity.getApplicationInfo().theme;
        }
    }

    /** The accent colour (colorAccent) of the page's theme. */
    public static int getAccent(Activity activity) {
        return ThemeUtils.getAttrColor(activity, R.attr.colorAccent);
    }

    /** The app's name, which a page shares when it has no track to name. */
    public static String getLabel(Context context, int accentColor) {
        return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
    }
}
