package com.zenbetro.mp3;

/**
 * Gets the outcome of a FileDeleteTask: a deleted file marks the item as not downloaded and is
 * broadcast as DELETED; a file that could not be deleted is broadcast as an ERROR.
 */
final class DeleteListener {
    final AudioCacheService service;
    final String fromUri;
    final String pathname;

    DeleteListener(AudioCacheService aservice, String afromUri, String apathname) {
        this.service = aservice;
        this.fromUri = afromUri;
        this.pathname = apathname;
    }

    void onDeleted(boolean deleted) {
        if (deleted) {
            // The item drops back to READY, not NONE: the cache still knows the URI, and only the
            // file is gone.
            service.setComplete(fromUri, false);
            service.setStatus(fromUri, CacheState.READY);
            service.broadcastDeleted(fromUri, pathname);
        } else {
            // A failure is keyed by the path, not by the URI.
            service.broadcastErrorMessage(pathname, "Unable to delete " + pathname);
        }
    }
}
