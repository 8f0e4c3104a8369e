/*
 * Seeks playback when the user drags the bar. The service is told to seek only if the activity is
 * playing its own playlist, but the time label follows the drag in every case.
 */
package com.zenbetro.mp3;

import android.widget.SeekBar;

final class SeekBarListener implements SeekBar.OnSeekBarChangeListener {
    final Audio68415 audio;

    SeekBarListener(Audio68415 activity) {
        audio = activity;
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // The fromUser check keeps ProgressUpdater's own setProgress calls from being sent back to
        // the service as seeks.
        if (fromUser && audio.audioService != null) {
            if (audio.isPlayingPlaylist()) {
                audio.audioService.seekTo(progress);
            }
            audio.setCurrentTime(TimeFormatter.format(progress));
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
    }
}
