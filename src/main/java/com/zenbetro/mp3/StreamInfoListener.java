package com.zenbetro.mp3;

/**
 * Receives a live stream's status from InfoFetchTask, on the main thread; StreamInfo.empty() when
 * the server gave none.
 */
interface StreamInfoListener {
	/**
	 * An empty() value has zero counts and an empty title.
	 */
	void onStreamInfoLoaded(StreamInfo info);
}
