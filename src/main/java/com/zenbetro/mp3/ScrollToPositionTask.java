/*
 * Scrolls the given ScrollView vertically to the activity's trackInfoScrollY, with x fixed at 0.
 * The offset is read when the task runs, not when it is built.
 */
package com.zenbetro.mp3;

import android.widget.ScrollView;

final class ScrollToPositionTask implements Runnable {
    final Audio68415 audio;
    final ScrollView scrollView;

    ScrollToPositionTask(Audio68415 activity, ScrollView view) {
        audio = activity;
        scrollView = view;
    }

    @Override
    public void run() {
        scrollView.scrollTo(0, audio.trackInfoScrollY);
    }
}
