/*
 * Resets showingTrackInfo on the owning player when its dialog is cancelled, so the flag no longer
 * reports an open dialog.
 */
package com.zenbetro.mp3;

import android.content.DialogInterface;

/** Clear track Info flag */
final class ClearTrackInfoFlagOnCancelAlt implements DialogInterface.OnCancelListener {
  final Audio71350 owner;

  ClearTrackInfoFlagOnCancelAlt(Audio71350 owner) {
    this.owner = owner;
  }

  @Override
  public final void onCancel(DialogInterface dialog) {
    owner.showingTrackInfo = false;
  }
}
