/*
 * Blinks Audio70958's current time label. Each run shows or hides it according to blinkVisible,
 * then flips the flag for the next run.
 */
package com.zenbetro.mp3;

import android.view.View;

final class StatusBlinkRunnable implements Runnable {
    final Audio70958 activity;

    StatusBlinkRunnable(Audio70958 activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        // A missing label skips both the visibility change and the flip.
        if (activity.currentTimeView != null) {
            if (activity.blinkVisible) {
                activity.currentTimeView.setVisibility(View.VISIBLE);
            } else {
                activity.currentTimeView.setVisibility(View.INVISIBLE);
            }
            activity.blinkVisible = !activity.blinkVisible;
        }
    }
}
