package com.mivorio.dev341420.app417183;

import android.os.Environment;

/**
 * The settings of the background cache work. The app has no screen to change them, so the cache
 * and the restart of queued downloads are always on.
 */
public final class BackgroundSettings {
    public static boolean isCacheEnabled() {
        return true;
    }

    public static boolean isAutoDownloadEnabled() {
        return true;
    }

    /**
     * The cache lives on external storage, which must be mounted.
     */
    public static boolean isStorageAvailable() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }
}
