/*
 * Clears showingTrackInfo on the activity whenever the dialog it is attached to is cancelled,
 * marking track info as no longer shown.
 */
package com.zenbetro.mp3;

import android.content.DialogInterface;

final class CancelFlagListenerB implements DialogInterface.OnCancelListener {
	final Audio71044 activity;

	CancelFlagListenerB(Audio71044 activity) {
		this.activity = activity;
	}

	@Override
	public final void onCancel(DialogInterface dialog) {
		this.activity.showingTrackInfo = false;
	}
}
