/*
 * Loads a saved cache map for any component that starts this service with a file name, and answers
 * only by broadcast, since nothing can bind to it. Each start request gets its own background
 * task, and that task stops only its own request once the result is sent.
 */
package com.zenbetro.mp3;

import android.app.Service;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.IBinder;

import java.io.BufferedInputStream;
import java.io.DataInputStream;

/**
 * Reads the cache map in the app's file FILENAME off the main thread, then broadcasts LOADED with
 * the map as AUDIO_CACHE, or ERROR with an ERROR_MESSAGE. A file not written yet loads as an empty
 * map.
 */
public class AudioCacheLoader extends Service {

    @Override
    public IBinder onBind(Intent intent) {
        // Returning null means the service cannot be bound, so callers use startService and wait
        // for the broadcast.
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, final int startId) {
        final String filename = intent.getStringExtra("com.zenbetro.mp3.extra.FILENAME");
        new AsyncTask<Void, Void, AudioCacheMap>() {
            String errorMessage;

            @Override
            protected AudioCacheMap doInBackground(Void... none) {
                try {
                    // A missing file is not an error: it gives an empty map with the default cache
                    // directory.
                    if (!getFileStreamPath(filename).exists()) return new AudioCacheMap();
                    DataInputStream in = new DataInputStream(
                            new BufferedInputStream(openFileInput(filename)));
                    try {
                        return AudioCacheMap.read(in);
                    } finally {
                        in.close();
                    }
                } catch (Exception e) {
                    // Any failure lands here, including a bad format such as an unknown state
                    // name, and the null map chooses the ERROR action below.
                    errorMessage = e.toString();
                    return null;
                }
            }

            @Override
            protected void onPostExecute(AudioCacheMap cache) {
                Intent result = new Intent(cache != null
                        ? "com.zenbetro.mp3.AudioCacheLoader.broadcast.LOADED"
                        : "com.zenbetro.mp3.AudioCacheLoader.broadcast.ERROR");
                result.addCategory(Intent.CATEGORY_DEFAULT);
                result.putExtra("com.zenbetro.mp3.extra.FILENAME", filename);
                // On error this puts a null map, and on success a null message, so receivers must
                // check the action before the extras.
                result.putExtra("com.zenbetro.mp3.extra.AUDIO_CACHE", cache);
                result.putExtra("com.zenbetro.mp3.extra.ERROR_MESSAGE", errorMessage);
                sendBroadcast(result);
                // Stopping by startId keeps the service running if a newer start request arrived
                // meanwhile.
                stopSelf(startId);
            }
        }.execute();
        return START_NOT_STICKY;
    }
}
