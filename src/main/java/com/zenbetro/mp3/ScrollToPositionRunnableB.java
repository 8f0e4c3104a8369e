/*
 * When run, scrolls the stored view to x 0 and the activity's current trackInfoScrollY, reading
 * the offset at that moment rather than at construction.
 */
package com.zenbetro.mp3;

import android.widget.ScrollView;

final class ScrollToPositionRunnableB implements Runnable {
	final Audio71044 activity;
	final ScrollView scrollView;

	ScrollToPositionRunnableB(Audio71044 activity, ScrollView scrollView) {
		this.activity = activity;
		this.scrollView = scrollView;
	}

	@Override
	public final void run() {
		this.scrollView.scrollTo(0, this.activity.trackInfoScrollY);
	}
}
