/*
 * Clears showingTrackInfo when the dialog is cancelled, for example with the back key.
 */
package com.zenbetro.mp3;

import android.content.DialogInterface;

final class TrackInfoCancelListener implements DialogInterface.OnCancelListener {
    final Audio68415 audio;

    TrackInfoCancelListener(Audio68415 activity) {
        audio = activity;
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        audio.showingTrackInfo = false;
    }
}
