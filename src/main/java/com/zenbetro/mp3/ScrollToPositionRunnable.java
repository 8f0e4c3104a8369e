/*
 * Scrolls the given view to x 0 and the activity's trackInfoScrollY, read at run time rather than
 * at construction.
 */
package com.zenbetro.mp3;

import android.widget.ScrollView;

final class ScrollToPositionRunnable implements Runnable
{
	final Audio68873 audio;
	final ScrollView view;
	
	ScrollToPositionRunnable(Audio68873 audio, ScrollView view)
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
