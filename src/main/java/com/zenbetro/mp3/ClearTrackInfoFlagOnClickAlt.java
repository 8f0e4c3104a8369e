package com.zenbetro.mp3;

import android.content.DialogInterface;

/** Clear flag on close of track info dialog */
final class ClearTrackInfoFlagOnClickAlt implements DialogInterface.OnClickListener {
  final PlaylistActivity owner;

  ClearTrackInfoFlagOnClickAlt(PlaylistActivity owner) {
    this.owner = owner;
  }

  @Override
  public final void onClick(DialogInterface dialog, int which) {
    // Any button press closes the info dialog, so the flag is cleared whichever button was used.
    owner.showingTrackInfo = false;
  }
}
