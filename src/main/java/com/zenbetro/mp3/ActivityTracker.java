package com.zenbetro.mp3;

import android.app.Activity;
import android.util.Log;

/**
 * Follows the screens' lifecycles: each screen reports its lifecycle steps here, and the tracker
 * logs each step with how many screens are started.
 */
final class ActivityTracker {

	static final String TAG = "ActivityTracker";

	/** Screens between onStart and onStop. */
	static int started;

	private ActivityTracker() {
	}

	private static void log(String step, Activity activity) {
		// The count is logged after it has been changed for this step.
		Log.d(TAG, step + " " + activity.getClass().getSimpleName() + " (started: " + started + ")");
	}

	static void onActivityCreated(Activity activity) {
		log("created", activity);
	}

	static void onActivityStarted(Activity activity) {
		// Balanced only if every screen reports both its start and its stop.
		started++;
		log("started", activity);
	}

	static void onActivityResumed(Activity activity) {
		log("resumed", activity);
	}

	static void onActivityPaused(Activity activity) {
		log("paused", activity);
	}

	static void onActivityStopped(Activity activity) {
		// A stop that was never matched by a start drives the count below zero.
		started--;
		log("stopped", activity);
	}

	static void onActivityDestroyed(Activity activity) {
		log("destroyed", activity);
	}

	static void onBackPressed(Activity activity) {
		log("back pressed in", activity);
	}

	/** A screen came back from being stopped. */
	static void onRestart() {
		Log.d(TAG, "restarted");
	}
}
