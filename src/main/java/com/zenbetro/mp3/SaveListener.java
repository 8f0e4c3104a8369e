package com.zenbetro.mp3;

/**
 * Listens to the service's own cache map and sends each status change as a STATUS_CHANGE
 * broadcast.
 */
final class SaveListener implements CacheListener {
    final AudioCacheService service;

    SaveListener(AudioCacheService aservice) {
        this.service = aservice;
    }

    @Override
    public void onStatusChanged(String fromUri, CacheState status) {
        // Every change is forwarded, with no filtering of repeated statuses.
        service.broadcastStatusChange(fromUri, status);
    }
}
