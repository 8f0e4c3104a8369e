/*
 * Responds only to user changes, with fromUser true, and only while the playback service is bound.
 * The time label is updated from the progress value. A real seek is made only if the activity is
 * playing its playlist, so code-driven progress updates cause no seek.
 */
package com.zenbetro.mp3;

import android.widget.SeekBar;

final class SeekBarListenerB implements SeekBar.OnSeekBarChangeListener {
	final Audio71044 activity;

	SeekBarListenerB(Audio71044 activity) {
		this.activity = activity;
	}

	@Override
	public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
		if (fromUser && this.activity.audioService != null) {
			if (this.activity.isPlayingPlaylist()) {
				this.activity.audioService.seekTo(progress);
			}
			Audio71044.setCurrentTime(this.activity, Audio71044.formatTime(progress));
		}
	}

	@Override
	public final void onStartTrackingTouch(SeekBar seekBar) {}

	@Override
	public final void onStopTrackingTouch(SeekBar seekBar) {}
}
