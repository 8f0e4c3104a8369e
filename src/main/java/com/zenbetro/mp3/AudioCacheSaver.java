/*
 * Saves a cache map that arrives in an intent to a private app file, and reports the outcome by
 * broadcast instead of a return value. Each start request runs its own background task, which
 * stops only that request when done.
 */
package com.zenbetro.mp3;

import android.app.Service;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.IBinder;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;

/**
 * Writes the cache map it is given (AUDIO_CACHE) to the app's file FILENAME off the main thread,
 * then broadcasts SAVED, or ERROR with an ERROR_MESSAGE.
 */
public class AudioCacheSaver extends Service {

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, final int startId) {
        // A missing extra leaves this null, so the write throws and the result goes out as ERROR.
        final AudioCacheMap cache = intent.getParcelableExtra("com.zenbetro.mp3.extra.AUDIO_CACHE");
        final String filename = intent.getStringExtra("com.zenbetro.mp3.extra.FILENAME");
        new AsyncTask<Void, Void, String>() {
            //returns the error message, or null once the file is written
            @Override
            protected String doInBackground(Void... none) {
                try {
                    // MODE_PRIVATE replaces the file's earlier contents rather than appending to
                    // them.
                    DataOutputStream out = new DataOutputStream(
                            new BufferedOutputStream(openFileOutput(filename, MODE_PRIVATE)));
                    try {
                        cache.write(out);
                    } finally {
                        // Closing flushes the buffer, so a failure while flushing still reaches
                        // the catch and is reported.
                        out.close();
                    }
                    return null;
                } catch (Exception e) {
                    return e.toString();
                }
            }

            @Override
            protected void onPostExecute(String errorMessage) {
                Intent result = new Intent(errorMessage == null
                        ? "com.zenbetro.mp3.AudioCacheSaver.broadcast.SAVED"
                        : "com.zenbetro.mp3.AudioCacheSaver.broadcast.ERROR");
                result.addCategory(Intent.CATEGORY_DEFAULT);
                result.putExtra("com.zenbetro.mp3.extra.FILENAME", filename);
                // The message is null on success, so receivers tell the outcome by the action.
                result.putExtra("com.zenbetro.mp3.extra.ERROR_MESSAGE", errorMessage);
                sendBroadcast(result);
                stopSelf(startId);
            }
        }.execute();
        // If the process is killed mid-save, the system does not redeliver this request.
        return START_NOT_STICKY;
    }
}
