/*
 * Lets the user seek with the seek bar. It acts only on changes made by the user, and only once
 * the playback service is bound.
 */
package com.zenbetro.mp3;

import android.widget.SeekBar;

final class ActivitySeekBarListener implements SeekBar.OnSeekBarChangeListener {
    final Audio69262 activity;

    ActivitySeekBarListener(Audio69262 activity) {
        this.activity = activity;
    }

    @Override
    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        if (fromUser && activity.audioService != null) {
            // The seek is skipped when another playlist is playing, but the time label still
            // follows the thumb, so dragging shows a position without moving playback.
            if (activity.isPlayingThisPlaylist()) {
                activity.audioService.seekTo(progress);
            }
            activity.setCurrentTime(TimeFormatter.format(progress));
        }
    }

    @Override
    public final void onStartTrackingTouch(SeekBar seekBar) { }

    @Override
    public final void onStopTrackingTouch(SeekBar seekBar) { }
}
