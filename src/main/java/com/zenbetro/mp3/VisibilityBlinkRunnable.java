/*
 * Makes the current time label blink. Each run applies blinkVisible to the label and then flips
 * the flag, so successive runs alternate between visible and invisible.
 */
package com.zenbetro.mp3;

import android.view.View;

final class VisibilityBlinkRunnable implements Runnable {
    final Audio69262 activity;

    VisibilityBlinkRunnable(Audio69262 activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        // With no label, the flag is not flipped either.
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
