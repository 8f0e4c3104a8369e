/*
 * Removes the get-track-info dialog and shows a long toast saying track info could not be
 * retrieved.
 */
package com.zenbetro.mp3;

import android.widget.Toast;

/** Extraction failed. */
final class TrackInfoFailureToastRunnable implements Runnable {
  final Audio71350 owner;

  TrackInfoFailureToastRunnable(Audio71350 owner) {
    this.owner = owner;
  }

  @Override
  public final void run() {
    owner.removeDialog(Audio71350.DIALOG_GET_TRACK_INFO);
    Toast
      .makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG)
      .show();
  }
}
