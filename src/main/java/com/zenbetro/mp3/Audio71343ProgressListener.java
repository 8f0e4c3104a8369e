package com.zenbetro.mp3;

import android.view.View;

/* Toggles the visibility of the current time display so that it blinks */

final class Audio71343ProgressListener implements Runnable
{
	final Audio71343 audio;
	
	Audio71343ProgressListener(Audio71343 audio)
	{
		this.audio = audio;
	}
	
	/**
	 * Each run flips the label between visible and invisible, so repeated posts make it blink.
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
