package com.zenbetro.mp3;

import android.app.Activity;
import android.util.Log;

/**
 * The second lifecycle tracker: each screen registers itself once it is created, and the tracker
 * logs the screen's class name.
 */
final class ActivityTracker2 {

	private ActivityTracker2() {
	}

	static void register(Activity activity) {
		// Logs the full class name with its package, while ActivityTracker logs the simple name.
		Log.d("ActivityTracker2", "registered " + activity.getClass().getName());
	}
}
