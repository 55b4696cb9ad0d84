/*
 * Lets TagFetchTask read tags from an AssetFileDescriptor: the retriever gets only the asset's
 * byte range, and close releases the descriptor.
 */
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
        // The descriptor can cover the whole package file, so the offset and length limit reading
        // to this asset.
        retriever.setDataSource(file.getFileDescriptor(), file.getStartOffset(), file.getLength());
    }

    @Override
    void close(AssetFileDescriptor file) throws IOException {
        file.close();
    }
}
