package com.zenbetro.mp3;

/**
 * Shows the playback position once a second while the player is playing.
 */
final class ProgressUpdateRunnable3 implements Runnable {
	final Audio71044 activity;

	ProgressUpdateRunnable3(Audio71044 activity) {
		this.activity = activity;
	}

	@Override
	public final void run()
	{
		if (this.activity.audioService != null) {
			// update only when the seek bar exists
			if (this.activity.seekBar != null) {
				int seconds = this.activity.audioService.getPosition();
				// -1 means the position is unknown; the label then reads "0:00".
				if (seconds != -1) {
					this.activity.seekBar.setProgress(seconds);
					Audio71044.setCurrentTime(this.activity, Audio71044.formatTime(seconds));
				} else {
					// position is not known
					this.activity.seekBar.setProgress(seconds);
					Audio71044.setCurrentTime(this.activity, "0:00");
				}
				// reschedule only if audio service is playing
				if (this.activity.audioService.isPlaying()) {
					this.activity.seekBar.postDelayed(this.activity.seekUpdater, 1000);
				}
			} else {
				Audio71044.refreshPlaybackState();
			}
		}
	}
}
