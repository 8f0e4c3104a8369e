/*
 * Scrolls the view to Audio71628.trackInfoScrollY with x fixed at 0; the track-info callbacks
 * reset that value to 0 before showing new info.
 */
package com.zenbetro.mp3;

import android.widget.ScrollView;

final class ScrollViewScrollTask implements Runnable 
{
	private final Audio71628 audio;
	private final ScrollView view;
    
	ScrollViewScrollTask(final Audio71628 audio, final ScrollView view) 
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
