/*
 * Seeks playback when the user drags the seek bar and ignores progress changes made by code. A
 * seek is sent only if canSeek allows it, but the time label follows the drag either way. Nothing
 * happens without a service.
 */
package com.zenbetro.mp3;

import android.widget.SeekBar;

final class SeekBarProgressListener2 implements SeekBar.OnSeekBarChangeListener {
    final Audio71656 activity;

    SeekBarProgressListener2(Audio71656 activity) {
        this.activity = activity;
    }

    @Override
    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        if (fromUser && this.activity.service != null) {
            if (this.activity.canSeek()) {
                this.activity.service.seekTo(progress);
            }
            Audio71656.setTimeLabel(this.activity, Audio71656.formatTime(progress));
        }
    }

    @Override
    public final void onStartTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public final void onStopTrackingTouch(SeekBar seekBar) {
    }
}
