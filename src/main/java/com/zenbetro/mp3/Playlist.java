package com.zenbetro.mp3;

import android.content.Context;
import android.content.res.Resources;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * A screen's playlist: its tracks as listed, the order they are played in, the current track and
 * the play and repeat modes. A playlist is known by its id, the asset folder of its screen.
 * Indexes passed in and out are positions in the listed tracks; shuffling changes only the play
 * order.
 */
public final class Playlist {

	private final String id;
	private final String name;
	private final String description;
	private final long created;
	private final String owner;
	private final PlaylistRefreshMode refreshMode;
	private final List<AudioItem> tracks;

	/** The listed positions in the order they are played. */
	private int[] order;
	/**
	 * -1 when there are no tracks, otherwise a valid listed position.
	 */
	private int currentIndex;
	private PlaylistMode playlistMode;
	private RepeatMode repeatMode;
	private PlayerState playerState = PlayerState.Stopped;

	Playlist(String id, String name, String description, long created, String owner,
			PlaylistRefreshMode refreshMode, List<AudioItem> tracks, int[] order, int currentIndex,
			PlaylistMode playlistMode, RepeatMode repeatMode) {
		this.id = id;
		this.name = name;
		this.description = description;
		this.created = created;
		this.owner = owner;
		this.refreshMode = refreshMode;
		// The playlist keeps its own copy, so later changes to the caller's list do not reach it.
		this.tracks = new ArrayList<AudioItem>(tracks);
		// An order that is null or of the wrong length falls back to the listed order. For
		// example, 3 tracks with a 2-long order get {0, 1, 2}.
		this.order = order != null && order.length == tracks.size() ? order.clone() : listedOrder(tracks.size());
		// This must come after tracks is set, because isValidIndex reads it. An out-of-range index
		// becomes 0, or -1 when there are no tracks.
		this.currentIndex = isValidIndex(currentIndex) ? currentIndex : (tracks.isEmpty() ? -1 : 0);
		this.playlistMode = playlistMode != null ? playlistMode : PlaylistMode.SEQUENTIAL;
		this.repeatMode = repeatMode != null ? repeatMode : RepeatMode.OFF;
	}

	private static int[] listedOrder(int size) {
		int[] listed = new int[size];
		for (int i = 0; i < size; i++) {
			listed[i] = i;
		}
		return listed;
	}

