package com.zenbetro.mp3;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a screen's step (such as blinking the current time while paused) twice a second from
 * start() until stop().
 */
final class ProgressTicker {

	/** Time between two steps, in milliseconds. */
	static final long INTERVAL = 500;

	/**
	 * The main looper makes every step run on the UI thread, whichever thread calls start().
	 */
	private final Handler handler = new Handler(Looper.getMainLooper());
	private final Runnable step;
	private final Runnable tick = new Runnable() {
		@Override
		public void run() {
			step.run();
			// The next tick is posted only after the step returns, so a step that throws ends the
			// ticking.
			handler.postDelayed(this, INTERVAL);
		}
	};

	ProgressTicker(Runnable step) {
		this.step = step;
	}

	/** Starts the steps; a ticker already running starts over. */
	void start() {
		// Removing first leaves at most one pending tick, so a second start() never doubles the
		// rate.
		handler.removeCallbacks(tick);
		handler.postDelayed(tick, INTERVAL);
	}

	void stop() {
		handler.removeCallbacks(tick);
	}
}
