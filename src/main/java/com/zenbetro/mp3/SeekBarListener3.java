/*
 * Reacts only to changes the user makes while a playback service is bound. The label always shows
 * the dragged time, but the service seeks only when the activity is playing its playlist. Touch
 * start and stop are ignored.
 */
package com.zenbetro.mp3;

import android.widget.SeekBar;

final class SeekBarListener3 implements SeekBar.OnSeekBarChangeListener {
    final Audio68894 activity;

    SeekBarListener3(Audio68894 audio68894) {
        this.activity = audio68894;
    }

    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        if (fromUser && this.activity.audioService != null) {
            if (this.activity.isPlayingPlaylist()) {
                this.activity.audioService.seekTo(progress);
            }
            this.activity.setCurrentTime(TimeFormatter.format(progress));
        }
    }

    public final void onStartTrackingTouch(SeekBar seekBar) {
    }

    public final void onStopTrackingTouch(SeekBar seekBar) {
    }
}
