/*
 * Runs one AsyncTask per requested URI, keyed by that URI in downloads so a later CANCEL intent
 * can find it. The network and file work runs in doInBackground, while the DOWNLOADING, result and
 * CANCELLED broadcasts run on the main thread. There finish drops the URI from the map and stops
 * the service once no download remains. Each broadcast echoes the request's FROM_URI, TO_PATH and
 * AUTOPLAY extras so a receiver can tell which request it answers.
 */
package com.zenbetro.mp3;

import android.app.Service;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.IBinder;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * Downloads FROM_URI to TO_PATH over HTTP, asking for ACCEPT_HEADER and refusing answers whose
 * type is in UNACCEPTABLE_MIME_TYPES. It broadcasts DOWNLOADING when the data starts to come,
 * then DOWNLOADED, ERROR (with ERROR_MESSAGE) or, after a CANCEL action for the URI, CANCELLED. A
 * download that does not finish leaves no file. Without OVERWRITE an existing file is kept and
 * reported as downloaded.
 */
public class FileDownloader extends Service {
    //the running downloads by URI; used on the main thread only
    final Map<String, AsyncTask<Void, Void, String>> downloads =
            new HashMap<String, AsyncTask<Void, Void, String>>();

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(final Intent intent, int flags, int startId) {
        final String fromUri = intent.getStringExtra("com.zenbetro.mp3.extra.FROM_URI");
        // A CANCEL intent needs only FROM_URI; cancel(false) does not interrupt the worker thread,
        // so the copy loop notices it through isCancelled() between reads.
        if ("com.zenbetro.mp3.FileDownloader.action.CANCEL".equals(intent.getAction())) {
            AsyncTask<Void, Void, String> running = downloads.get(fromUri);
            if (running != null) running.cancel(false);
            // When no download is running, the service has nothing left to wait for and stops at
            // once.
            if (downloads.isEmpty()) stopSelf();
            return START_NOT_STICKY;
        }
        final String toPath = intent.getStringExtra("com.zenbetro.mp3.extra.TO_PATH");
        AsyncTask<Void, Void, String> download = new AsyncTask<Void, Void, String>() {
            //returns the error message, or null when the file is there
            @Override
            protected String doInBackground(Void... none) {
                File target = new File(toPath);
                // Without OVERWRITE an existing file ends the task before any request is made: it
                // returns null, so the only broadcast is DOWNLOADED, with no DOWNLOADING before
                // it.
                if (!intent.getBooleanExtra("com.zenbetro.mp3.extra.OVERWRITE", false)
                        && target.exists()) return null;
                HttpURLConnection connection = null;
                try {
                    connection = (HttpURLConnection) new URL(fromUri).openConnection();
                    connection.setRequestProperty("Accept",
                            intent.getStringExtra("com.zenbetro.mp3.extra.ACCEPT_HEADER"));
                    int code = connection.getResponseCode();
                    if (code != HttpURLConnection.HTTP_OK) {
                        // For example a 404 answer gives the message "HTTP 404 Not Found" when the
                        // server sends that reason phrase.
                        return "HTTP " + code + " " + connection.getResponseMessage();
                    }
                    String type = connection.getContentType();
                    // Only the media type is compared: "Audio/MPEG; charset=x" becomes
                    // "audio/mpeg", and a missing Content-Type becomes the empty string.
                    String mimeType = type == null ? "" : type.split(";")[0].trim().toLowerCase();
                    ArrayList<String> unacceptable = intent.getStringArrayListExtra(
                            "com.zenbetro.mp3.extra.UNACCEPTABLE_MIME_TYPES");
                    if (unacceptable.contains(mimeType)) {
                        return "Unacceptable MIME type " + mimeType;
                    }
                    // Posted only after the status and type checks pass, so DOWNLOADING means data
                    // is about to be written to TO_PATH.
                    publishProgress();
                    InputStream in = connection.getInputStream();
                    OutputStream out = new FileOutputStream(target);
                    boolean finished = false;
                    try {
                        byte[] buffer = new byte[8192];
                        int n;
                        while (!isCancelled() && (n = in.read(buffer)) != -1) {
                            out.write(buffer, 0, n);
                        }
                        // A read or write failure throws past this line and leaves finished false,
                        // so a cancelled copy and a broken one both end with the partial file
                        // deleted.
                        finished = !isCancelled();
                    } finally {
                        out.close();
                        in.close();
                        if (!finished) target.delete();
                    }
                    return null;
                } catch (IOException e) {
                    // Connection, read and write failures all become the ERROR message, as the
                    // exception's class name and text.
                    return e.toString();
                } finally {
                    if (connection != null) connection.disconnect();
                }
            }

            @Override
            protected void onProgressUpdate(Void... none) {
                broadcast("com.zenbetro.mp3.FileDownloader.broadcast.DOWNLOADING", null);
            }

            @Override
            protected void onPostExecute(String errorMessage) {
                finish(errorMessage == null
                        ? "com.zenbetro.mp3.FileDownloader.broadcast.DOWNLOADED"
                        : "com.zenbetro.mp3.FileDownloader.broadcast.ERROR", errorMessage);
            }

            @Override
            protected void onCancelled(String errorMessage) {
                // AsyncTask calls this instead of onPostExecute once cancel has been called, so a
                // cancelled download reports CANCELLED and whatever doInBackground returned is
                // dropped.
                finish("com.zenbetro.mp3.FileDownloader.broadcast.CANCELLED", null);
            }

            private void finish(String action, String errorMessage) {
                // Removing the URI before the empty check is what lets the last download to end
                // stop the service.
                downloads.remove(fromUri);
                broadcast(action, errorMessage);
                if (downloads.isEmpty()) stopSelf();
            }

            private void broadcast(String action, String errorMessage) {
                Intent result = new Intent(action);
                result.addCategory(Intent.CATEGORY_DEFAULT);
                result.putExtra("com.zenbetro.mp3.extra.FROM_URI", fromUri);
                result.putExtra("com.zenbetro.mp3.extra.TO_PATH", toPath);
                result.putExtra("com.zenbetro.mp3.extra.AUTOPLAY",
                        intent.getBooleanExtra("com.zenbetro.mp3.extra.AUTOPLAY", false));
                result.putExtra("com.zenbetro.mp3.extra.ERROR_MESSAGE", errorMessage);
                sendBroadcast(result);
            }
        };
        // Registered before execute, on the main thread like every other use of downloads, so a
        // CANCEL for this URI finds the task.
        downloads.put(fromUri, download);
        download.execute();
        return START_NOT_STICKY;
    }
}
