package com.mivorio.dev341420.app417183;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the tags of an asset track.
 */
public class AssetMetadataTask extends TagFetchTask<AssetFileDescriptor> {

    public AssetMetadataTask(TrackInfoCallback callback) {
        super(callback);
    }

    @Override
    void setDataSource(MediaMetadataRetriever retriever, AssetFileDescriptor file) {
        retriever.setDataSource(file.getFileDescriptor(), file.getStartOffset(), file.getLength());
    }

    @Override
    void close(AssetFileDescriptor file) throws IOException {
        file.close();
    }

    /** For a page that shows a track's info as a stream's status, which a file has not. */
    public AssetMetadataTask(StreamInfoTask.Listener listener) {
        this(StreamInfoTask.withoutStatus(listener));
    }
}
