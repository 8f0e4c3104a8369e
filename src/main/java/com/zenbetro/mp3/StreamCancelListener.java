package com.zenbetro.mp3;

import android.content.DialogInterface;

/**
 * Cancelling the dialog ends track-info mode.
 */
final class StreamCancelListener implements DialogInterface.OnCancelListener {

        final Audio71589 activity;

        StreamCancelListener(Audio71589 activity) {
            this.activity = activity;
        }
        
        @Override
        public final void onCancel(DialogInterface dialog) {
            
            activity.showingTrackInfo = false;
        }
    }
