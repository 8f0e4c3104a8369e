/*
 * Turns user drags on the Audio71628 seek bar into service seeks and time-label updates; progress
 * set by code is ignored.
 */
package com.zenbetro.mp3;

import android.widget.SeekBar;

final class PlayerSeekListener implements SeekBar.OnSeekBarChangeListener 
{
	private final Audio71628 audio;
	
	PlayerSeekListener(final Audio71628 audio)
	{
		this.audio = audio;
	}
	
	@Override
    public final void onProgressChanged(final SeekBar seekBar, final int progress, final boolean fromUser) 
    {
    	if (fromUser && audio.audioService != null) 
        {   
    		// The label follows the drag even when another playlist is playing, but a seek happens
    		// only for the playing one. Progress goes to seekTo unscaled, in the units
    		// ProgressUpdateRunnable5 reads from getCurrentPosition.
    		if (audio.isPlayingPlaylist())
    		{
    			audio.audioService.seekTo(progress);
    		}
    		
    		audio.setCurrentTime(TimeFormatter.format(progress));
        }
    }

    @Override
    public final void onStartTrackingTouch(final SeekBar seekBar) 
    {
        // nothing to do at the moment
    }

    @Override
    public final void onStopTrackingTouch(final SeekBar seekBar) 
    {
    	// nothing to do at the moment
    }    
}
