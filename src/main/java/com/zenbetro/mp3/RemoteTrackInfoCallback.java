/*
 * Turns stream information for an item into Audio70958's track info. It removes dialog 3, clears
 * the loading state, builds a title and a multi-line status text, and blanks artist, album and
 * year. It then shows dialog 2 and logs an analytics event.
 */
package com.zenbetro.mp3;

final class RemoteTrackInfoCallback implements StreamInfoListener {
    final Audio70958 activity;
    final AudioItem item;

    RemoteTrackInfoCallback(Audio70958 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onStreamInfoLoaded(StreamInfo info) {
        activity.removeDialog(3);
        Audio70958.clearLoadingState(activity);

        // With null info or the shared empty instance (compared by identity), only the item's
        // title is shown and the status text is empty.
        if (info == null || info == StreamInfo.empty()) {
            activity.trackInfoTitle = item.getTitle();
            activity.trackInfoShoutcast = "";
        } else {
            String separator = System.getProperty("line.separator");
            // Example: title Jazz with station Radio becomes Jazz, a blank line, then Radio. An
            // empty station name leaves just Jazz.
            if (info.getStationName().length() > 0) {
                activity.trackInfoTitle = item.getTitle() + separator + separator + info.getStationName();
            } else {
                activity.trackInfoTitle = item.getTitle();
            }
            // Five lines joined by the platform line separator, each from a format string
            // resource. The first is online when status is nonzero and offline otherwise; the
            // others give current and unique listeners, peak, maximum and bitrate.
            activity.trackInfoShoutcast = new StringBuilder()
                .append(info.getStatus() != 0
                    ? activity.getString(R.string.metadata_status_online)
                    : activity.getString(R.string.metadata_status_offline))
                .append(separator)
                .append(activity.getString(R.string.metadata_current_listeners,
                    new Object[]{info.getListenerCount(), info.getUniqueListeners()}))
                .append(separator)
                .append(activity.getString(R.string.metadata_peak_listeners, new Object[]{info.getPeakListeners()}))
                .append(separator)
                .append(activity.getString(R.string.metadata_max_listeners, new Object[]{info.getMaxListeners()}))
                .append(separator)
                .append(activity.getString(R.string.metadata_bitrate, new Object[]{info.getBitrate()}))
                .toString();
        }

        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoDetail = item.getDetail();

        // applyTrackInfo runs before the flag is set and resetTrackInfoFields after it, and both
        // run ahead of showDialog.
        Audio70958.applyTrackInfo(activity);
        activity.showingTrackInfo = true;
        Audio70958.resetTrackInfoFields(activity);
        activity.showDialog(2);

        Analytics.logEvent("Audio", "Show Track Info", "7.html");
    }
}
