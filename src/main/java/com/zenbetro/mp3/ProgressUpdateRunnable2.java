/*
 * Updates the seek bar and the time label from the playback position. Each run reads the position,
 * shows it and, while the service is playing, posts activity.seekUpdater to the seek bar to run
 * 1000 ms later.
 */
package com.zenbetro.mp3;

final class ProgressUpdateRunnable2 implements Runnable {
    final Audio69262 activity;

    ProgressUpdateRunnable2(Audio69262 activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        if (activity.audioService != null) {
            if (activity.seekBar != null) {
                int position = activity.audioService.getCurrentPosition();
                // A position of -1 is shown as 0:00 rather than being formatted.
                if (position == -1) {
                    activity.seekBar.setProgress(position);
                    activity.setCurrentTime("0:00");
                } else {
                    activity.seekBar.setProgress(position);
                    activity.setCurrentTime(TimeFormatter.format(position));
                }
                // Rescheduling happens only while playing, so pausing or stopping ends the loop
                // after one last update.
                if (activity.audioService.isPlaying()) {
                    activity.seekBar.postDelayed(activity.seekUpdater, 1000L);
                }
            } else {
                // Without a seek bar nothing is updated, and the updates stop.
            }
        }
    }
}
