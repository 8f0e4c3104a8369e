/*
 * Clears the activity's showingTrackInfo flag when its dialog is cancelled, so the dialog is no
 * longer counted as open.
 */
package com.zenbetro.mp3;

import android.content.DialogInterface;

final class InfoDialogCancelListener implements DialogInterface.OnCancelListener {
    final Audio69262 activity;

    InfoDialogCancelListener(Audio69262 activity) {
        this.activity = activity;
    }

    @Override
    public final void onCancel(DialogInterface dialog) {
        activity.showingTrackInfo = false;
    }
}
