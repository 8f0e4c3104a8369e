/*
 * Clears the activity's showingTrackInfo flag on a click of any dialog button, ignoring which
 * button was pressed.
 */
package com.zenbetro.mp3;

import android.content.DialogInterface;

final class ClickFlagListener implements DialogInterface.OnClickListener {
	final Audio70977 activity;

	ClickFlagListener(Audio70977 activity) {
		this.activity = activity;
	}

	@Override
	public final void onClick(DialogInterface dialog, int which) {
		this.activity.showingTrackInfo = false;
	}
}
