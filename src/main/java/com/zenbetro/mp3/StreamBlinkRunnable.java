/*
 * Performs one blink step for Audio71653's currentTimeView: it applies blinkVisible and then
 * inverts it.
 */
package com.zenbetro.mp3;

import android.view.View;

/**
 * Toggles the elapsed-time label each run to make it blink; blinkVisible holds the next
 * visibility.
 */
final class StreamBlinkRunnable implements Runnable {

        final Audio71653 activity;

        StreamBlinkRunnable(Audio71653 activity) {
            this.activity = activity;
        }
        
        @Override
        public final void run() {
            
            // If the view is null, the run does nothing and blinkVisible keeps its value.
            if (activity.currentTimeView != null) {
                
                if (activity.blinkVisible) {
                                
                    activity.currentTimeView.setVisibility(View.VISIBLE);
                                    
                } else {
                                
                    activity.currentTimeView.setVisibility(View.INVISIBLE);
                }
                
                // Example: blinkVisible false hides the view now and becomes true, so the
                // following run shows it again.
                activity.blinkVisible = !activity.blinkVisible;
            }
        }
    }
