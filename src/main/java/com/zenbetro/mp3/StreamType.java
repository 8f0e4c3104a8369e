package com.zenbetro.mp3;

/**
 * How the screens play remote tracks; STREAM plays them straight from their address.
 */
public enum StreamType {
	/**
	 * Names are saved in preferences and read back with valueOf, so renaming one breaks saved
	 * values.
	 */
	STREAM
}
