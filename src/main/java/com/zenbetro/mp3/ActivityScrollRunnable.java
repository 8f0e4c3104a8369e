/*
 * Restores the given ScrollView to the vertical offset saved in the activity's trackInfoScrollY
 * and always keeps the horizontal offset at zero.
 */
package com.zenbetro.mp3;

import android.widget.ScrollView;

final class ActivityScrollRunnable implements Runnable {
    final Audio69262 activity;
    final ScrollView scrollView;

    ActivityScrollRunnable(Audio69262 activity, ScrollView scrollView) {
        this.activity = activity;
        this.scrollView = scrollView;
    }

    @Override
    public final void run() {
        scrollView.scrollTo(0, activity.trackInfoScrollY);
    }
}
