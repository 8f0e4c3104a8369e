/*
 * Scrolls to the saved Audio71653.trackInfoScrollY rather than to the bottom;
 * TrackInfoLoadCallback resets that value to 0, so new info opens at the top.
 */
package com.zenbetro.mp3;

import android.widget.ScrollView;

final class ScrollToBottomRunnable implements Runnable 
{
	private final Audio71653 audio;
	private final ScrollView view;
    
	ScrollToBottomRunnable(final Audio71653 audio, final ScrollView view) 
	{
		this.audio = audio;
		this.view = view;
	}
    
	@Override
    public final void run()
    {
    	view.scrollTo(0, audio.trackInfoScrollY);
    }        
}
