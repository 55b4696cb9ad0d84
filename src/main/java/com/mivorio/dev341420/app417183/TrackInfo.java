/*
 * Copies five tags from a retriever whose data source is already set; each field holds what
 * extractMetadata returns, which is null when the file lacks that tag.
 */
package com.mivorio.dev341420.app417183;

import android.media.MediaMetadataRetriever;

/**
 * The tags of a track file.
 */
public class TrackInfo {
    public String title;
    public String artist;
    public String album;
    public String year;
    public String genre;

    /**
     * Only reads from the retriever; releasing it is left to the caller.
     */
    TrackInfo(MediaMetadataRetriever retriever) {
        title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
        artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
        album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
        year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
        genre = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_GENRE);
    }
}
