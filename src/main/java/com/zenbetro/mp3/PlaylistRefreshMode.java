package com.zenbetro.mp3;

/**
 * When an expandable playlist is fetched again; AUTOMATIC lets the screen refresh it itself.
 */
public enum PlaylistRefreshMode {
	AUTOMATIC
}
