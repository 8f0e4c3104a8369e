package com.zenbetro.mp3;

import android.content.Context;
import android.content.res.Resources;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

/**
 * Builds a playlist: the screens build one from their arrays, the playlist managers rebuild one
 * when they expand it (fetching the remote playlists it names) or load it. An expansion may be
 * cancelled from another thread through its state.
 */
public class PlaylistBuilder {

	private String id;
	private String name;
	private String description;
	private long created;
	private String owner;
	private PlaylistRefreshMode refreshMode;
	private PlaylistMode playlistMode;
	private RepeatMode repeatMode;
	/**
	 * -1 lets Playlist choose the first track, or none when there are no tracks.
	 */
	private int currentIndex = -1;
	private int[] order;
	private final List<AudioItem> tracks = new ArrayList<AudioItem>();

	/** The state of an expansion. */
	volatile TaskState state = TaskState.PENDING;

	/**
	 * The context is not kept.
	 */
	PlaylistBuilder(Context context) {
	}

	/**
	 * Starts from an existing playlist's id and name, to expand it or to load it from its file.
	 */
	PlaylistBuilder(String id, String name) {
		this.id = id;
		this.name = name;
	}

	/** The playlist's asset folder, which is also its id. */
	PlaylistBuilder setFolder(String folder) {
		this.id = folder;
		return this;
	}

	PlaylistBuilder setDescription(String description) {
		this.description = description;
		return this;
	}

	PlaylistBuilder setCreated(long created) {
		this.created = created;
		return this;
	}

	/** The class name of the screen that owns the playlist. */
	PlaylistBuilder setOwner(String owner) {
		this.owner = owner;
		return this;
	}

	PlaylistBuilder setRefreshMode(PlaylistRefreshMode refreshMode) {
		this.refreshMode = refreshMode;
		return this;
	}

	PlaylistBuilder setPlaylistMode(PlaylistMode playlistMode) {
		this.playlistMode = playlistMode;
		return this;
	}

	PlaylistBuilder setRepeatMode(RepeatMode repeatMode) {
		this.repeatMode = repeatMode;
		return this;
	}

	PlaylistBuilder setCurrentIndex(int currentIndex) {
		this.currentIndex = currentIndex;
		return this;
	}

	/** The play order, as listed positions; ignored unless it covers every track. */
	PlaylistBuilder setOrder(int[] order) {
		this.order = order;
		return this;
	}

	/** Replaces the tracks. */
	PlaylistBuilder setTracks(List<AudioItem> items) {
		tracks.clear();
		tracks.addAll(items);
		return this;
	}

	/**
	 * Replaces the tracks with those of a screen's arrays, as they are.
	 */
	PlaylistBuilder setTracks(Context context, int filesResId, int titlesResId,
			int descriptionsResId, int typesResId) {
		Resources r = context.getResources();
		String[] files = r.getStringArray(filesResId);
		String[] titles = r.getStringArray(titlesResId);
		String[] descriptions = r.getStringArray(descriptionsResId);
		String[] types = r.getStringArray(typesResId);
		tracks.clear();
		// The four arrays are read in parallel. Titles, descriptions and types need at least as
		// many entries as files.
		for (int i = 0; i < files.length; i++) {
			tracks.add(new AudioItem(files[i], titles[i], descriptions[i],
				MediaSource.fromWord(types[i]), null, null, null));
		}
		return this;
	}

	/**
	 * Adds the tracks of a screen's arrays. A "playlist" track is fetched and its entries are
	 * added in its place; a remote playlist that cannot be fetched marks the expansion FAILED.
	 */
	PlaylistBuilder addTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
		// Any earlier state, CANCELLED included, is replaced here.
		state = TaskState.RUNNING;
		// State is checked before each row, so a cancel or failure stops at the next row. Tracks
		// already added stay.
		for (int i = 0; i < files.length && state == TaskState.RUNNING; i++) {
			MediaSource source = MediaSource.fromWord(types[i]);
			if (source != MediaSource.PLAYLIST) {
				tracks.add(new AudioItem(files[i], titles[i], descriptions[i], source, null, null, null));
				continue;
			}
			try {
				PlaylistEntry remote = fetch(files[i]);
				for (Object child : remote.entries) {
					PlaylistEntry entry = (PlaylistEntry) child;
					// An entry of unknown length ("-1" in the playlist) is a live stream.
					MediaSource entrySource = "-1".equals(entry.detail) ? MediaSource.STREAM : MediaSource.FILE;
					// Every entry takes the description of the "playlist" row, and its artist goes
					// in the subtitle.
					tracks.add(new AudioItem(entry.label, entry.title, descriptions[i], entrySource,
						entry.subtitle, null, null));
				}
			} catch (IOException e) {
				e.printStackTrace();
				// The loop ends on the next check, so later rows are not added.
				state = TaskState.FAILED;
			}
		}
		// Only a run that neither failed nor was cancelled becomes FINISHED.
		if (state == TaskState.RUNNING) {
			state = TaskState.FINISHED;
		}
		return this;
	}

	private static PlaylistEntry fetch(String address) throws IOException {
		HttpURLConnection connection = (HttpURLConnection) new URL(address).openConnection();
		try {
			if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
				// A non-200 answer is raised as an IOException so that addTracks marks the
				// expansion FAILED.
				throw new IOException("HTTP " + connection.getResponseCode() + " for " + address);
			}
			InputStream in = connection.getInputStream();
			try {
				return new PlaylistParser().parse(in);
			} finally {
				in.close();
			}
		} finally {
			// This runs even when parsing throws.
			connection.disconnect();
		}
	}

	/**
	 * The playlist, or null when the expansion failed or was cancelled.
	 */
	Playlist build() {
		// A PENDING builder that was never expanded still builds.
		if (state == TaskState.FAILED || state == TaskState.CANCELLED) {
			return null;
		}
		// 0 means unset, and the time now is used instead.
		return new Playlist(id, name, description, created != 0 ? created : System.currentTimeMillis(),
			owner, refreshMode, tracks, order, currentIndex, playlistMode, repeatMode);
	}

	void cancel() {
		state = TaskState.CANCELLED;
	}

	boolean isCancelled() { return state == TaskState.CANCELLED; }
	boolean isRunning() { return state == TaskState.RUNNING; }
	boolean isPending() { return state == TaskState.PENDING; }
}
