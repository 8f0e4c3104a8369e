/*
 * When the dialog is cancelled while an info task exists, it cancels that task with interruption,
 * drops the task and item references and removes dialog id 3. With no task it does nothing.
 */
package com.zenbetro.mp3;

import android.content.DialogInterface;

final class CancelTaskListener implements DialogInterface.OnCancelListener {
	final Audio70977 activity;

	CancelTaskListener(Audio70977 activity) {
		this.activity = activity;
	}

	@Override
	public final void onCancel(DialogInterface dialog) {
		if (this.activity.infoTask != null) {
			this.activity.infoTask.cancel(true);
			this.activity.trackInfoItem = null;
			this.activity.infoTask = null;
			this.activity.removeDialog(3);
		}
	}
}
