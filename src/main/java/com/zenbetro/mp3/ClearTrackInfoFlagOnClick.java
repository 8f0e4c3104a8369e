/*
 * Resets the owner's showingTrackInfo flag when any button of the dialog is clicked; the which
 * argument is ignored.
 */
package com.zenbetro.mp3;

import android.content.DialogInterface;

/** Clear flag on close of track info dialog */
final class ClearTrackInfoFlagOnClick implements DialogInterface.OnClickListener {
  final LegacyPlaylistActivity owner;

  ClearTrackInfoFlagOnClick(LegacyPlaylistActivity owner) {
    this.owner = owner;
  }

  @Override
  public final void onClick(DialogInterface dialog, int which) {
    owner.showingTrackInfo = false;
  }
}
