/*
 * Removes dialog id 3 and shows a long toast saying track info could not be obtained; no
 * track-info fields or flags are touched.
 */
package com.zenbetro.mp3;

import android.widget.Toast;

final class TrackInfoFailureRunnable implements Runnable {
	final Audio70977 activity;

	TrackInfoFailureRunnable(Audio70977 activity) {
		this.activity = activity;
	}

	@Override
	public final void run() {
		activity.removeDialog(3);
		Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
