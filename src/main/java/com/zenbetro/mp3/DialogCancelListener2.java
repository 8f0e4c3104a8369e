package com.zenbetro.mp3;

import android.content.DialogInterface;

/**
 * Cancelling the info dialog clears the flag that marks it as showing.
 */
final class DialogCancelListener2 implements DialogInterface.OnCancelListener {
    final Audio70958 activity;

    DialogCancelListener2(Audio70958 audio70958) {
        this.activity = audio70958;
    }

    public final void onCancel(DialogInterface dialog) {
        this.activity.showingTrackInfo = false;
    }
}
