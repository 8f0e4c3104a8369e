/*
 * Performs one blink step for Audio71481's elapsed-time label; two runs make one full
 * visible–invisible cycle.
 */
package com.zenbetro.mp3;

import android.view.View;

/**
 * Toggles the elapsed-time label each run to make it blink; blinkVisible holds the next
 * visibility.
 */
final class BlinkRunnable4 implements Runnable {

        final Audio71481 activity;

        BlinkRunnable4(Audio71481 activity) {
            this.activity = activity;
        }
        
        @Override
        public final void run() {
            
            // Without a label nothing changes and blinkVisible is not flipped.
            if (activity.timeCurrentView != null) {
                
                if (activity.blinkVisible) {
                                
                    activity.timeCurrentView.setVisibility(View.VISIBLE);
                                    
                } else {
                                
                    activity.timeCurrentView.setVisibility(View.INVISIBLE);
                }
                
                // Example: with blinkVisible true, this run shows the label and leaves false, so
                // the next run hides it.
                activity.blinkVisible = !activity.blinkVisible;
            }
        }
    }
