package com.zenbetro.mp3;

/** Audio Track Info Extraction. */
final class TrackInfoMetadataCallback2 implements MetadataCallback {
  final PlaylistActivity owner;
  final AudioItem item;

  TrackInfoMetadataCallback2(PlaylistActivity owner, AudioItem item) {
    this.owner = owner;
    this.item = item;
  }

  @Override
  public final void onMetadata(TrackMetadata meta) {
    owner.removeDialog(3);
    owner.resetTrackInfoTask();

    owner.infoTitle = item.getTitle();
    // Null metadata leaves artist, album and year empty; the title always comes from the item.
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
    owner.infoDetail = item.getDetail();

    owner.refreshTrackInfoDialog();
    owner.showingTrackInfo = true;
    owner.hideTrackInfoStatus();
    owner.showDialog(2);
    AnalyticsTracker.logEvent("Audio", "Show Track Info", "MediaMetadata");
  }
}
