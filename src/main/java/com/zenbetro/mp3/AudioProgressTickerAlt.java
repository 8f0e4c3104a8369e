/*
 * Copies the playback service's position into the activity's seek bar and time label, then reposts
 * seekUpdater one second later while the service is playing.
 */
package com.zenbetro.mp3;

final class AudioProgressTickerAlt implements Runnable {
    final Audio70977 activity;

    AudioProgressTickerAlt(Audio70977 audio70977) {
        this.activity = audio70977;
    }

    public final void run() {
        if (this.activity.audioService != null) {
            if (this.activity.seekBar != null) {
                // -1 means the service has no position to report
                int position = this.activity.audioService.getCurrentPosition();
                if (position != -1) {
                    this.activity.seekBar.setProgress(position);
                    this.activity.setCurrentTime(TimeFormatter.format(position));
                } else {
                    // A -1 position still goes to the seek bar, while the label shows 0:00 instead
                    // of a formatted time.
                    this.activity.seekBar.setProgress(position);
                    this.activity.setCurrentTime("0:00");
                }
                if (this.activity.audioService.isPlaying()) {
                    this.activity.seekBar.postDelayed(this.activity.seekUpdater, 1000);
                    return;
                }
                return;
            }
        }
    }
}
