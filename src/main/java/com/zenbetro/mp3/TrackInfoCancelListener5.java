/*
 * On cancel, cancels the activity's infoTask with interruption allowed, refreshes and clears the
 * track-info views, and removes dialog 3. If infoTask is null, nothing at all is done.
 */
package com.zenbetro.mp3;

import android.content.DialogInterface;

final class TrackInfoCancelListener5 implements DialogInterface.OnCancelListener {
    final Audio71656 activity;

    TrackInfoCancelListener5(Audio71656 activity) {
        this.activity = activity;
    }

    @Override
    public final void onCancel(DialogInterface dialogInterface) {
        if (this.activity.infoTask != null) {
            this.activity.infoTask.cancel(true);
            Audio71656.updateTrackInfoViews(this.activity);
            Audio71656.clearTrackInfo(this.activity);
            this.activity.removeDialog(3);
        }
    }
}
