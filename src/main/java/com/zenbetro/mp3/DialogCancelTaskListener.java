/*
 * On dialog cancel, it stops a running track-info loader with interruption, forgets the pending
 * item and the loader, and removes the progress dialog. With no loader it does nothing.
 */
package com.zenbetro.mp3;

import android.content.DialogInterface;

final class DialogCancelTaskListener implements DialogInterface.OnCancelListener
{
	final Audio68873 activity;
	
	DialogCancelTaskListener(Audio68873 activity)
	{
		this.activity = activity;
	}
	
	@Override
	public final void onCancel(DialogInterface dialog)
	{
		if (activity.trackInfoLoader != null)
		{
			activity.trackInfoLoader.cancel(true);
			activity.pendingTrackInfoItem = null;
			activity.trackInfoLoader = null;
			// dialog 3: retrieving track info
			activity.removeDialog(Audio68873.PROGRESS_DIALOG);
		}
	}
}
