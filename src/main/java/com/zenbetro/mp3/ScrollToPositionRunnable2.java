/*
 * Scrolls the given view vertically to the activity's saved track-info offset, with x fixed at 0;
 * the offset is read when run, not when constructed.
 */
package com.zenbetro.mp3;

import android.widget.ScrollView;

final class ScrollToPositionRunnable2 implements Runnable {
	final Audio70977 activity;
	final ScrollView scrollView;

	ScrollToPositionRunnable2(Audio70977 activity, ScrollView scrollView) {
		this.activity = activity;
		this.scrollView = scrollView;
	}

	@Override
	public final void run() {
		this.scrollView.scrollTo(0, this.activity.trackInfoScrollY);
	}
}
