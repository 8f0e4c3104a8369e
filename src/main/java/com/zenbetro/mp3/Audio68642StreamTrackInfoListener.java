/*
 * Receives the stream info for one item and fills the activity's track-info fields from it. Dialog
 * 3 is closed and the retriever released first. Then the entries are built, the load task is
 * cleared, dialog 2 is shown and an analytics event is sent.
 */
package com.zenbetro.mp3;

final class Audio68642StreamTrackInfoListener implements StreamInfoListener {
    final Audio68642 audio;
    final AudioItem item;

    Audio68642StreamTrackInfoListener(Audio68642 activity, AudioItem item) {
        audio = activity;
        this.item = item;
    }

    @Override
    public void onStreamInfoLoaded(StreamInfo streamInfo) {
        audio.removeDialog(3);
        audio.releaseTrackInfoRetriever();
        // The check against StreamInfo.empty() is by reference, so only that exact instance counts
        // as no info, the same as null.
        if (streamInfo != null && streamInfo != StreamInfo.empty()) {
            String s = System.getProperty("line.separator");

            // A song title is placed two line separators below the item title, for example
            // "Station", blank line, "Song". An empty song title leaves just the item title.
            if (streamInfo.getSongTitle().length() > 0) {
                audio.trackInfoTitle =
                    item.getTitle() +
                    s +
                    s +
                    streamInfo.getSongTitle();
            }
            else {
                audio.trackInfoTitle = item.getTitle();
            }

            StringBuilder sb = new StringBuilder();

            // A nonzero stream status reads as online and zero as offline. Each listener count and
            // the bitrate are formatted into their own line.
            sb.append((streamInfo.getStreamStatus() != 0) ? audio.getString(R.string.metadata_status_online) : audio.getString(R.string.metadata_status_offline))
                .append(s)
                .append(audio.getString(R.string.metadata_current_listeners, streamInfo.getCurrentListeners(), streamInfo.getUniqueListeners()))
                .append(s)
                .append(audio.getString(R.string.metadata_peak_listeners, streamInfo.getPeakListeners()))
                .append(s)
                .append(audio.getString(R.string.metadata_max_listeners, streamInfo.getMaxListeners()))
                .append(s)
                .append(audio.getString(R.string.metadata_bitrate, streamInfo.getBitrate()));

            audio.trackInfoShoutcast = sb.toString();
        }
        else {
            audio.trackInfoTitle = item.getTitle();
            audio.trackInfoShoutcast = "";
        }

        // A stream has no artist, album or year, so these are blanked in both branches.
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoDetail = item.getDetail();

        // This must run after every trackInfo field above has been set, because the entries are
        // built from them.
        audio.buildTrackInfoEntries();

        audio.showingTrackInfo = true;
        audio.clearLoadTask();
        audio.showDialog(2);

        Analytics.trackEvent(
            "Audio",
            "Show Track Info",
            "7.html");
    }
}
