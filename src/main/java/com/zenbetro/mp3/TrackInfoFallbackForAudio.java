/*
 * After extraction fails, shows the track info dialog with only the item's title and detail,
 * clearing the pending dialog and task state first.
 */
package com.zenbetro.mp3;

/** Audio Track Info Extraction. */
final class TrackInfoFallbackForAudio implements Runnable {
  final LegacyPlaylistActivity owner;
  final AudioItem item;

  TrackInfoFallbackForAudio(LegacyPlaylistActivity owner, AudioItem item) {
    this.owner = owner;
    this.item = item;
  }

  @Override
  public final void run() {
    // Track info extraction failed. Show what we know about the track.
    owner.removeDialog(3);
    owner.resetTrackInfoTask();
    owner.hideTrackInfoStatus();
      
    owner.infoTitle = item.getTitle();
    // Artist, album, year and stream fields are blanked so that values from an earlier track do
    // not show.
    owner.infoArtist = "";
    owner.infoAlbum = "";
    owner.infoYear = "";
    owner.infoShoutcast = "";
    owner.infoDetail = item.getDetail();
    owner.refreshTrackInfoDialog();
    owner.showingTrackInfo = true;
    owner.showDialog(2);
    AnalyticsTracker.logEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
  }
}
