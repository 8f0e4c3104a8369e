package com.zenbetro.mp3;

import android.view.View;

/**
 * Flips the time label between visible and invisible on each run, using blinkVisible as the
 * phase.
 */
final class BlinkRunnable implements Runnable {
    final Audio70977 activity;

    BlinkRunnable(Audio70977 audio70977) {
        this.activity = audio70977;
    }

    public final void run() {
        if (this.activity.currentTimeView != null) {
            if (this.activity.blinkVisible) {
                // INVISIBLE keeps the label's layout space while hidden.
                this.activity.currentTimeView.setVisibility(View.VISIBLE);
            } else {
                this.activity.currentTimeView.setVisibility(View.INVISIBLE);
            }
            this.activity.blinkVisible = !this.activity.blinkVisible;
        }
    }
}
