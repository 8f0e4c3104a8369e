/*
 * Clears Audio71481's showingTrackInfo flag when the dialog it is attached to is cancelled, the
 * same effect DismissLoadingListener has on a button click.
 */
package com.zenbetro.mp3;

import android.content.DialogInterface;

final class CancelLoadingListener implements DialogInterface.OnCancelListener {

        final Audio71481 activity;

        CancelLoadingListener(Audio71481 activity) {
            this.activity = activity;
        }
        
        @Override
        public final void onCancel(DialogInterface dialog) {
            
            activity.showingTrackInfo = false;
        }
    }
