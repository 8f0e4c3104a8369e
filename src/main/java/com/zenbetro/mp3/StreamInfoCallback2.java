/*
 * Receives stream metadata for an item and turns it into the activity's track-info fields, then
 * shows dialog id 2. It first removes dialog id 3 and clears the info task. Missing metadata
 * leaves the plain title and empty stream text. Loaded metadata adds the stream name to the title
 * and builds a multi-line status and listener summary. Artist, album and year are blanked in both
 * cases.
 */
package com.zenbetro.mp3;

final class StreamInfoCallback2 implements StreamInfoListener {
	final Audio71044 activity;
	final AudioItem item;

	StreamInfoCallback2(Audio71044 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onStreamInfoLoaded(StreamInfo streamInfo) {
		activity.removeDialog(3);
		Audio71044.clearInfoTask(activity);
		// Compared by reference to StreamInfo.empty(), so only that exact object, or null, counts
		// as no data.
		if (streamInfo == null || streamInfo == StreamInfo.empty()) {
			// failed to retrieve metadata
			this.activity.trackInfoTitle = this.item.getTitle();
			this.activity.trackInfoShoutcast = "";
		} else {
			String lineSeparator = System.getProperty("line.separator");
			// stream information successfully loaded
			if (streamInfo.getName().length() > 0) {
				// Two separators leave a blank line, e.g. title Radio with name Jazz becomes
				// Radio, an empty line, then Jazz; an empty name keeps the bare title.
				this.activity.trackInfoTitle = this.item.getTitle() + lineSeparator + lineSeparator + streamInfo.getName();
			} else {
				this.activity.trackInfoTitle = this.item.getTitle();
			}
			// Any non-zero status reads as online. The five lines are joined by the system line
			// separator, with no separator after the bitrate line.
			this.activity.trackInfoShoutcast = new StringBuilder()
				.append(streamInfo.getStatus() != 0 ?
					this.activity.getString(R.string.metadata_status_online) :
					this.activity.getString(R.string.metadata_status_offline)).append(lineSeparator)
				.append(this.activity.getString(R.string.metadata_current_listeners, streamInfo.getCurrentListeners(), streamInfo.getUniqueListeners())).append(lineSeparator)
				.append(this.activity.getString(R.string.metadata_peak_listeners, streamInfo.getPeakListeners())).append(lineSeparator)
				.append(this.activity.getString(R.string.metadata_max_listeners, streamInfo.getMaxListeners())).append(lineSeparator)
				.append(this.activity.getString(R.string.metadata_bitrate, streamInfo.getBitrate()))
				.toString();
		}
		this.activity.trackInfoArtist = "";
		this.activity.trackInfoAlbum = "";
		this.activity.trackInfoYear = "";
		this.activity.trackInfoDetail = this.item.getDetail();
		// prepareTrackInfo is called only after every track-info field above has been assigned,
		// and before the flag is set and the dialog shown.
		Audio71044.prepareTrackInfo(activity);
		this.activity.showingTrackInfo = true;
		Audio71044.updateTrackInfoState(activity);
		this.activity.showDialog(2);
		Analytics.trackEvent("Audio", "Show Track Info", "7.html");
	}
}
