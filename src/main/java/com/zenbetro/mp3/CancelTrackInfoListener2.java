/*
 * When its dialog is cancelled, stops Audio71481's running track-info loader, then clears the
 * pending item and the loader reference and removes dialog 3.
 */
package com.zenbetro.mp3;

import android.content.DialogInterface;

final class CancelTrackInfoListener2 implements DialogInterface.OnCancelListener {

        final Audio71481 activity;

        CancelTrackInfoListener2(Audio71481 activity) {
            this.activity = activity;
        }
        
        @Override
        public final void onCancel(DialogInterface dialog) {

            // With no loader set, nothing happens, and dialog 3 is not removed by this listener.
            if (activity.trackInfoLoader != null) {
                
                activity.trackInfoLoader.cancel(true);
                Audio71481.clearPendingTrackInfoItem(activity);
                // The loader reference is dropped only after cancel has been called on it.
                Audio71481.clearTrackInfoLoader(activity);
                activity.removeDialog(3);
            }
        }
    }
