/*
 * Copies the audio service's position into the seek bar and time label, then reposts
 * owner.seekRunnable after 1000 ms while the service is playing.
 */
package com.zenbetro.mp3;

/** Playback progress synchronization. */
final class ProgressUpdateRunnable4 implements Runnable {
  final Audio71350 owner;

  ProgressUpdateRunnable4(Audio71350 owner) {
    this.owner = owner;
  }

  @Override
  public final void run() {
    if (owner.audioService != null) {
      if (owner.seekBar != null) {
        int pos = owner.audioService.getCurrentPosition();
        // A position of -1 shows 0:00 instead of a formatted time.
        if (pos != -1) {
          owner.seekBar.setProgress(pos);
          owner.setCurrentTimeText(TimeFormatter.format(pos));
        } else {
          owner.seekBar.setProgress(pos);
          owner.setCurrentTimeText("0:00");
        }

        // Once playback stops, this method schedules no further update.
        if (owner.audioService.isPlaying()) {
          owner.seekBar.postDelayed(owner.seekRunnable, 1000);
        }
      } else {
        // Without a seek bar the updates stop here.
      }
    }
  }
}
