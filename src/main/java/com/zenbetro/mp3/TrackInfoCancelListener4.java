/*
 * Clears Audio71653's showingTrackInfo flag when the dialog this listener is attached to is
 * cancelled; no task or item is touched.
 */
package com.zenbetro.mp3;

import android.content.DialogInterface;

final class TrackInfoCancelListener4 implements DialogInterface.OnCancelListener {

        final Audio71653 activity;

        TrackInfoCancelListener4(Audio71653 activity) {
            this.activity = activity;
        }
        
        @Override
        public final void onCancel(DialogInterface dialog) {
            
            activity.showingTrackInfo = false;
        }
    }
