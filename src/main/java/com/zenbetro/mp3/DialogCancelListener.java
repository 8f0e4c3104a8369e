/*
 * Cancelling the dialog clears showingTrackInfo on the activity.
 */
package com.zenbetro.mp3;

import android.content.DialogInterface;

final class DialogCancelListener implements DialogInterface.OnCancelListener
{
	final Audio68873 activity;
	
	DialogCancelListener(Audio68873 activity)
	{
		this.activity = activity;
	}
	
	@Override
	public final void onCancel(DialogInterface dialog)
	{
		activity.showingTrackInfo = false;
	}
}
