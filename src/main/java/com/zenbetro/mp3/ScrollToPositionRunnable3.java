/*
 * Scrolls the given ScrollView to the activity's scrollY with x fixed at 0, reading scrollY when
 * run rather than when constructed.
 */
package com.zenbetro.mp3;

import android.widget.ScrollView;

final class ScrollToPositionRunnable3 implements Runnable {
    final ScrollView scrollView;
    final Audio71656 activity;

    ScrollToPositionRunnable3(Audio71656 activity, ScrollView scrollView) {
        this.activity = activity;
        this.scrollView = scrollView;
    }

    @Override
    public final void run() {
        this.scrollView.scrollTo(0, this.activity.scrollY);
    }
}
