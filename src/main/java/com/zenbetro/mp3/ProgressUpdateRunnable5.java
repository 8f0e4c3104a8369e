/*
 * Copies the service position into the Audio71628 seek bar and time label. It reposts
 * audio.seekUpdater one second later only while the service is playing, so the loop ends on its
 * own once playback pauses or stops.
 */
package com.zenbetro.mp3;

final class ProgressUpdateRunnable5 implements Runnable 
{
	private final Audio71628 audio;
	
	ProgressUpdateRunnable5(final Audio71628 audio)
	{
		this.audio = audio;
	}
	
	@Override	
    public final void run()
    {
        if (audio.audioService != null) 
        {
    		if (audio.seekBar != null) 
    		{
    			final int currentPosition = audio.audioService.getCurrentPosition();
    			
    			if (currentPosition != -1) 
		    	{
    				audio.seekBar.setProgress(currentPosition);	    				
    				audio.setCurrentTime(TimeFormatter.format(currentPosition));
		    	}
		    	else 
		    	{
		    		// A position of -1 is passed on unchanged; ProgressBar clamps it to 0, and the
		    		// label is set to 0:00.
		    		audio.seekBar.setProgress(currentPosition);			    			
		    		audio.setCurrentTime("0:00");
		    	}
    			
				if (audio.audioService.isPlaying()) 
				{
					audio.seekBar.postDelayed(audio.seekUpdater, 1000L);		
				}
    		}	    		
    		else 
    		{
    		}
        }
    }
}
