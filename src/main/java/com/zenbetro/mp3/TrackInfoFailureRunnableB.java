/*
 * Removes dialog id 3 and shows a long toast saying track info could not be obtained, leaving
 * every track-info field and flag unchanged.
 */
package com.zenbetro.mp3;

import android.widget.Toast;

final class TrackInfoFailureRunnableB implements Runnable {
	final Audio71044 activity;

	TrackInfoFailureRunnableB(Audio71044 activity) {
		this.activity = activity;
	}

	@Override
	public final void run() {
		activity.removeDialog(3);
		Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
