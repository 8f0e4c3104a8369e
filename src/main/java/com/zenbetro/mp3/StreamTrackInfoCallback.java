/*
 * Turns stream information for an item into Audio69262's track info. It removes dialog 3, drops
 * the pending task reference, builds the title and a status text, and blanks artist, album and
 * year. It then resets the scroll, shows dialog 2 and reports an analytics event.
 */
package com.zenbetro.mp3;

final class StreamTrackInfoCallback implements StreamInfoListener {
    final Audio69262 activity;
    final AudioItem item;

    StreamTrackInfoCallback(Audio69262 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onStreamInfoLoaded(StreamInfo info) {
        activity.removeDialog(3);
        activity.trackInfoTask = null;

        // Null info, or the shared empty instance matched by identity, leaves just the item's
        // title and an empty status text.
        if (info == null || info == StreamInfo.empty()) {
            activity.trackInfoTitle = item.getTitle();
            activity.trackInfoShoutcast = "";
        } else {
            String separator = System.getProperty("line.separator");
            // The song title is appended after a blank line when present. Example: Show and Song
            // give Show, an empty line, then Song.
            if (info.getSongTitle().length() > 0) {
                activity.trackInfoTitle = item.getTitle() + separator + separator + info.getSongTitle();
            } else {
                activity.trackInfoTitle = item.getTitle();
            }
            // Builds five lines with the platform line separator. The first reads online for a
            // nonzero status and offline otherwise, followed by current and unique listeners,
            // peak, maximum and bitrate.
            activity.trackInfoShoutcast = new StringBuilder()
                .append(info.getStatus() != 0
                    ? activity.getString(R.string.metadata_status_online)
                    : activity.getString(R.string.metadata_status_offline))
                .append(separator)
                .append(activity.getString(R.string.metadata_current_listeners,
                    new Object[]{info.getCurrentListeners(), info.getUniqueListeners()}))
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
        activity.trackInfoDescription = item.getDetail();

        // Resetting the scroll offset makes the dialog open at the top rather than at a previous
        // position.
        activity.trackInfoScrollY = 0;
        activity.showingTrackInfo = true;
        activity.trackInfoItem = null;
        activity.showDialog(2);

        Analytics.reportEvent("Audio", "Show Track Info", "7.html");
    }
}
