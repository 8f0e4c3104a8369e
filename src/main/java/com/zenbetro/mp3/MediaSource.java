package com.zenbetro.mp3;

/**
 * Where a track comes from. The track_types arrays name it in plain words ("asset", "file",
 * "stream", "playlist"); a "playlist" track is a remote playlist whose tracks EXPAND fetches.
 */
public enum MediaSource {
	ASSET("asset"),
	FILE("file"),
	STREAM("stream"),
	PLAYLIST("playlist");

	/** The word used in the track_types arrays. */
	final String word;

	MediaSource(String word) {
		this.word = word;
	}

	/**
	 * The source named by a word of the track_types arrays; an unknown word is a packaged asset.
	 */
	static MediaSource fromWord(String word) {
		for (MediaSource source : values()) {
			// Case is ignored, so "Stream" and "STREAM" both match.
			if (source.word.equalsIgnoreCase(word)) {
				return source;
			}
		}
		// A null or misspelt word also ends here, and such a track is treated as a packaged asset.
		return ASSET;
	}

	/** A live stream has no end and no file to copy or download. */
	boolean isLiveStream() {
		return this == STREAM;
	}

	/** A packaged asset is on the device already. */
	boolean isLocal() {
		return this == ASSET;
	}
}
