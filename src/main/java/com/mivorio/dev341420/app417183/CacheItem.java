package com.mivorio.dev341420.app417183;

/**
 * One entry of the audio cache: the state of a track, its cached file and its playback position.
 */
public class CacheItem {
    public enum CacheState {
        NONE, READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, PLAYING, STREAMING, PAUSED, STOPPED
    }

    public CacheState state = CacheState.NONE;
    public String fileName = "";
    public boolean pinned;
    public int progress;

    public static CacheItem empty() {
        return new CacheItem();
    }
}
