package com.zenbetro.mp3;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Receives the AudioCacheSaver results. Whatever the outcome, a matching result ends the save and
 * starts any cache load that switchCache queued.
 */
public class AudioCacheService$AudioCacheSaverReceiver extends BroadcastReceiver {
    
    final AudioCacheService service;
    
    public AudioCacheService$AudioCacheSaverReceiver(AudioCacheService aservice) {
        this.service = aservice;
    }
    
    @Override
    public void onReceive(Context ctx, Intent intent) {
        String action = intent.getAction();
        String filename;

        //check if the file has been saved
        if ("com.zenbetro.mp3.AudioCacheSaver.broadcast.SAVED".equals(action)) {
            filename = intent.getStringExtra("com.zenbetro.mp3.extra.FILENAME");
            //if this was the file we were expecting, broadcast that the file was saved
            if (filename == null || !filename.equals(service.savingFile)) return;
            service.broadcastSaved(filename);
            service.saving = false;
            service.savingFile = "";

            //if a new cache is queued, start loading it
            if (service.queuedFile != null && service.queuedFile.length() > 0) {
                service.loadCache(service.queuedFile);
                service.queuedFile = "";
            }
        }

        //check if the save was cancelled
        if ("com.zenbetro.mp3.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
            filename = intent.getStringExtra("com.zenbetro.mp3.extra.FILENAME");
            //if this was the file we were expecting, broadcast that the save was cancelled
            if (filename == null || !filename.equals(service.savingFile)) return;
            service.broadcastCancelled(filename);
            service.saving = false;
            service.savingFile = "";

            //if a new cache is queued, start loading it
            if (service.queuedFile != null && service.queuedFile.length() > 0) {
                service.loadCache(service.queuedFile);
                service.queuedFile = "";
            }
        }

        //check if the save encountered an error
        if ("com.zenbetro.mp3.AudioCacheSaver.broadcast.ERROR".equals(action)) {
            filename = intent.getStringExtra("com.zenbetro.mp3.extra.FILENAME");
            //if this was the file we were expecting, broadcast that there was an error
            if (filename == null || !filename.equals(service.savingFile)) return;
            // The file name is not put into the error broadcast, so listeners get an ERROR with an
            // empty FILE extra.
            service.broadcastError();
            service.saving = false;
            service.savingFile = "";

            //if a new cache is queued, start loading it
            if (service.queuedFile != null && service.queuedFile.length() > 0) {
                service.loadCache(service.queuedFile);
                service.queuedFile = "";
            }
        }
    }
}
