/*
 * Scrolls the given ScrollView to the Audio71682 activity's scrollY with x fixed at 0, reading the
 * value only when the runnable runs.
 */
package com.zenbetro.mp3;

import android.widget.ScrollView;

final class ScrollToPositionRunnableAlt implements Runnable {
    final ScrollView scrollView;
    final Audio71682 activity;

    ScrollToPositionRunnableAlt(Audio71682 activity, ScrollView scrollView) {
        this.activity = activity;
        this.scrollView = scrollView;
    }

    @Override
    public final void run() {
        this.scrollView.scrollTo(0, this.activity.scrollY);
    }
}
