/*
 * Moves the seek bar and current-time text to the service's playback position. While playing, it
 * posts activity.seekUpdateRunnable again one second later.
 */
package com.zenbetro.mp3;

final class ProgressUpdateRunnable implements Runnable
{
	final Audio68873 activity;
	
	ProgressUpdateRunnable(Audio68873 activity)
	{
		this.activity = activity;
	}
	
	@Override
	public final void run()
	{
		if (activity.audioService != null)
		{
			if (activity.seekBar != null)
			{
				final int currentPosition = activity.audioService.getCurrentPosition();
				
				// A position of -1 is still passed to the seek bar, but the text shows 0:00
				// instead of a formatted time.
				if (currentPosition != -1)
				{
					activity.seekBar.setProgress(currentPosition);
					activity.setCurrentTimeText(TimeFormatter.format(currentPosition));
				}
				else
				{
					activity.seekBar.setProgress(currentPosition);
					activity.setCurrentTimeText("0:00");
				}
				
				// A player that is not playing gets no repost, which ends the repeating updates.
				if (activity.audioService.isPlaying())
				{
					activity.seekBar.postDelayed(activity.seekUpdateRunnable, 1000);
				}
			}
			else
			{
				// No seek bar to move: nothing is drawn and nothing is rescheduled.
			}
		}
	}
}
