package com.zenbetro.mp3;

/**
 * The cache lookups and updates, by remote URI, that both the cache map and the cache service
 * answer.
 */
public interface TrackInfoLoader {
    /**
     * Every lookup and update is keyed by the track's remote URI string.
     */
    CacheItem getItem(String fromUri);

    String getCacheDirectory();

    boolean isKnown(String fromUri);

    boolean isCached(String fromUri);

    String getPath(String fromUri);

    String getDisplayName(String fromUri);

    String computePath(String fromUri);

    CacheState getStatus(String fromUri);

    /**
     * SaveListener is one such listener; it rebroadcasts each status change.
     */
    void setListener(CacheListener listener);

    void setProgress(String fromUri, int progress);

    void setProgressStatus(String fromUri, int progress, CacheState status);

    void setStatus(String fromUri, CacheState status);

    void setPath(String fromUri, String path);

    void setComplete(String fromUri, boolean complete);

    void savePosition(String fromUri, int position);
}
