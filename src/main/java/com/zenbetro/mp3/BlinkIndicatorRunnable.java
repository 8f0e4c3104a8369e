package com.zenbetro.mp3;

/**
 * Each run flips the indicator between VISIBLE (0) and INVISIBLE (4), so a repeated post makes it
 * blink.
 */
final class BlinkIndicatorRunnable implements Runnable {
    final Audio71682 activity;

    BlinkIndicatorRunnable(Audio71682 activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        boolean z = false;
        // Without a view nothing happens and the phase does not advance.
        if (this.activity.blinkView != null) {
            if (this.activity.blinkVisible) {
                this.activity.blinkView.setVisibility(0);
            } else {
                this.activity.blinkView.setVisibility(4);
            }
            Audio71682 audioActivity2 = this.activity;
            if (!this.activity.blinkVisible) {
                z = true;
            }
            audioActivity2.blinkVisible = z;
        }
    }
}
