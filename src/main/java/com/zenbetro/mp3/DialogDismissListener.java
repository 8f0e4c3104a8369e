package com.zenbetro.mp3;

import android.content.DialogInterface;

/**
 * Any button press on the info dialog clears the showing flag.
 */
final class DialogDismissListener implements DialogInterface.OnClickListener {
    final Audio70958 activity;

    DialogDismissListener(Audio70958 audio70958) {
        this.activity = audio70958;
    }

    public final void onClick(DialogInterface dialog, int which) {
        this.activity.showingTrackInfo = false;
    }
}
