/*
 * Removes the progress dialog and shows a long toast saying that track info could not be fetched.
 * No loader or pending state is cleared here.
 */
package com.zenbetro.mp3;

import android.widget.Toast;

final class TrackInfoToastRunnable implements Runnable
{
	final Audio68873 activity;
	
	TrackInfoToastRunnable(Audio68873 activity)
	{
		this.activity = activity;
	}
	
	@Override
	public final void run()
	{
		// dialog 3: retrieving track info
		activity.removeDialog(Audio68873.PROGRESS_DIALOG);
		Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
