/*
 * Clears the activity's trackInfoShowing flag when the dialog is cancelled, undoing the true that
 * the track-info callbacks set.
 */
package com.zenbetro.mp3;

import android.content.DialogInterface;

final class LoadCancelListener implements DialogInterface.OnCancelListener {
    final Audio71656 activity;

    LoadCancelListener(Audio71656 activity) {
        this.activity = activity;
    }

    @Override
    public final void onCancel(DialogInterface dialogInterface) {
        this.activity.trackInfoShowing = false;
    }
}
