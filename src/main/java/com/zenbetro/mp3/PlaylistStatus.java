package com.zenbetro.mp3;

/**
 * The status of a playlist manager, kept in its preferences and sent with its broadcasts.
 */
public enum PlaylistStatus {
	/**
	 * Loading, expanding and saving each have an error value. Loading and expanding also have a
	 * cancelled one.
	 */
	UNKNOWN,
	LOADING,
	FRESH,
	STALE,
	NOT_FOUND,
	EXPANDING,
	EXPANDED,
	SAVING,
	SAVED,
	ERROR_LOADING,
	ERROR_EXPANDING,
	ERROR_SAVING,
	CANCELLED_LOADING,
	CANCELLED_EXPANDING
}
