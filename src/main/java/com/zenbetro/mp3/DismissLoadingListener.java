/*
 * Clears Audio71481's showingTrackInfo flag when any button of the dialog it is set on is clicked;
 * the which argument is not checked.
 */
package com.zenbetro.mp3;

import android.content.DialogInterface;

final class DismissLoadingListener implements DialogInterface.OnClickListener {

        final Audio71481 activity;

        DismissLoadingListener(Audio71481 activity) {
            this.activity = activity;
        }
        
        @Override
        public final void onClick(DialogInterface dialog, int which) {
            
            activity.showingTrackInfo = false;
        }
    }
