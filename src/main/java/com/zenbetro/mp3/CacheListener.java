package com.zenbetro.mp3;

/**
 * Told by a cache map each time the status of one of its URIs changes.
 */
public interface CacheListener {
    /**
     * Called once for each change, with the URI and its new state.
     */
    void onStatusChanged(String fromUri, CacheState status);
}
