package com.mivorio.dev341420.app417183;

/**
 * Receives the tags that a track info task read. Tags that could not be read go to onError, which
 * hands on null unless a callback takes them up; a cancelled task calls onCancel.
 */
public interface TrackInfoCallback {
    void onTrackInfo(TrackInfo trackInfo);

    default void onCancel() {
    }

    default void onError() {
        onTrackInfo(null);
    }
}
