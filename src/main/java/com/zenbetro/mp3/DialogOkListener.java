/*
 * A button press on the dialog clears showingTrackInfo, the same effect that DialogCancelListener
 * has on cancel.
 */
package com.zenbetro.mp3;

import android.content.DialogInterface;

final class DialogOkListener implements DialogInterface.OnClickListener
{
	final Audio68873 activity;
	
	DialogOkListener(Audio68873 activity)
	{
		this.activity = activity;
	}
	
	@Override
	public final void onClick(DialogInterface dialog, int which)
	{
		activity.showingTrackInfo = false;
	}
}
