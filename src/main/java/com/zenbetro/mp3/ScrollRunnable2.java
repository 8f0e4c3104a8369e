/*
 * Scrolls the given ScrollView to x 0 and the y offset Audio71481 keeps in trackInfoScrollY,
 * reading the offset when it runs, not when it is built.
 */
package com.zenbetro.mp3;

import android.widget.ScrollView;

final class ScrollRunnable2 implements Runnable {

        final Audio71481 activity;
        final ScrollView scrollView;
        
        ScrollRunnable2(Audio71481 activity, ScrollView scrollView) {
            this.activity = activity;
            this.scrollView = scrollView;
        }
        
        @Override
        public final void run() {
            
            scrollView.scrollTo(0, activity.trackInfoScrollY);
        }
    }
