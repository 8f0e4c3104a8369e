/*
 * Fills the Audio71481 track info fields from stream info and shows dialog 2 after removing dialog
 * 3, calling the owner's static helpers for the loader, the scroll position and the pending item.
 */
package com.zenbetro.mp3;

/** Audio Track Info Extraction. */
final class TrackInfoStreamCallbackAlt implements StreamInfoListener {
  final Audio71481 owner;
  final AudioItem item;

  TrackInfoStreamCallbackAlt(Audio71481 owner, AudioItem item) {
    this.owner = owner;
    this.item = item;
  }

  @Override
  public final void onStreamInfoLoaded(StreamInfo info) {
    owner.removeDialog(3);
    Audio71481.clearTrackInfoLoader(owner);
      
    // Null or the identical empty instance keeps just the item title and no station text.
    if (info == null || info == StreamInfo.empty()) {
      owner.trackInfoTitle = item.getTitle();
      owner.trackInfoShoutcast = "";
    } else {
      String nl = System.getProperty("line.separator");
      // A song title is appended, after two line separators, only when it is not empty.
      if (info.getSongTitle().length() > 0) {
        owner.trackInfoTitle = item.getTitle() + nl + nl + info.getSongTitle();
      } else {
        owner.trackInfoTitle = item.getTitle();
      }
      // Example: status 0 starts with the offline string, and the other four lines come from the
      // count and bitrate getters.
      owner.trackInfoShoutcast =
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
    // File tag fields are blanked on every path through this callback.
    owner.trackInfoArtist = "";
    owner.trackInfoAlbum = "";
    owner.trackInfoYear = "";
    owner.trackInfoDescription = item.getDetail();

    Audio71481.resetTrackInfoScrollY(owner);
    owner.showingTrackInfo = true;
    Audio71481.clearPendingTrackInfoItem(owner);
    owner.showDialog(2);
    Analytics.reportEvent("Audio", "Show Track Info", "7.html");
  }
}
