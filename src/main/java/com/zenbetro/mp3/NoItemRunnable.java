/*
 * Removes dialog 3 and shows a long toast saying the track info could not be got.
 */
package com.zenbetro.mp3;

import android.widget.Toast;

final class NoItemRunnable implements Runnable {
    final Audio68894 activity;

    NoItemRunnable(Audio68894 audio68894) {
        this.activity = audio68894;
    }

    public final void run() {
        this.activity.removeDialog(3);
        Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
