package com.zenbetro.mp3;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

/**
 * The app's usage events. The analytics service these calls went to is not rebuilt here: every
 * call is written to the log with android.util.Log under the tag "Analytics", and nothing leaves
 * the device.
 */
final class Analytics {

	static final String TAG = "Analytics";

	private Analytics() {
	}

	/** Called once from each screen's onCreate. */
	static void init(Context context) {
		// Only the simple class name is logged, never the context itself.
		Log.i(TAG, "init " + context.getClass().getSimpleName());
	}

	/** A screen became visible; category names the kind of screen. */
	static void startSession(Activity activity, String category) {
		Log.i(TAG, "start " + activity.getClass().getSimpleName() + " (" + category + ")");
	}

	static void endSession(Activity activity) {
		Log.i(TAG, "stop " + activity.getClass().getSimpleName());
	}

	/** One event: what kind (category), what happened (action) and about what (label, may be null). */
	static void trackEvent(String category, String action, String label) {
		// A null label is left out rather than printed as "null".
		Log.i(TAG, "event " + category + " / " + action + (label != null ? " / " + label : ""));
	}

	static void reportEvent(String category, String action, String label) {
		// Writes the same log line as trackEvent.
		trackEvent(category, action, label);
	}
}
