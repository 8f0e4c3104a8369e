/*
 * Handles stream info for an item: builds the title and a multi-line station summary from it,
 * blanks the file tag fields, then shows the track info dialog.
 */
package com.zenbetro.mp3;

/** Audio Track Info Extraction. */
final class TrackInfoStreamCallback implements StreamInfoListener {
  final Audio71350 owner;
  final AudioItem item;

  TrackInfoStreamCallback(Audio71350 owner, AudioItem item) {
    this.owner = owner;
    this.item = item;
  }

  @Override
  public final void onStreamInfoLoaded(StreamInfo info) {
    owner.removeDialog(Audio71350.DIALOG_GET_TRACK_INFO);
    owner.infoTask = null;
      
    // Compared by identity, so only null or the exact empty instance takes this branch.
    if (info == null || info == StreamInfo.empty()) {
      owner.infoTitle = item.getTitle();
      owner.infoShoutcast = "";
    } else {
      String nl = System.getProperty("line.separator");
      if (info.getSongTitle().length() > 0) {
        // Example: title Radio and song Tune give Radio, a blank line, then Tune.
        owner.infoTitle = item.getTitle() + nl + nl + info.getSongTitle();
      } else {
        owner.infoTitle = item.getTitle();
      }
      // Status 0 reads offline and any other value reads online; listener counts, peak, maximum
      // and bitrate follow, one per line.
      owner.infoShoutcast =
        (info.getStatus() == 0 ? owner.getString(R.string.metadata_status_offline) : owner.getString(R.string.metadata_status_online))
        + nl
        + owner.getString(R.string.metadata_current_listeners, info.getCurrentListeners(), info.getUniqueListeners())
        + nl
        + owner.getString(R.string.metadata_peak_listeners, info.getPeakListeners())
        + nl
        + owner.getString(R.string.metadata_max_listeners, info.getMaxListeners())
        + nl
        + owner.getString(R.string.metadata_bitrate, info.getBitrate());
    }
    owner.infoArtist = "";
    owner.infoAlbum = "";
    owner.infoYear = "";
    owner.infoDescription = item.getDetail();

    owner.scrollYPosition = 0;
    owner.showingTrackInfo = true;
    // With infoTask already null, a later cancel of the loading dialog does nothing.
    owner.pendingItem = null;
    owner.showDialog(Audio71350.DIALOG_TRACK_INFO);
    Analytics.reportEvent("Audio", "Show Track Info", "7.html");
  }
}
