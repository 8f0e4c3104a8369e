package com.zenbetro.mp3;

import android.app.Activity;
import android.util.Log;

/**
 * The second lifecycle tracker: each screen registers itself once it is created, and the tracker
 * keeps the name of the last screen registered, the one a crash or usage report would name.
 */
final class ActivityTracker2 {

	/** The class name of the last screen that registered, or null. */
	static String lastScreen;

	private ActivityTracker2() {
	}

	static void register(Activity activity) {
		lastScreen = activity.getClass().getName();
		Log.d("ActivityTracker2", "registered " + lastScreen);
	}
}
