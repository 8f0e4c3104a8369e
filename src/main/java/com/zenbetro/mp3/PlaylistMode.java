package com.zenbetro.mp3;

/**
 * The order in which a playlist is played: as listed, or shuffled.
 */
public enum PlaylistMode {
	/**
	 * This is the mode a playlist gets when none is given.
	 */
	SEQUENTIAL,
	SHUFFLE
}
