/*
 * Turns user drags of the seek bar into seeks on the audio service, but only while the service
 * plays the owner's playlist.
 */
package com.zenbetro.mp3;

import android.widget.SeekBar;

/** Playback progress sync */
final class ProgressSeekListenerAlt implements SeekBar.OnSeekBarChangeListener {
  final Audio71350 owner;

  ProgressSeekListenerAlt(Audio71350 owner) {
    this.owner = owner;
  }

  @Override
  public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromTouch) {
    if (fromTouch && owner.audioService != null) {
      if (owner.isServicePlayingPlaylist()) {
        owner.audioService.seekTo(progress);
      }
      // Runs for every touch change, whether or not a seek happened; changes made by code are
      // ignored.
      owner.setCurrentTimeText(TimeFormatter.format(progress));
    }
  } 

  @Override
  public final void onStartTrackingTouch(SeekBar seekBar) { }
  @Override
  public final void onStopTrackingTouch(SeekBar seekBar) { }
}
