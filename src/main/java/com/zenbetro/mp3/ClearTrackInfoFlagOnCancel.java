/*
 * Clears the owner's showingTrackInfo flag when the dialog it listens to is cancelled, for example
 * by the back key.
 */
package com.zenbetro.mp3;

import android.content.DialogInterface;

/** Clear track Info flag */
final class ClearTrackInfoFlagOnCancel implements DialogInterface.OnCancelListener {
  final LegacyPlaylistActivity owner;

  ClearTrackInfoFlagOnCancel(LegacyPlaylistActivity owner) {
    this.owner = owner;
  }

  @Override
  public final void onCancel(DialogInterface dialog) {
    owner.showingTrackInfo = false;
  }
}
