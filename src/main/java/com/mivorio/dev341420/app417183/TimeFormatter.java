package com.mivorio.dev341420.app417183;

import java.util.Locale;

/**
 * Writes a time in milliseconds as the player shows it: "m:ss", or "h:mm:ss" from one hour on.
 */
public final class TimeFormatter {
    public static String format(int millis) {
        int seconds = Math.max(millis, 0) / 1000;
        if (seconds >= 3600) {
            return String.format(Locale.US, "%d:%02d:%02d", seconds / 3600, seconds / 60 % 60, seconds % 60);
        }
        return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
    }
}