	/**
	 * Whether a screen's static arrays hold a remote playlist, which EXPAND fetches.
	 */
	static boolean isExpandable(Context context, int typesResId, int filesResId) {
		Resources r = context.getResources();
		String[] types = r.getStringArray(typesResId);
		String[] files = r.getStringArray(filesResId);
		for (int i = 0; i < types.length && i < files.length; i++) {
			if (MediaSource.fromWord(types[i]) == MediaSource.PLAYLIST) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Called before two playlists are compared. Comparison reads the fields directly, so there is
	 * nothing to prepare.
	 */
	static void initialize() {
	}

	String getId() { return id; }
	/**
	 * The folder and the id are the same value.
	 */
	String getFolder() { return id; }
	String getName() { return name; }
	String getDescription() { return description; }
	long getCreated() { return created; }
	String getOwner() { return owner; }
	PlaylistRefreshMode getRefreshMode() { return refreshMode; }
	/**
	 * A copy is returned, so callers cannot change the play order.
	 */
	int[] getOrder() { return order.clone(); }

	/** The listed tracks, as a copy. */
	List<AudioItem> getTracks() { return new ArrayList<AudioItem>(tracks); }

	int size() { return tracks.size(); }

	boolean isValidIndex(int index) { return index >= 0 && index < tracks.size(); }

	/** The index-th listed track, or null when there is none. */
	AudioItem getItem(int index) { return isValidIndex(index) ? tracks.get(index) : null; }

	String getUri(int index) {
		AudioItem item = getItem(index);
		return item != null ? item.getUri() : null;
	}

	int getCurrentIndex() { return currentIndex; }

	/**
	 * An out-of-range index is ignored and the current track is kept.
	 */
	void setCurrentIndex(int index) {
		if (isValidIndex(index)) {
			currentIndex = index;
		}
	}

	/**
	 * -1 never counts as current, even on an empty playlist.
	 */
	boolean isCurrentIndex(int index) { return index != -1 && index == currentIndex; }

	AudioItem getCurrentItem() { return getItem(currentIndex); }

	int indexOf(AudioItem item) { return tracks.indexOf(item); }

	int indexOfUri(String uri) {
		for (int i = 0; i < tracks.size(); i++) {
			// A null uri matches no track.
			if (uri != null && uri.equals(tracks.get(i).getUri())) {
				return i;
			}
		}
		return -1;
	}

	PlaylistMode getPlaylistMode() { return playlistMode; }

	/**
	 * Sets the play mode; going back to SEQUENTIAL plays the tracks as listed again. A shuffled
	 * order is made by shuffle().
	 */
	void setPlaylistMode(PlaylistMode mode) {
		// Switching to SHUFFLE keeps the present order until shuffle() is called.
		playlistMode = mode;
		if (mode == PlaylistMode.SEQUENTIAL) {
			order = listedOrder(tracks.size());
		}
	}

	RepeatMode getRepeatMode() { return repeatMode; }
	void setRepeatMode(RepeatMode mode) { repeatMode = mode; }

	PlayerState getPlayerState() { return playerState; }
	void setPlayerState(PlayerState state) { playerState = state; }

	/**
	 * Puts the tracks in a new random play order that starts with the current track.
	 */
	void shuffle() {
		List<Integer> shuffled = new ArrayList<Integer>();
		for (int i = 0; i < tracks.size(); i++) {
			shuffled.add(i);
		}
		Collections.shuffle(shuffled);
		if (currentIndex != -1) {
			// Integer.valueOf makes this remove the value, not the item at that position. For
			// example, [2, 0, 1] with current 1 becomes [2, 0] and then [1, 2, 0].
			shuffled.remove(Integer.valueOf(currentIndex));
			shuffled.add(0, currentIndex);
		}
		// order has one slot per track, so it is filled exactly.
		for (int i = 0; i < order.length; i++) {
			order[i] = shuffled.get(i);
		}
	}

	private int playPosition() {
		for (int i = 0; i < order.length; i++) {
			if (order[i] == currentIndex) {
				return i;
			}
		}
		// -1 when the current track is not in the order, for example when there is none.
		// moveToNext then goes to order[0], and moveToPrevious goes to the last track only under
		// ALL_TRACKS.
		return -1;
	}

	/**
	 * Moves to the next track in play order. A track that ends by itself is played again under
	 * ONE_TRACK; past the last track ALL_TRACKS starts over.
	 *
	 * @return false when there is no next track; the current track is then kept
	 */
	boolean moveToNext(AdvanceMode mode) {
		if (tracks.isEmpty()) {
			return false;
		}
		// A manual advance under ONE_TRACK still moves on.
		if (mode == AdvanceMode.AUTOMATIC && repeatMode == RepeatMode.ONE_TRACK) {
			return true;
		}
		int next = playPosition() + 1;
		if (next >= order.length) {
			// OFF and ONE_TRACK both stop at the last track.
			if (repeatMode != RepeatMode.ALL_TRACKS) {
				return false;
			}
			next = 0;
		}
		currentIndex = order[next];
		return true;
	}

	/**
	 * Moves to the previous track in play order; before the first, ALL_TRACKS goes to the last.
	 *
	 * @return false when there is no previous track; the current track is then kept
	 */
	boolean moveToPrevious() {
		if (tracks.isEmpty()) {
			return false;
		}
		int previous = playPosition() - 1;
		if (previous < 0) {
			if (repeatMode != RepeatMode.ALL_TRACKS) {
				return false;
			}
			previous = order.length - 1;
		}
		currentIndex = order[previous];
		return true;
	}

	/** The same playlist: same id, whatever its tracks and state. */
	boolean isSamePlaylist(Playlist other) {
		// A null id matches nothing, not even the same object.
		return other != null && id != null && id.equals(other.id);
	}

	/** The service's playlist may replace this one when it is the same playlist. */
	boolean canBeReplacedBy(Playlist other) {
		return isSamePlaylist(other);
	}

	/** The very same object. */
	boolean isEqualTo(Playlist other) {
		return this == other;
	}

	/** Both play their tracks in the same order. */
	boolean hasSameOrder(Playlist other) {
		// Only the play orders are compared, not the tracks.
		return other != null && Arrays.equals(order, other.order);
	}
}
