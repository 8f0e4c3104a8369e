package com.zenbetro.mp3;

import android.widget.ScrollView;

/**
 * Restores the track-info scroll to its saved vertical offset, keeping x at 0.
 */
final class ScrollToTopRunnable2 implements Runnable {
    final Audio70958 activity;
    final ScrollView scrollView;

    ScrollToTopRunnable2(Audio70958 audio70958, ScrollView scrollView) {
        this.activity = audio70958;
        this.scrollView = scrollView;
    }

    public final void run() {
        this.scrollView.scrollTo(0, this.activity.trackInfoScrollY);
    }
}
