package com.mivorio.dev341420.app417183;

import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the tags of a track file and hands them to its callback: onError when they can't be read,
 * onCancel when the task is cancelled.
 */
public abstract class TagFetchTask<Params> extends InfoFetchTask<Params, TrackInfo> {
    private final TrackInfoCallback callback;

    TagFetchTask(TrackInfoCallback callback) {
        this.callback = callback;
    }

    /** Points the retriever at the track. */
    abstract void setDataSource(MediaMetadataRetriever retriever, Params track) throws IOException;

    /** Called after the tags are read or have failed. */
    void close(Params track) throws IOException {
    }

    @Override
    protected TrackInfo doInBackground(Params... tracks) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            setDataSource(retriever, tracks[0]);
            return new TrackInfo(retriever);
        } catch (IOException | RuntimeException e) {
            return null;
        } finally {
            try {
                retriever.release();
                close(tracks[0]);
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
}
