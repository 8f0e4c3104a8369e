/*
 * Scrolls the given ScrollView to x 0 and to the vertical offset held in trackInfoScrollY, which
 * the track-info callbacks reset to 0.
 */
package com.zenbetro.mp3;

import android.widget.ScrollView;

final class ScrollToTopRunnable implements Runnable {
    final Audio68894 activity;
    final ScrollView scrollView;

    ScrollToTopRunnable(Audio68894 audio68894, ScrollView scrollView) {
        this.activity = audio68894;
        this.scrollView = scrollView;
    }

    public final void run() {
        this.scrollView.scrollTo(0, this.activity.trackInfoScrollY);
    }
}
