/*
 * When the attached dialog is cancelled, it clears the activity's showingTrackInfo flag, so the
 * track info no longer counts as shown.
 */
package com.zenbetro.mp3;

import android.content.DialogInterface;

final class CancelFlagListener implements DialogInterface.OnCancelListener {
	final Audio70977 activity;

	CancelFlagListener(Audio70977 activity) {
		this.activity = activity;
	}

	@Override
	public final void onCancel(DialogInterface dialog) {
		this.activity.showingTrackInfo = false;
	}
}
