/*
 * Seeks the Audio71682 service when the user drags the bar, ignoring programmatic changes. The
 * seek is gated by canSeek, while the time label always tracks the dragged position; with no
 * service nothing happens.
 */
package com.zenbetro.mp3;

import android.widget.SeekBar;

final class SeekBarProgressListenerAlt implements SeekBar.OnSeekBarChangeListener {
    final Audio71682 activity;

    SeekBarProgressListenerAlt(Audio71682 activity) {
        this.activity = activity;
    }

    @Override
    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        if (fromUser && this.activity.service != null) {
            if (this.activity.canSeek()) {
                this.activity.service.seekTo(progress);
            }
            Audio71682.setTimeLabel(this.activity, Audio71682.formatTime(progress));
        }
    }

    @Override
    public final void onStartTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public final void onStopTrackingTouch(SeekBar seekBar) {
    }
}
