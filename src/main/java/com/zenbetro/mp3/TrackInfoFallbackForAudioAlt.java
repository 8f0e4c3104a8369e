/*
 * Falls back to a basic track info dialog for the item when extraction fails: the loading dialog
 * is removed, the task and pending item are cleared, and only the title and detail are filled.
 */
package com.zenbetro.mp3;

/** Audio Track Info Extraction. */
final class TrackInfoFallbackForAudioAlt implements Runnable {
  final Audio71350 owner;
  final AudioItem item;

  TrackInfoFallbackForAudioAlt(Audio71350 owner, AudioItem item) {
    this.owner = owner;
    this.item = item;
  }

  @Override
  public final void run() {
    // Track info extraction failed. Show what we know about the track.
    owner.removeDialog(Audio71350.DIALOG_GET_TRACK_INFO);
    owner.infoTask = null;
    owner.pendingItem = null;
      
    owner.infoTitle = item.getTitle();
    owner.infoArtist = "";
    owner.infoAlbum = "";
    owner.infoYear = "";
    owner.infoShoutcast = "";
    owner.infoDescription = item.getDetail();
    // Resets the saved scroll so that the dialog opens at the top.
    owner.scrollYPosition = 0;
    owner.showingTrackInfo = true;
    owner.showDialog(Audio71350.DIALOG_TRACK_INFO);
    Analytics.reportEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
  }
}
