package com.zenbetro.mp3;

import android.view.View;

/**
 * Toggles the elapsed-time label each run to make it blink; hasPendingSeek holds the next
 * visibility.
 */
final class StreamBlinkRunnable implements Runnable {

        final Audio71589 activity;

        StreamBlinkRunnable(Audio71589 activity) {
            this.activity = activity;
        }
        
        @Override
        public final void run() {
            
            if (activity.timeCurrentView != null) {
                
                if (activity.hasPendingSeek) {
                                
                    activity.timeCurrentView.setVisibility(View.VISIBLE);
                                    
                } else {
                                
                    activity.timeCurrentView.setVisibility(View.INVISIBLE);
                }
                
                // Flipped after use, so successive runs alternate VISIBLE and INVISIBLE.
                activity.hasPendingSeek = !activity.hasPendingSeek;
            }
        }
    }
