package com.mivorio.dev341420.app417183;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.TypedValue;

/**
 * Colours of the player controls, taken from the page's theme and its toolbar style.
 */
public final class ThemeUtils {
    /** The resource that a theme attribute names, or 0. */
    public static int resolveThemeAttr(Context context, int attr) {
        TypedValue value = new TypedValue();
        return context.getTheme().resolveAttribute(attr, value, true) ? value.resourceId : 0;
    }

    /** The toolbar colour (colorPrimary) of a style. */
    public static int resolveThemeStyle(Context context, int styleId) {
        TypedArray a = context.obtainStyledAttributes(styleId, new int[]{R.attr.colorPrimary});
        int color = a.getColor(0, Color.BLACK);
        a.recycle();
        return color;
    }

    /** The colour that stands out on a toolbar colour: white on a dark one, black on a light one. */
    public static int getStyleColor(int toolbarColor) {
        int light = Color.red(toolbarColor) * 299 + Color.green(toolbarColor) * 587 + Color.blue(toolbarColor) * 114;
        return light < 128000 ? Color.WHITE : Color.BLACK;
    }

    /** The colour half way between two colours: the controls that are off. */
    public static int blendColor(int color, int other) {
        return Color.argb((Color.alpha(color) + Color.alpha(other)) / 2, (Color.red(color) + Color.red(other)) / 2,
                (Color.green(color) + Color.green(other)) / 2, (Color.blue(color) + Color.blue(other)) / 2);
    }

    /** The colour that a theme attribute gives. */
    public static int getAttrColor(Context context, int attr) {
        TypedValue value = new TypedValue();
        context.getTheme().resolveAttribute(attr, value, true);
        return value.data;
    }
}
