package com.zenbetro.mp3;

/**
 * The state of the audio player, as the service reports it and the screens compare it.
 */
public enum PlayerState {
	/**
	 * A new Playlist starts in this state.
	 */
	Stopped,
	Preparing,
	Playing,
	Paused
}
