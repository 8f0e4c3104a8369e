/*
 * Handles user drags of the seek bar while a playback service is bound. The time label follows the
 * thumb each time. Playback seeks only when the activity is playing its playlist. Progress set
 * from code, where fromUser is false, is ignored, so programmatic updates never trigger a seek.
 */
package com.zenbetro.mp3;

import android.widget.SeekBar;

final class SeekBarListener4 implements SeekBar.OnSeekBarChangeListener {
	final Audio70977 activity;

	SeekBarListener4(Audio70977 activity) {
		this.activity = activity;
	}

	@Override
	public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
		if (fromUser && this.activity.audioService != null) {
			if (this.activity.isPlayingPlaylist()) {
				this.activity.audioService.seekTo(progress);
			}
			this.activity.setCurrentTime(TimeFormatter.format(progress));
		}
	}

	@Override
	public final void onStartTrackingTouch(SeekBar seekBar) {}

	@Override
	public final void onStopTrackingTouch(SeekBar seekBar) {}
}
