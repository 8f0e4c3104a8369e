package com.zenbetro.mp3;

import android.content.DialogInterface;

/** Clear flag on close of track info dialog */
final class ClearTrackInfoFlagOnClickAlt implements DialogInterface.OnClickListener {
  final Audio71350 owner;

  ClearTrackInfoFlagOnClickAlt(Audio71350 owner) {
    this.owner = owner;
  }

  @Override
  public final void onClick(DialogInterface dialog, int which) {
    // Any button press closes the info dialog, so the flag is cleared whichever button was used.
    owner.showingTrackInfo = false;
  }
}
