/*
 * Clears trackInfoShowing on the Audio71682 activity when the dialog is cancelled, undoing the
 * true its track-info callbacks set.
 */
package com.zenbetro.mp3;

import android.content.DialogInterface;

final class LoadCancelListenerAlt implements DialogInterface.OnCancelListener {
    final Audio71682 activity;

    LoadCancelListenerAlt(Audio71682 activity) {
        this.activity = activity;
    }

    @Override
    public final void onCancel(DialogInterface dialogInterface) {
        this.activity.trackInfoShowing = false;
    }
}
