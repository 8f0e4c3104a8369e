/*
 * Clears showingTrackInfo for any button press on its dialog, whatever the value of which,
 * matching the cancel path.
 */
package com.zenbetro.mp3;

import android.content.DialogInterface;

final class InfoDialogClickListener implements DialogInterface.OnClickListener {
    final Audio69262 activity;

    InfoDialogClickListener(Audio69262 activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        activity.showingTrackInfo = false;
    }
}
