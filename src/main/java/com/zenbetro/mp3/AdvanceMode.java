package com.zenbetro.mp3;

/**
 * Why the playlist moves to another track: the user asked for it (MANUAL), or the track ended
 * (AUTOMATIC). Only an automatic move keeps repeating a single track.
 */
public enum AdvanceMode {
	/**
	 * Any move the user asked for, which also leaves a repeating single track.
	 */
	MANUAL,
	AUTOMATIC
}
