/*
 * Fills the activity's track-info fields once stream information arrives, then shows dialog 2. It
 * removes dialog 3, clears old info, builds the track and detail text, and blanks the tag fields.
 * It then sets trackInfoShowing before refreshing the views and logging an event.
 */
package com.zenbetro.mp3;

final class StreamInfoCallback4 implements StreamInfoListener {
    final Audio71682 activity;
    final AudioItem item;

    StreamInfoCallback4(Audio71682 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onStreamInfoLoaded(StreamInfo streamInfo) {
        this.activity.removeDialog(3);
        Audio71682.clearTrackInfo(this.activity);
        // A null or empty result falls back to the item's own title with no detail text.
        if (streamInfo == null || streamInfo == StreamInfo.empty()) {
            this.activity.trackText = this.item.getTitle();
            this.activity.detailText = "";
        } else {
            String lineBreak = System.getProperty("line.separator");
            // A non-empty stream title follows after a blank line: item title, two line
            // separators, then the stream title.
            if (streamInfo.getTitle().length() > 0) {
                this.activity.trackText = this.item.getTitle() + lineBreak + lineBreak + streamInfo.getTitle();
            } else {
                this.activity.trackText = this.item.getTitle();
            }
            // The detail text has five lines: status, where any non-zero value counts as online;
            // current and unique listeners; peak listeners; max listeners; then bitrate.
            this.activity.detailText = (streamInfo.getStatus() != 0 ? this.activity.getString(R.string.metadata_status_online) : this.activity.getString(R.string.metadata_status_offline)) + lineBreak + this.activity.getString(R.string.metadata_current_listeners, Integer.valueOf(streamInfo.getCurrentListeners()), Integer.valueOf(streamInfo.getUniqueListeners())) + lineBreak + this.activity.getString(R.string.metadata_peak_listeners, Integer.valueOf(streamInfo.getPeakListeners())) + lineBreak + this.activity.getString(R.string.metadata_max_listeners, Integer.valueOf(streamInfo.getMaxListeners())) + lineBreak + this.activity.getString(R.string.metadata_bitrate, Integer.valueOf(streamInfo.getBitrate()));
        }
        this.activity.titleText = "";
        this.activity.artistText = "";
        this.activity.albumText = "";
        this.activity.fileName = this.item.getFileName();
        Audio71682.showTrackInfoDetails(this.activity);
        this.activity.trackInfoShowing = true;
        Audio71682.updateTrackInfoViews(this.activity);
        this.activity.showDialog(2);
        Analytics.trackEvent("Audio", "Show Track Info", "7.html");
    }
}
