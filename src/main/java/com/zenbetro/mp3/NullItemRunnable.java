/*
 * Dismisses dialog 3 and shows a long toast saying the track info could not be obtained.
 */
package com.zenbetro.mp3;

import android.widget.Toast;

final class NullItemRunnable implements Runnable
{
	final Audio71203 audio;
	
	NullItemRunnable(Audio71203 audio)
	{
		this.audio = audio;
	}
	
	public final void run()
	{
		audio.removeDialog(3);
		
		// Display an error
		
		Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
	
}
