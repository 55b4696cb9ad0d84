package com.mivorio.dev341420.app417183;

/**
 * A session with the audio cache; the pages only declare one and clear it.
 */
public class CacheSession {
}
