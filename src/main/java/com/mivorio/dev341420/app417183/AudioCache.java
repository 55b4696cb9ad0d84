package com.mivorio.dev341420.app417183;

/**
 * The audio cache that AudioCacheService keeps: its listeners hear of each item's state change.
 */
public interface AudioCache {
    interface StatusListener {
        void onStatusChanged(String key, CacheItem.CacheState state);
    }
}
