/*
 * On dialog cancel with an info task pending, it cancels the task with interruption, updates and
 * clears the activity's task state and removes dialog id 3. Otherwise it leaves everything
 * unchanged.
 */
package com.zenbetro.mp3;

import android.content.DialogInterface;

final class CancelTaskListenerB implements DialogInterface.OnCancelListener {
	final Audio71044 activity;

	CancelTaskListenerB(Audio71044 activity) {
		this.activity = activity;
	}

	@Override
	public final void onCancel(DialogInterface dialog) {
		if (this.activity.infoTask != null) {
			this.activity.infoTask.cancel(true);
			Audio71044.updateTrackInfoState(activity);
			Audio71044.clearInfoTask(activity);
			this.activity.removeDialog(3);
		}
	}
}
