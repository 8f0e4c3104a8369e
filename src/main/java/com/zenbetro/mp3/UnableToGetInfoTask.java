/*
 * Closes dialog 3 and shows a long toast saying the track info could not be fetched. The toast
 * uses the activity as its context.
 */
package com.zenbetro.mp3;

import android.widget.Toast;

final class UnableToGetInfoTask implements Runnable {
    final Audio68415 activity;

    UnableToGetInfoTask(Audio68415 audio) {
        activity = audio;
    }

    @Override
    public void run() {
        activity.removeDialog(3);

        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
