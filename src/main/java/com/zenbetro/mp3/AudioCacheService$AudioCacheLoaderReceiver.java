package com.zenbetro.mp3;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Receives the AudioCacheLoader results and applies only those that match the file the service is
 * currently loading.
 */
public class AudioCacheService$AudioCacheLoaderReceiver extends BroadcastReceiver {
    final AudioCacheService service;
    
    public AudioCacheService$AudioCacheLoaderReceiver(AudioCacheService aservice) {
        this.service = aservice;
    }
    
    @Override
    public void onReceive(Context ctx, Intent intent) {
        String action = intent.getAction();
        String filename;

        //check if the file has been loaded
        if ("com.zenbetro.mp3.AudioCacheLoader.broadcast.LOADED".equals(action)) {
            filename = intent.getStringExtra("com.zenbetro.mp3.extra.FILENAME");
            //if this was the file we were expecting, broadcast that the file was loaded
            if (filename == null || !filename.equals(service.loadingFile)) return;
            service.currentFile = filename;
            // The loaded map replaces the live cache object as a whole. It is used right away, so
            // a missing AUDIO_CACHE extra would throw on the next line.
            service.cache = (AudioCacheMap) intent.getParcelableExtra("com.zenbetro.mp3.extra.AUDIO_CACHE");
            if (filename.equals(service.queuedFile)) service.queuedFile = "";
            service.cache.setListener(new LoadListener(this));
            service.broadcastLoaded(filename);
            // The busy state is cleared last, after listeners have been told the file was loaded.
            service.loading = false;
            service.loadingFile = "";
        }

        //check if the load was cancelled
        if ("com.zenbetro.mp3.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
            filename = intent.getStringExtra("com.zenbetro.mp3.extra.FILENAME");
            //if this was the file we were expecting, broadcast that the load was cancelled
            if (filename == null || !filename.equals(service.loadingFile)) return;
            service.broadcastCancelled(filename);
            service.loading = false;
            service.loadingFile = "";
        }

        //check if the load encountered an error
        if ("com.zenbetro.mp3.AudioCacheLoader.broadcast.ERROR".equals(action)) {
            filename = intent.getStringExtra("com.zenbetro.mp3.extra.FILENAME");
            //if this was the file we were expecting, broadcast that there was an error
            if (filename == null || !filename.equals(service.loadingFile)) return;
            service.broadcastError();
            service.loading = false;
            service.loadingFile = "";
        }
    }
}
