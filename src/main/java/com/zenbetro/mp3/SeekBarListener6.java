/*
 * Turns user drags on the Audio71653 seek bar into service seeks and time-label updates; progress
 * changes made by code are ignored.
 */
package com.zenbetro.mp3;

import android.widget.SeekBar;

final class SeekBarListener6 implements SeekBar.OnSeekBarChangeListener 
{
	private final Audio71653 audio;
	
	SeekBarListener6(final Audio71653 audio)
	{
		this.audio = audio;
	}
	
	@Override
    public final void onProgressChanged(final SeekBar seekBar, final int progress, final boolean fromUser) 
    {
    	if (fromUser && audio.audioService != null) 
        {   
    		// The label follows the drag even when this playlist is not the one playing, but only
    		// the playing playlist is sought; progress is passed to seekTo unscaled.
    		if (audio.isPlaylistPlaying()) 
    		{
    			audio.audioService.seekTo(progress);
    		}
    		
    		audio.setCurrentTimeText(TimeFormatter.format(progress));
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
