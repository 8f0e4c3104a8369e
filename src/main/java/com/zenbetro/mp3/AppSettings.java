package com.zenbetro.mp3;

/**
 * Settings the cache code reads. They are static and keep these values until changed.
 */
public final class AppSettings {
    /**
     * These defaults (download on, keep cached on, auto download off) hold until code assigns new
     * values.
     */
    static boolean downloadEnabled = true;
    static boolean keepCached = true;
    static boolean autoDownload = false;

    //whether remote files may be downloaded to (and deleted from) the cache
    public static boolean canDownload() {
        return downloadEnabled;
    }

    //whether downloaded files are kept in the cache
    public static boolean isKeepCached() {
        return keepCached;
    }

    //whether queued items start downloading on their own
    public static boolean isAutoDownload() {
        return autoDownload;
    }
}
