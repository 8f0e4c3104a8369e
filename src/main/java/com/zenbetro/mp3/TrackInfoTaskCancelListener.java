/*
 * When dialog 3 is cancelled while a load is running, it cancels the task with interruption
 * allowed. It then clears loadTask and pendingTrackItem and removes the dialog. With no load task,
 * it does nothing.
 */
package com.zenbetro.mp3;

import android.content.DialogInterface;

final class TrackInfoTaskCancelListener implements DialogInterface.OnCancelListener {
    final Audio68415 audio;

    TrackInfoTaskCancelListener(Audio68415 activity) {
        audio = activity;
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        if (audio.loadTask != null) {
            audio.loadTask.cancel(true);

            audio.loadTask = null;
            audio.pendingTrackItem = null;
            audio.removeDialog(3);
        }
    }
}
