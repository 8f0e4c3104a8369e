package com.zenbetro.mp3;

import android.view.View;

// Toggles the visibility of the current time view on each run, making it blink.
final class BlinkTask implements Runnable {
    final Audio68415 audio;

    /**
     * Each run flips blinkVisible, so two runs give one visible and one hidden phase.
     */
    BlinkTask(Audio68415 activity) {
        audio = activity;
    }

    @Override
    public void run() {
        if (audio.currentTimeView != null) {
            // Nothing toggles while the view is null, so the phase stays where it was.
            if (audio.blinkVisible) {
                audio.currentTimeView.setVisibility(View.VISIBLE);
            }
            else {
                audio.currentTimeView.setVisibility(View.INVISIBLE);
            }
            audio.blinkVisible = !audio.blinkVisible;
        }
    }
}
