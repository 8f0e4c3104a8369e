package com.zenbetro.mp3;

/**
 * What is repeated when a track ends: nothing, the current track, or the whole playlist.
 */
public enum RepeatMode {
	OFF,
	/**
	 * ONE_TRACK plays the current track again when it ends.
	 */
	ONE_TRACK,
	ALL_TRACKS
}
