/*
 * Clears trackInfoShowing on the Audio71682 activity on any dialog button click; the button index
 * passed in is not used.
 */
package com.zenbetro.mp3;

import android.content.DialogInterface;

final class LoadDismissListenerAlt implements DialogInterface.OnClickListener {
    final Audio71682 activity;

    LoadDismissListenerAlt(Audio71682 activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int i) {
        this.activity.trackInfoShowing = false;
    }
}
