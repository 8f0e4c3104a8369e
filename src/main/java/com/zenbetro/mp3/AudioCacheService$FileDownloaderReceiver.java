/*
 * Copies the file downloader's progress broadcasts into the service's shared cache and sends them
 * on under the AudioCache broadcast actions. Each intent is matched by action and its FROM_URI is
 * checked against the cache. The item's status, and for a finished download its completion flag,
 * is then written through service.cache before the matching service broadcast method runs. Updates
 * for URIs the cache does not know are dropped without any change.
 */
package com.zenbetro.mp3;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class AudioCacheService$FileDownloaderReceiver extends BroadcastReceiver {

    /**
     * Owning service; its cache field is read and written on every accepted update.
     */
    final AudioCacheService service;

    public AudioCacheService$FileDownloaderReceiver(AudioCacheService aservice) {
        this.service = aservice;
    }

    @Override
    public void onReceive(Context ctx, Intent intent) {
        String action = intent.getAction();
        String fromUri;
        String toPath;

        //check if it's a download status update
        if ("com.zenbetro.mp3.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
            fromUri = intent.getStringExtra("com.zenbetro.mp3.extra.FROM_URI");

            // A null, empty or unknown URI returns here, so no status is set and nothing is
            // rebroadcast.
            if (fromUri == null || fromUri.length() <= 0 ||
                    !service.cache.isKnown(fromUri)) return;

            toPath = intent.getStringExtra("com.zenbetro.mp3.extra.TO_PATH");

            service.cache.setStatus(fromUri, CacheState.DOWNLOADING);
            service.broadcastDownloading(fromUri, toPath);
        }

        //check if the file has been downloaded
        if ("com.zenbetro.mp3.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
            fromUri = intent.getStringExtra("com.zenbetro.mp3.extra.FROM_URI");
            if (fromUri == null || fromUri.length() <= 0 || !service.cache.isKnown(fromUri)) return;

            toPath = intent.getStringExtra("com.zenbetro.mp3.extra.TO_PATH");

            // A finished download is marked complete as well as DOWNLOADED; a missing AUTOPLAY
            // extra is forwarded as false.
            service.cache.setComplete(fromUri, true);
            service.cache.setStatus(fromUri, CacheState.DOWNLOADED);
            boolean autoplay = intent.getBooleanExtra("com.zenbetro.mp3.extra.AUTOPLAY", false);
            service.broadcastDownloaded(fromUri, toPath, autoplay);
        }

        //check if the download was cancelled
        if ("com.zenbetro.mp3.FileDownloader.broadcast.CANCELLED".equals(action)) {
            fromUri = intent.getStringExtra("com.zenbetro.mp3.extra.FROM_URI");
            if (fromUri == null || fromUri.length() <= 0 || !service.cache.isKnown(fromUri))
                return;

            // A cancel only changes the status; this branch sends no AudioCache broadcast.
            service.cache.setStatus(fromUri, CacheState.CANCELLED);
        }

        //check if the download encountered an error
        if ("com.zenbetro.mp3.FileDownloader.broadcast.ERROR".equals(action)) {
            fromUri = intent.getStringExtra("com.zenbetro.mp3.extra.FROM_URI");
            if (fromUri == null || fromUri.length() <= 0 || !service.cache.isKnown(fromUri))
                return;

            service.cache.setStatus(fromUri, CacheState.ERROR);

            //grab the error message and broadcast it to the registered receivers
            String errorMsg = intent.getStringExtra("com.zenbetro.mp3.extra.ERROR_MESSAGE");
            // A non-empty message goes to broadcastFileError, which puts it in the FILE extra; a
            // missing or empty one falls back to broadcastError with an empty FILE.
            if (errorMsg != null && errorMsg.length() > 0) {
                service.broadcastFileError(errorMsg);
            } else {
                service.broadcastError();
            }
        }
    }

}
