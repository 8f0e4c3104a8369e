/*
 * Failure path for Audio71481's track-info request: it removes dialog 3 and shows a long toast
 * that the info is unavailable, without touching any track-info field.
 */
package com.zenbetro.mp3;

import android.widget.Toast;

final class TrackInfoToastRunnable2 implements Runnable {

        final Audio71481 activity;

        TrackInfoToastRunnable2(Audio71481 activity) {
            this.activity = activity;
        }
        
        @Override 
        public final void run() {
            
            activity.removeDialog(3);
            
            Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
        }
    }
