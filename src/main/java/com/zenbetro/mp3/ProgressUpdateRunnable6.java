/*
 * Refreshes the activity's progress bar and time label from the service position. While the
 * service is playing, it re-posts the activity's progressRunnable with a 1000 ms delay, so the
 * updates stop once playback is no longer playing. With no progress bar it refreshes the player
 * state instead.
 */
package com.zenbetro.mp3;

final class ProgressUpdateRunnable6 implements Runnable {
    final Audio71682 activity;

    ProgressUpdateRunnable6(Audio71682 activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        if (this.activity.service != null) {
            if (this.activity.progressBar != null) {
                int position = this.activity.service.getPosition();
                // A position of -1 is still written to the bar, but the label shows 0:00 instead
                // of a formatted time.
                if (position != -1) {
                    this.activity.progressBar.setProgress(position);
                    Audio71682.setTimeLabel(this.activity, Audio71682.formatTime(position));
                } else {
                    this.activity.progressBar.setProgress(position);
                    Audio71682.setTimeLabel(this.activity, "0:00");
                }
                if (this.activity.service.isPlaying()) {
                    this.activity.progressBar.postDelayed(this.activity.progressRunnable, 1000);
                }
            } else {
                Audio71682.refreshPlayerState();
            }
        }
    }
}
