/*
 * On cancel, cancels the Audio71682 activity's infoTask with interruption allowed, refreshes and
 * clears the track-info views, and removes dialog 3. If infoTask is null, nothing is done.
 */
package com.zenbetro.mp3;

import android.content.DialogInterface;

final class TrackInfoCancelListenerAlt implements DialogInterface.OnCancelListener {
    final Audio71682 activity;

    TrackInfoCancelListenerAlt(Audio71682 activity) {
        this.activity = activity;
    }

    @Override
    public final void onCancel(DialogInterface dialogInterface) {
        if (this.activity.infoTask != null) {
            this.activity.infoTask.cancel(true);
            Audio71682.updateTrackInfoViews(this.activity);
            Audio71682.clearTrackInfo(this.activity);
            this.activity.removeDialog(3);
        }
    }
}
