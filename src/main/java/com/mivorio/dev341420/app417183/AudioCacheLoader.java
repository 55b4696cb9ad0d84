/*
 * IntentService handles each request on its worker thread, one at a time. The named file is read
 * into a map and handed to AudioCacheService, and the reply's action ends in the outcome.
 */
package com.mivorio.dev341420.app417183;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Loads a cache file from the app's files, registers its map with AudioCacheService under the
 * file's name and answers by local broadcast: LOADED, FILE_NOT_FOUND or ERROR.
 */
public class AudioCacheLoader extends IntentService {
    private static final String EXTRA_FILENAME = "com.mivorio.dev341420.app417183.extra.FILENAME";
    /**
     * The merge-and-delete flag is only copied from the request to the reply and defaults to
     * false; this service does nothing else with it.
     */
    private static final String EXTRA_MERGE_AND_DELETE = "com.mivorio.dev341420.app417183.extra.MERGE_AND_DELETE";

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra(EXTRA_FILENAME);
        // getFileStreamPath resolves the bare name inside the app's private files directory, so
        // the name must not contain a path separator.
        File file = getFileStreamPath(filename);
        String result = "LOADED";
        if (!file.exists()) {
            result = "FILE_NOT_FOUND";
        } else {
            try {
                AudioCacheService.putCache(filename, AudioCacheMap.load(file));
            } catch (IOException e) {
                e.printStackTrace();
                result = "ERROR";
            }
        }
        // For example, a missing file gives an action ending in broadcast.FILE_NOT_FOUND, and the
        // reply still carries the file name.
        Intent reply = new Intent("com.mivorio.dev341420.app417183.AudioCacheLoader.broadcast." + result);
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        reply.putExtra(EXTRA_FILENAME, filename);
        reply.putExtra(EXTRA_MERGE_AND_DELETE, intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
    }
}
