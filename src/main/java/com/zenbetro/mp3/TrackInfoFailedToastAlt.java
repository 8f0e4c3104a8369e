/*
 * Removes dialog 3 on the Audio71682 activity and shows the unable_to_get_track_info string as a
 * long toast, leaving track-info fields as they are.
 */
package com.zenbetro.mp3;

import android.widget.Toast;

final class TrackInfoFailedToastAlt implements Runnable {
    final Audio71682 activity;

    TrackInfoFailedToastAlt(Audio71682 activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        this.activity.removeDialog(3);
        Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
