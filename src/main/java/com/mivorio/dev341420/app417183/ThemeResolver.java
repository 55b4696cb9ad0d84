package com.mivorio.dev341420.app417183;

import android.app.Activity;

/**
 * Resolves a page's theme.
 */
public class ThemeResolver {
    public static int resolve(Activity activity) {
        return MivorioActivity.ThemeChecker.getThemeId(activity);
    }
}
