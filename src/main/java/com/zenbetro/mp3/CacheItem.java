package com.zenbetro.mp3;

/**
 * What the cache holds for one URI: where its file goes, its name, status, download progress,
 * whether the file is complete, and the playback position saved for it.
 */
public final class CacheItem {
    /**
     * Every field has a default (empty strings, NONE, zero, false), so empty() holds no nulls.
     */
    String path = "";
    String displayName = "";
    CacheState state = CacheState.NONE;
    int progress;
    boolean complete;
    int position;

    //an item for a URI the cache does not know
    public static CacheItem empty() {
        return new CacheItem();
    }

    public CacheState getState() {
        return state;
    }

    //whether the file has been downloaded completely
    public boolean isPersistent() {
        return complete;
    }

    public int getSavedPosition() {
        return position;
    }
}
