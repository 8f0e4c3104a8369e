/*
 * Any button click on the attached dialog clears showingTrackInfo on the activity, regardless of
 * the button's index.
 */
package com.zenbetro.mp3;

import android.content.DialogInterface;

final class ClickFlagListenerB implements DialogInterface.OnClickListener {
	final Audio71044 activity;

	ClickFlagListenerB(Audio71044 activity) {
		this.activity = activity;
	}

	@Override
	public final void onClick(DialogInterface dialog, int which) {
		this.activity.showingTrackInfo = false;
	}
}
