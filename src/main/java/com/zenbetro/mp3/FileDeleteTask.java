package com.zenbetro.mp3;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes one file off the main thread and hands the outcome to its DeleteListener.
 */
final class FileDeleteTask extends AsyncTask<String, Void, Boolean> {
    private final DeleteListener listener;

    FileDeleteTask(DeleteListener alistener) {
        this.listener = alistener;
    }

    @Override
    protected Boolean doInBackground(String... pathnames) {
        // Only the first path is used. A missing file also yields false and is reported as an
        // error.
        return new File(pathnames[0]).delete();
    }

    @Override
    protected void onPostExecute(Boolean deleted) {
        // Runs on the main thread, where the listener updates the cache.
        listener.onDeleted(deleted);
    }
}
