package com.mivorio.dev341420.app417183;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the tags of an asset track.
 */
public class AssetMetadataTask extends InfoFetchTask<AssetFileDescriptor, TrackInfo> {
    private final TrackInfoCallback callback;

    public AssetMetadataTask(TrackInfoCallback callback) {
        this.callback = callback;
    }

    @Override
    protected TrackInfo doInBackground(AssetFileDescriptor... files) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(files[0].getFileDescriptor(), files[0].getStartOffset(), files[0].getLength());
            return new TrackInfo(retriever);
        } catch (RuntimeException e) {
            return null;
        } finally {
            try {
                retriever.release();
                files[0].close();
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
    public AssetMetadataTask(StreamInfoTask.Listener listener) {
        this(StreamInfoTask.withoutStatus(listener));
    }
}
