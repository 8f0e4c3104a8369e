/*
 * Updates the seek bar and the time label from the service's current position. It reposts
 * seekBarUpdater every 1000 ms while the service reports that it is playing.
 */
package com.zenbetro.mp3;

final class ProgressUpdater implements Runnable {
    final Audio68415 audio;

    ProgressUpdater(Audio68415 activity) {
        audio = activity;
    }

    @Override
    public void run() {
        if (audio.audioService != null) {
            if (audio.seekBar != null) {
                int position = audio.audioService.getCurrentPosition();

                // A position of -1 still goes to the bar, but the label falls back to "0:00".
                if (position != -1) {
                    audio.seekBar.setProgress(position);
                    // The position is formatted by TimeFormatter.format for the label.
                    audio.setCurrentTime(TimeFormatter.format(position));
                }
                else {
                    audio.seekBar.setProgress(position);
                    audio.setCurrentTime("0:00");
                }

                // The loop stops once playback stops, or while there is no seek bar;
                // refreshPlaybackUi schedules it again.
                if (audio.audioService.isPlaying()) {
                    audio.seekBar.postDelayed(audio.seekBarUpdater, 1000);
                }
            }
        }
    }
}
