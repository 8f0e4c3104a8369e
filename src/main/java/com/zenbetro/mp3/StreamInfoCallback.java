/*
 * Fills the activity's track-info fields from loaded stream information, removes dialog 3 and
 * shows dialog 2. Without stream info the item's title stands alone and the stream text is empty.
 * Otherwise the song title is appended and a multi-line status block is built. Artist, album and
 * year are always blank, and the scroll offset is reset to 0.
 */
package com.zenbetro.mp3;

final class StreamInfoCallback implements StreamInfoListener {
    final Audio70977 activity;
    final AudioItem item;

    StreamInfoCallback(Audio70977 audio70977, AudioItem audioItem) {
        this.activity = audio70977;
        this.item = audioItem;
    }

    public final void onStreamInfoLoaded(StreamInfo info) {
        this.activity.removeDialog(3);
        this.activity.infoTask = null;
        if (info == null || info == StreamInfo.empty()) {
            this.activity.trackInfoTitle = this.item.getTitle();
            this.activity.trackInfoShoutcast = "";
        } else {
            String lineBreak = System.getProperty("line.separator");
            if (info.getSongTitle().length() > 0) {
                // Title and song are split by a blank line: "Radio" and "Song" give "Radio", two
                // line breaks, then "Song".
                this.activity.trackInfoTitle = this.item.getTitle() + lineBreak + lineBreak + info.getSongTitle();
            } else {
                this.activity.trackInfoTitle = this.item.getTitle();
            }
            String status;
            // Any nonzero status counts as online.
            if (info.getStatus() != 0) {
                status = this.activity.getString(R.string.metadata_status_online);
            } else {
                status = this.activity.getString(R.string.metadata_status_offline);
            }
            // One line each for status, current and unique listeners, peak, maximum and bitrate,
            // joined by the system line separator.
            this.activity.trackInfoShoutcast = new StringBuilder().append(status).append(lineBreak).append(this.activity.getString(R.string.metadata_current_listeners, new Object[]{Integer.valueOf(info.getCurrentListeners()), Integer.valueOf(info.getUniqueListeners())})).append(lineBreak).append(this.activity.getString(R.string.metadata_peak_listeners, new Object[]{Integer.valueOf(info.getPeakListeners())})).append(lineBreak).append(this.activity.getString(R.string.metadata_max_listeners, new Object[]{Integer.valueOf(info.getMaxListeners())})).append(lineBreak).append(this.activity.getString(R.string.metadata_bitrate, new Object[]{Integer.valueOf(info.getBitrate())})).toString();
        }
        this.activity.trackInfoArtist = "";
        this.activity.trackInfoAlbum = "";
        this.activity.trackInfoYear = "";
        this.activity.trackInfoDescription = this.item.getDetail();
        this.activity.trackInfoScrollY = 0;
        this.activity.showingTrackInfo = true;
        this.activity.trackInfoItem = null;
        this.activity.showDialog(2);
        Analytics.trackEvent("Audio", "Show Track Info", "7.html");
    }
}
