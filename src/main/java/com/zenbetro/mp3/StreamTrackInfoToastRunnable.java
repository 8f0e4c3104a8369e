/*
 * Failure path for Audio71653's track-info request: it removes dialog 3 and shows a long toast
 * saying the info could not be fetched, leaving the track-info fields untouched.
 */
package com.zenbetro.mp3;

import android.widget.Toast;

final class StreamTrackInfoToastRunnable implements Runnable {

        final Audio71653 activity;

        StreamTrackInfoToastRunnable(Audio71653 activity) {
            this.activity = activity;
        }
        
        @Override 
        public final void run() {
            
            activity.removeDialog(3);
            
            Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
        }
    }
