/*
 * Receives the media metadata extracted for an item and opens the track info dialog with it, after
 * removing the loading dialog and clearing the task.
 */
package com.zenbetro.mp3;

/** Audio Track Info Extraction. */
final class TrackInfoMetadataCallback2 implements MetadataCallback {
  final Audio71350 owner;
  final AudioItem item;

  TrackInfoMetadataCallback2(Audio71350 owner, AudioItem item) {
    this.owner = owner;
    this.item = item;
  }

  @Override
  public final void onMetadataLoaded(TrackMetadata meta) {
    owner.removeDialog(Audio71350.DIALOG_GET_TRACK_INFO);
    owner.infoTask = null;

    owner.infoTitle = item.getTitle();
    // A null result still opens the dialog, with artist, album and year left empty.
    if (meta != null) {
      owner.infoArtist = meta.getArtist();
      owner.infoAlbum = meta.getAlbum();
      owner.infoYear = meta.getYear();
    } else {
      owner.infoArtist = "";
      owner.infoAlbum = "";
      owner.infoYear = "";
    }
    owner.infoShoutcast = "";
    owner.infoDescription = item.getDetail();

    // A zero scroll makes the restored position the top.
    owner.scrollYPosition = 0;
    owner.showingTrackInfo = true;
    owner.pendingItem = null;
    owner.showDialog(Audio71350.DIALOG_TRACK_INFO);
    Analytics.reportEvent("Audio", "Show Track Info", "MediaMetadata");
  }
}
