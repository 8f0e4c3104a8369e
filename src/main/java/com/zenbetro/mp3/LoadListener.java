package com.zenbetro.mp3;

/**
 * Listens to a cache map read from a file and sends each status change as a STATUS_CHANGE
 * broadcast of the service that loaded it.
 */
final class LoadListener implements CacheListener {
    final AudioCacheService$AudioCacheLoaderReceiver receiver;

    LoadListener(AudioCacheService$AudioCacheLoaderReceiver areceiver) {
        this.receiver = areceiver;
    }

    @Override
    public void onStatusChanged(String fromUri, CacheState status) {
        // The uri and status are passed on unchanged to the service that owns the receiver.
        receiver.service.broadcastStatusChange(fromUri, status);
    }
}
