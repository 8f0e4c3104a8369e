package com.zenbetro.mp3;

import android.view.View;

// Toggles the visibility of the current time view on each run, making it blink.
final class Audio68642BlinkTask implements Runnable {
    final Audio68642 audio;

    /**
     * Each run flips blinkVisible, so two runs give one visible phase and one hidden phase.
     */
    Audio68642BlinkTask(Audio68642 activity) {
        audio = activity;
    }

    @Override
    public void run() {
        if (audio.currentTimeView != null) {
            // Nothing toggles while the view is null, so the blink phase stays where it was.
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
