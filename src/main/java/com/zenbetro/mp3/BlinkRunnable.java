package com.zenbetro.mp3;

/**
 * Flips the time label between visible and invisible on each run, using suppressNotify as the
 * phase.
 */
final class BlinkRunnable implements Runnable {
    final Audio70977 activity;

    BlinkRunnable(Audio70977 audio70977) {
        this.activity = audio70977;
    }

    public final void run() {
        if (this.activity.currentTimeView != null) {
            if (this.activity.suppressNotify) {
                // 0 is View.VISIBLE and 4 is View.INVISIBLE, so layout space is kept while hidden.
                this.activity.currentTimeView.setVisibility(0);
            } else {
                this.activity.currentTimeView.setVisibility(4);
            }
            boolean z = !this.activity.suppressNotify;
            this.activity.suppressNotify = z;
        }
    }
}
