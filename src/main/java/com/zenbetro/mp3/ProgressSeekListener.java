package com.zenbetro.mp3;

import android.widget.SeekBar;

/**
 * Seeks only for user drags, and only when this screen's playlist is the one playing. The time
 * label follows the drag either way.
 */
final class ProgressSeekListener implements SeekBar.OnSeekBarChangeListener {
    final Audio70958 activity;

    ProgressSeekListener(Audio70958 audio70958) {
        this.activity = audio70958;
    }

    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        if (fromUser && this.activity.audioService != null) {
            if (this.activity.isPlayingCurrentPlaylist()) {
                this.activity.audioService.seekTo(progress);
            }
            // Updated even when no seek happens, so the label follows the thumb.
            this.activity.setCurrentTime(Audio70958.formatTime(progress));
        }
    }

    public final void onStartTrackingTouch(SeekBar seekBar) {
    }

    public final void onStopTrackingTouch(SeekBar seekBar) {
    }
}
