package com.zenbetro.mp3;

/**
 * The refresh mode the screens give their playlists; a playlist keeps it and PlaylistStore saves
 * it, but nothing acts on it.
 */
public enum PlaylistRefreshMode {
	/**
	 * This is the only value. A saved playlist without the key loads with a null mode.
	 */
	AUTOMATIC
}
