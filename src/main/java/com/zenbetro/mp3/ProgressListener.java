package com.zenbetro.mp3;

import android.view.View;

/* Toggles the visibility of the current time display so that it blinks */

final class ProgressListener implements Runnable
{
	final Audio71203 audio;
	
	ProgressListener(Audio71203 audio)
	{
		this.audio = audio;
	}
	
	/**
	 * Each run shows or hides the time label, then flips the flag, so repeated posts make it
	 * blink.
	 */
	public final void run()
	{
		if (audio.timeCurrent != null)
		{
			if (audio.blinkVisible)
				audio.timeCurrent.setVisibility(View.VISIBLE);
			else
				audio.timeCurrent.setVisibility(View.INVISIBLE);
			
			audio.blinkVisible = audio.blinkVisible ? false : true;
		}
	}
	
}
