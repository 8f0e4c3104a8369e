/*
 * Removes dialog 3 and shows the unable_to_get_track_info string as a long toast; no track-info
 * fields are changed.
 */
package com.zenbetro.mp3;

import android.widget.Toast;

final class TrackInfoFailedToast implements Runnable {
    final Audio71656 activity;

    TrackInfoFailedToast(Audio71656 activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        this.activity.removeDialog(3);
        Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
