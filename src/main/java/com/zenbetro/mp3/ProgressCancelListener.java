/*
 * When a track-info task is running, cancels it with interruption, clears the pending item and
 * task, and removes dialog 3; with no task, cancelling does nothing.
 */
package com.zenbetro.mp3;

import android.content.DialogInterface;

final class ProgressCancelListener implements DialogInterface.OnCancelListener {
    final Audio68894 activity;

    ProgressCancelListener(Audio68894 audio68894) {
        this.activity = audio68894;
    }

    public final void onCancel(DialogInterface dialog) {
        if (this.activity.trackInfoTask != null) {
            this.activity.trackInfoTask.cancel(true);
            this.activity.trackInfoItem = null;
            this.activity.trackInfoTask = null;
            this.activity.removeDialog(3);
        }
    }
}
