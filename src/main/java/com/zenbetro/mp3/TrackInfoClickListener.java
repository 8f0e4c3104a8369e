/*
 * Clears showingTrackInfo on any button click, because the which argument is not checked.
 */
package com.zenbetro.mp3;

import android.content.DialogInterface;

final class TrackInfoClickListener implements DialogInterface.OnClickListener {
    final Audio68415 audio;

    TrackInfoClickListener(Audio68415 activity) {
        audio = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        audio.showingTrackInfo = false;
    }
}
