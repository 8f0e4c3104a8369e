/*
 * Lets the user seek in Audio69060 with the seek bar. It acts only on user-made changes, and only
 * once the playback service is bound.
 */
package com.zenbetro.mp3;

import android.widget.SeekBar;

final class SeekBarProgressListener implements SeekBar.OnSeekBarChangeListener {
    final Audio69060 audio;

    SeekBarProgressListener(Audio69060 audio) {
        this.audio = audio;
    }

    @Override
    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        if (fromUser && audio.audioService != null) {
            // The seek runs only when this playlist is the one playing, but the time label always
            // follows the thumb.
            if (audio.isPlayingThisPlaylist()) {
                audio.audioService.seekTo(progress);
            }
            Audio69060.setCurrentTime(audio, Audio69060.formatTime(progress));
        }
    }

    @Override
    public final void onStartTrackingTouch(SeekBar seekBar) { }

    @Override
    public final void onStopTrackingTouch(SeekBar seekBar) { }
}
