/*
 * When the user cancels the dialog shown while track info loads, this listener cancels the pending
 * fetch task with interruption and clears the activity's fetch state.
 */
package com.zenbetro.mp3;

import android.content.DialogInterface;

final class CancelTrackInfoListener implements DialogInterface.OnCancelListener {
    final Audio69262 activity;

    CancelTrackInfoListener(Audio69262 activity) {
        this.activity = activity;
    }

    @Override
    public final void onCancel(DialogInterface dialog) {
        // Does nothing when no fetch is pending, so a repeated cancel has no effect.
        if (activity.trackInfoTask != null) {
            activity.trackInfoTask.cancel(true);
            activity.trackInfoItem = null;
            activity.trackInfoTask = null;
            // The result callbacks also remove dialog 3, so cancelling ends the wait in the same
            // way, except that dialog 2 is never shown.
            activity.removeDialog(3);
        }
    }
}
