package com.zenbetro.mp3;

import android.widget.Toast;

/**
 * Closes dialog 3 and tells the user the track info could not be read.
 */
final class UnableToGetInfoToast implements Runnable {
    final Audio70958 activity;

    UnableToGetInfoToast(Audio70958 audio70958) {
        this.activity = audio70958;
    }

    public final void run() {
        this.activity.removeDialog(3);
        Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
