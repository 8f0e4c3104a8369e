/*
 * Marks the track info as no longer shown when the dialog's button is clicked.
 */
package com.zenbetro.mp3;

import android.content.DialogInterface;

final class TrackInfoOkListener implements DialogInterface.OnClickListener {
    final Audio68894 activity;

    TrackInfoOkListener(Audio68894 audio68894) {
        this.activity = audio68894;
    }

    public final void onClick(DialogInterface dialog, int which) {
        this.activity.showingTrackInfo = false;
    }
}
