package com.zenbetro.mp3;

/**
 * Status of one remote track in the cache: first its download, then how the list shows its
 * playback.
 */
public enum CacheState {
    /**
     * NONE is the state of a URI the cache does not know, as in CacheItem.empty().
     */
    NONE, QUEUED, DOWNLOADING, DOWNLOADED, READY, CANCELLED, ERROR, PLAYING, STREAMING, PAUSED, STOPPED
}
