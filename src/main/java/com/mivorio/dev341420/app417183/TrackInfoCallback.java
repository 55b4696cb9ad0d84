package com.mivorio.dev341420.app417183;

/**
 * Receives the tags that a track info task read; null when they could not be read.
 */
public interface TrackInfoCallback {
    void onTrackInfo(TrackInfo trackInfo);
}
