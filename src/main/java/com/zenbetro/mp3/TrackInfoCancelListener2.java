/*
 * Marks the track info as no longer shown when its dialog is cancelled.
 */
package com.zenbetro.mp3;

import android.content.DialogInterface;

final class TrackInfoCancelListener2 implements DialogInterface.OnCancelListener {
    final Audio68894 activity;

    TrackInfoCancelListener2(Audio68894 audio68894) {
        this.activity = audio68894;
    }

    public final void onCancel(DialogInterface dialog) {
        this.activity.showingTrackInfo = false;
    }
}
