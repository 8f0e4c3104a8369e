package com.zenbetro.mp3;

import android.view.View;

/**
 * Each run flips the indicator between VISIBLE and INVISIBLE, so a repeated post makes it
 * blink.
 */
final class BlinkIndicatorRunnable implements Runnable {
    final Audio71682 activity;

    BlinkIndicatorRunnable(Audio71682 activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        // Without a view nothing happens and the phase does not advance.
        if (this.activity.blinkView != null) {
            if (this.activity.blinkVisible) {
                this.activity.blinkView.setVisibility(View.VISIBLE);
            } else {
                this.activity.blinkView.setVisibility(View.INVISIBLE);
            }
            this.activity.blinkVisible = !this.activity.blinkVisible;
        }
    }
}
