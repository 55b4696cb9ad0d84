package com.mivorio.dev341420.app417183;

import android.net.Uri;

/**
 * Tests and display forms of the links that the web pages meet.
 */
public class UriChecks {
    /** Longest text that a message shows of a link. */
    private static final int MAX_DISPLAY_LENGTH = 60;

    /** A link into this app: mivorio://PageClassName[/path]. */
    public static boolean isAppLink(Uri uri) {
        return "mivorio".equals(uri.getScheme());
    }

    /** True for the links that the WebView loads itself. */
    public static boolean isWebUri(Uri uri) {
        String scheme = uri.getScheme();
        return "http".equals(scheme) || "https".equals(scheme) || "file".equals(scheme);
    }

    public static String getDisplayUrl(Uri uri) {
        return Uri.decode(uri.toString());
    }

    public static String formatForDisplay(String text) {
        return text.length() <= MAX_DISPLAY_LENGTH ? text : text.substring(0, MAX_DISPLAY_LENGTH - 3) + "...";
    }

    /** The number of a tel link, without the separators that people write in it. */
    public static String getPhoneNumber(Uri uri) {
        return uri.getSchemeSpecificPart().replaceAll("[\\s().-]", "");
    }

    public static Uri toDialUri(Uri uri) {
        return Uri.fromParts("tel", getPhoneNumber(uri), null);
    }
}
