/*
 * Toggles the visibility of Audio71628.currentTimeView once per run; it does not repost itself, so
 * each blink must be scheduled by the caller.
 */
package com.zenbetro.mp3;

import android.view.View;

final class BlinkRunnable5 implements Runnable 
{
	private final Audio71628 audio;
	
	BlinkRunnable5(final Audio71628 audio)
	{
		this.audio = audio;
	}
	
	@Override
    public final void run()
    {
    	if (audio.currentTimeView != null) 
    	{	    		
	    	// Applies the flag first and then flips it: true shows the view now, and the next run
	    	// hides it.
	    	if (audio.blinkVisible) 
	    	{
	   	    	audio.currentTimeView.setVisibility(View.VISIBLE);
	   	    }
	   	    else 
	   	    {
	   	    	audio.currentTimeView.setVisibility(View.INVISIBLE);
	   	    }
	    	
	    	audio.blinkVisible = !audio.blinkVisible;
    	}
    }	
}
