/*
 * Ends the wait for track info with a failure: it removes dialog 3 and shows a long toast instead
 * of opening dialog 2.
 */
package com.zenbetro.mp3;

import android.widget.Toast;

final class UnableToGetInfoRunnable implements Runnable {
    final Audio69262 activity;

    UnableToGetInfoRunnable(Audio69262 activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        activity.removeDialog(3);
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
