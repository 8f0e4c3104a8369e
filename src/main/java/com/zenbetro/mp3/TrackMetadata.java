package com.zenbetro.mp3;

import android.media.MediaMetadataRetriever;

/**
 * The tags read from an audio file: title, artist, album and year, each "" when the file has none.
 */
final class TrackMetadata {

	private final String title, artist, album, year;

	TrackMetadata(String title, String artist, String album, String year) {
		this.title = title;
		this.artist = artist;
		this.album = album;
		this.year = year;
	}

	/** Reads the tags from a retriever whose data source is set. */
	static TrackMetadata from(MediaMetadataRetriever retriever) {
		return new TrackMetadata(tag(retriever, MediaMetadataRetriever.METADATA_KEY_TITLE),
				tag(retriever, MediaMetadataRetriever.METADATA_KEY_ARTIST),
				tag(retriever, MediaMetadataRetriever.METADATA_KEY_ALBUM),
				tag(retriever, MediaMetadataRetriever.METADATA_KEY_YEAR));
	}

	private static String tag(MediaMetadataRetriever retriever, int key) {
		// extractMetadata gives null for a tag the file lacks; it is turned into "" so the getters
		// never return null.
		String value = retriever.extractMetadata(key);
		return value != null ? value : "";
	}

	String getTitle() {
		return title;
	}

	String getArtist() {
		return artist;
	}

	String getAlbum() {
		return album;
	}

	String getYear() {
		return year;
	}
}
