/*
 * Turns user drags on the seek bar into seeks on the audio service and updates the time text to
 * match. Touch start and stop do nothing.
 */
package com.zenbetro.mp3;

import android.widget.SeekBar;

final class SeekBarListener2 implements SeekBar.OnSeekBarChangeListener
{
	final Audio68873 activity;
	
	SeekBarListener2(Audio68873 activity)
	{
		this.activity = activity;
	}
	
	@Override
	public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
	{
		// Progress set from code arrives with fromUser false and is ignored. The time text changes
		// even when the playlist is inactive and no seek is made.
		if (fromUser)
		{
			if (activity.audioService != null)
			{
				if (activity.isPlaylistActive())
				{
					activity.audioService.seekTo(progress);
				}
				
				activity.setCurrentTimeText(TimeFormatter.format(progress));
			}
		}
	}
	
	@Override
	public final void onStartTrackingTouch(SeekBar seekBar)
	{
	}
	
	@Override
	public final void onStopTrackingTouch(SeekBar seekBar)
	{
	}
}
