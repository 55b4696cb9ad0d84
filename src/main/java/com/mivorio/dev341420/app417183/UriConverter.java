package com.mivorio.dev341420.app417183;

import android.net.Uri;

/**
 * Turns the links that the web pages hand on into the URIs that other apps take.
 */
public class UriConverter {

    /** The link as an intent's data; the request code names the kind of link and changes nothing. */
    public static Uri convert(Uri uri, int requestCode) {
        return uri.normalizeScheme();
    }

    /** A phone number, or a whole link, as an intent's data. */
    public static Uri convert(String value, int requestCode) {
        Uri uri = Uri.parse(value);
        return convert(uri.getScheme() == null ? Uri.fromParts("tel", value, null) : uri, requestCode);
    }

    /** A link that no page loads, for the app that takes its scheme; throws for one without a scheme. */
    public static Uri toExternalUri(Uri uri) {
        if (uri.getScheme() == null) {
            throw new IllegalArgumentException("No scheme: " + uri);
        }
        return convert(uri, 0);
    }
}
