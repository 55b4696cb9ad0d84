package com.mivorio.dev341420.app417183;

import android.media.MediaMetadataRetriever;

import java.io.IOException;
import java.util.HashMap;

/**
 * Reads the tags of a remote track from its URL.
 */
public class FileInfoTask extends InfoFetchTask<String, TrackInfo> {
    private final TrackInfoCallback callback;

    public FileInfoTask(TrackInfoCallback callback) {
        this.callback = callback;
    }

    @Override
    protected TrackInfo doInBackground(String... urls) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(urls[0], new HashMap<String, String>());
            return new TrackInfo(retriever);
        } catch (RuntimeException e) {
            return null;
        } finally {
            try {
                retriever.release();
            } catch (IOException ignore) {
            }
        }
    }

    @Override
    protected void onPostExecute(TrackInfo trackInfo) {
        if (trackInfo != null) {
            callback.onTrackInfo(trackInfo);
        } else {
            callback.onError();
        }
    }

    @Override
    protected void onCancelled() {
        callback.onCancel();
    }

    /** For a page that shows a track's info as a stream's status, which a file has not. */
    public FileInfoTask(StreamInfoTask.Listener listener) {
        this(StreamInfoTask.withoutStatus(listener));
    }
}
