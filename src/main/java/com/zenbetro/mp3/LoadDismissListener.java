/*
 * Clears the activity's trackInfoShowing flag whenever a dialog button is clicked; which button
 * was pressed is ignored.
 */
package com.zenbetro.mp3;

import android.content.DialogInterface;

final class LoadDismissListener implements DialogInterface.OnClickListener {
    final Audio71656 activity;

    LoadDismissListener(Audio71656 activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int i) {
        this.activity.trackInfoShowing = false;
    }
}
