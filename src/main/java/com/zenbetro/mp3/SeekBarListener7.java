/*
 * Handles only user drags: while a playlist plays it seeks the service, and it updates the time
 * text either way.
 */
package com.zenbetro.mp3;

import android.widget.SeekBar;

final class SeekBarListener7 implements SeekBar.OnSeekBarChangeListener
{
	final Audio71203 audio;
	
	SeekBarListener7(Audio71203 audio)
	{
		this.audio = audio;
	}
	
	public final void onProgressChanged(SeekBar bar, int progress, boolean fromUser)
	{
		if (fromUser && audio.audioService != null)
		{
			if (audio.isPlayingPlaylist())
				audio.audioService.seekTo(progress);
			
			audio.setCurrentTimeText(TimeFormatter.format(progress));
		}
	}
	
	/**
	 * No work is needed here because each progress change already seeks.
	 */
	public final void onStartTrackingTouch(SeekBar bar)
	{
	}
	
	public final void onStopTrackingTouch(SeekBar bar)
	{
	}
	
}
