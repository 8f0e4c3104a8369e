/*
 * Cancelling the get-track-info dialog stops the running info task with interruption and forgets
 * both the pending item and the task.
 */
package com.zenbetro.mp3;

import android.content.DialogInterface;

/** Cancel track info on user cancel */
final class CancelTrackInfoOnCancelAlt implements DialogInterface.OnCancelListener {
  final Audio71350 owner;

  CancelTrackInfoOnCancelAlt(Audio71350 owner) {
    this.owner = owner;
  }

  @Override
  public final void onCancel(DialogInterface dialog) {
    if (owner.infoTask != null) {
      owner.infoTask.cancel(true);
      owner.pendingItem = null;
      owner.infoTask = null;
      // Removing the dialog rather than dismissing it makes the next showDialog build it anew.
      owner.removeDialog(Audio71350.DIALOG_GET_TRACK_INFO);
    }
  }
}
