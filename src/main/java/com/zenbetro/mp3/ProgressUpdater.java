package com.zenbetro.mp3;

/**
 * Moves the seek bar and time label to the player position and posts itself again every second
 * while playing.
 */
final class ProgressUpdater implements Runnable {
    final Audio68415 audio;

    ProgressUpdater(Audio68415 activity) {
        audio = activity;
    }

    @Override
    public void run() {
        if (audio.audioService != null) {
            if (audio.seekBar != null) {
                int position = audio.audioService.getPosition();

                // A position of -1 is still passed to the seek bar, but the label shows "0:00"
                // instead of a formatted time.
                if (position != -1) {
                    audio.seekBar.setProgress(position);
                    audio.setCurrentTime(Audio68415.formatTime(position));
                }
                else {
                    audio.seekBar.setProgress(position);
                    audio.setCurrentTime("0:00");
                }

                // The loop stops once playback stops; something else must schedule it again.
                if (audio.audioService.isPlaying()) {
                    audio.seekBar.postDelayed(audio.seekBarUpdater, 1000);
                }
            }
            else {
                // With no seek bar yet, the activity is asked to schedule the updater again.
                audio.scheduleProgressUpdater();
            }
        }
    }
}
