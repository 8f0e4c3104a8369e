package com.zenbetro.mp3;

import android.widget.ScrollView;

final class ScrollRunnable implements Runnable
{
	final Audio71203 audio;
	final ScrollView scrollView;
	
	ScrollRunnable(Audio71203 audio, ScrollView scrollView)
	{
		this.audio = audio;
		this.scrollView = scrollView;
	}
	
	/**
	 * Posted so that it runs after layout, when the scroll position can take effect.
	 */
	public final void run()
	{
		// Scroll to the remembered position in the track information
		
		scrollView.scrollTo(0, audio.trackInfoScrollY);
	}
	
}
