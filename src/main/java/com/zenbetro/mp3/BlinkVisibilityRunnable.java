/*
 * Each run swaps the current-time view between visible and invisible using blinkVisible, so
 * repeated posting makes it blink. A missing view leaves the flag unchanged.
 */
package com.zenbetro.mp3;

import android.view.View;

final class BlinkVisibilityRunnable implements Runnable
{
	final Audio68873 activity;
	
	BlinkVisibilityRunnable(Audio68873 activity)
	{
		this.activity = activity;
	}
	
	@Override
	public final void run()
	{
		if (activity.currentTimeView != null)
		{
			if (activity.blinkVisible)
			{
				activity.currentTimeView.setVisibility(View.VISIBLE);
			}
			else
			{
				activity.currentTimeView.setVisibility(View.INVISIBLE);
			}
			
			activity.blinkVisible = !activity.blinkVisible;
		}
	}
}
