package com.zenbetro.mp3;

/* Updates the song progress to current location and displays it, ensuring that the progress bar is updated regularly
   until the end of the song or until we stop playing */

final class ProgressRunnable implements Runnable
{
	final Audio71203 audio;
	
	ProgressRunnable(Audio71203 audio)
	{
		this.audio = audio;
	}
	
	/**
	 * Reschedules itself every 1000 ms only while playing, so polling stops on pause or stop.
	 */
	public final void run()
	{
		if (audio.audioService != null)
		{
			if (audio.seekBar != null)
			{
				final int position = audio.audioService.getCurrentPosition();
				
				// Update the current song time
				
				if (position != -1)
				{
					audio.seekBar.setProgress(position);
					audio.setCurrentTimeText(TimeFormatter.format(position));
				}
				else
				{
					audio.seekBar.setProgress(position);
					audio.setCurrentTimeText("0:00");
				}
				
				// If we're playing, then update the progress again in a second
				
				if (audio.audioService.isPlaying())
					audio.seekBar.postDelayed(audio.progressUpdater, 1000);
			}
			else
			{
				// Without a seek bar the runnable is not posted again, so the updates stop.
			}
		}
	}
	
}
