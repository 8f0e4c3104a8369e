package com.zenbetro.mp3;

/**
 * What a live stream's server tells of it on its status page (/7.html of a SHOUTcast server):
 * listeners now, peak, maximum and unique, whether the source is on the air, the bitrate and the
 * song playing. The page's body is these seven values in one line, separated by commas:
 * current listeners, stream status, peak listeners, maximum listeners, unique listeners, bitrate,
 * song title (the title may itself hold commas).
 */
final class StreamInfo {

	/**
	 * parse returns this same instance on failure. A page of zeros and an empty title still gives
	 * a new, equal instance.
	 */
	private static final StreamInfo EMPTY = new StreamInfo(0, 0, 0, 0, 0, 0, "");

	private final int currentListeners, status, peakListeners, maxListeners, uniqueListeners, bitrate;
	private final String songTitle;

	StreamInfo(int currentListeners, int status, int peakListeners, int maxListeners, int uniqueListeners,
			int bitrate, String songTitle) {
		this.currentListeners = currentListeners;
		this.status = status;
		this.peakListeners = peakListeners;
		this.maxListeners = maxListeners;
		this.uniqueListeners = uniqueListeners;
		this.bitrate = bitrate;
		this.songTitle = songTitle;
	}

	/** The one instance that stands for "no information". */
	static StreamInfo empty() {
		return EMPTY;
	}

	/**
	 * Reads a status page; empty() when it does not hold the seven values.
	 */
	static StreamInfo parse(String page) {
		// Strips tags; (?s) lets a tag span lines. "<body>3,1,10,100,5,128,Song</body>" becomes
		// "3,1,10,100,5,128,Song".
		String body = page.replaceAll("(?s)<[^>]*>", "").trim();
		// The limit of 7 keeps commas inside the title: "3,1,10,100,5,128,A, B" gives the title
		// "A, B".
		String[] values = body.split(",", 7);
		// An empty or tag-only page splits into a single value and lands here.
		if (values.length < 7) {
			return EMPTY;
		}
		try {
			return new StreamInfo(Integer.parseInt(values[0].trim()), Integer.parseInt(values[1].trim()),
					Integer.parseInt(values[2].trim()), Integer.parseInt(values[3].trim()),
					Integer.parseInt(values[4].trim()), Integer.parseInt(values[5].trim()), values[6].trim());
		} catch (NumberFormatException ex) {
			// One bad number among the first six returns EMPTY; no partial result is built.
			return EMPTY;
		}
	}

	int getCurrentListeners() {
		return currentListeners;
	}

	/** 1 while the source is on the air, 0 when it is not. */
	int getStatus() {
		return status;
	}

	int getPeakListeners() {
		return peakListeners;
	}

	int getMaxListeners() {
		return maxListeners;
	}

	int getUniqueListeners() {
		return uniqueListeners;
	}

	/** In kbit/s. */
	int getBitrate() {
		return bitrate;
	}

	String getSongTitle() {
		return songTitle;
	}
}
