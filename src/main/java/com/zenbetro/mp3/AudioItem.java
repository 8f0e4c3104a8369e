package com.zenbetro.mp3;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist: its address (a file name in the playlist's asset folder, or a URL),
 * its title, description and source. The screens pass it in intents and bundles.
 */
public final class AudioItem implements Parcelable {

	/** The file name within the asset folder, or the remote URL. */
	private final String uri;
	private final String title;
	private final String detail;
	private final MediaSource source;
	private final String artist;
	private final String album;
	private final String year;

	AudioItem(String uri, String title, String detail, MediaSource source,
			String artist, String album, String year) {
		this.uri = uri;
		this.title = title;
		this.detail = detail;
		this.source = source;
		this.artist = artist;
		this.album = album;
		this.year = year;
	}

	/**
	 * An item with no address, which matches no playlist entry.
	 */
	static AudioItem empty() {
		// Only uri, title, detail and source must be non-null; artist, album and year are
		// parcelled as null strings.
		return new AudioItem("", "", "", MediaSource.ASSET, null, null, null);
	}

	/**
	 * Whether two items, either of which may be null, are the same track.
	 */
	static boolean isSame(AudioItem a, AudioItem b) {
		// a == b covers two nulls. One null and one item give false.
		return a == b || (a != null && a.isSameAs(b));
	}

	String getUri() { return uri; }
	String getTitle() { return title; }
	String getDetail() { return detail; }
	MediaSource getSource() { return source; }
	String getArtist() { return artist; }
	String getAlbum() { return album; }
	String getYear() { return year; }

	/** The key of the track in the audio cache. */
	String getKey() { return uri; }

	boolean isAsset() { return source == MediaSource.ASSET; }

	/** A track fetched over the network: a remote file or a live stream. */
	boolean isRemote() { return !source.isLocal(); }

	/** Only a remote file can be downloaded into the cache. */
	boolean isDownloadable() { return source == MediaSource.FILE; }

	/** A remote track has an address worth sharing. */
	boolean hasLink() { return isRemote(); }

	/**
	 * The same track: same address and source.
	 */
	boolean isSameAs(AudioItem other) {
		// Title and the other text fields are ignored. The same address from two different sources
		// counts as two tracks.
		return other != null && source == other.source
			&& (uri == null ? other.uri == null : uri.equals(other.uri));
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		out.writeString(uri);
		out.writeString(title);
		out.writeString(detail);
		// The source is parcelled by its constant name, so it must not be null here.
		out.writeString(source.name());
		out.writeString(artist);
		out.writeString(album);
		out.writeString(year);
	}

	public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
		@Override
		public AudioItem createFromParcel(Parcel in) {
			// The reads must follow the order of writeToParcel exactly: uri, title, detail,
			// source, artist, album, year. Java evaluates the arguments left to right.
			return new AudioItem(in.readString(), in.readString(), in.readString(),
				MediaSource.valueOf(in.readString()), in.readString(), in.readString(), in.readString());
		}

		@Override
		public AudioItem[] newArray(int size) {
			return new AudioItem[size];
		}
	};
}
