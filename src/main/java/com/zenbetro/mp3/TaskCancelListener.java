package com.zenbetro.mp3;

import android.content.DialogInterface;

/**
 * On cancel, stops the running track-info task, resets the fields and closes dialog 3; if there is
 * no task, nothing happens.
 */
final class TaskCancelListener implements DialogInterface.OnCancelListener {
    final Audio70958 activity;

    TaskCancelListener(Audio70958 audio70958) {
        this.activity = audio70958;
    }

    public final void onCancel(DialogInterface dialog) {
        if (this.activity.trackInfoTask != null) {
            // Passing true lets the running task be interrupted.
            this.activity.trackInfoTask.cancel(true);
            this.activity.notifyTrackInfoChanged();
            this.activity.clearTrackInfo();
            this.activity.removeDialog(3);
        }
    }
}
