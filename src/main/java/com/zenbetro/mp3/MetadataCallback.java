package com.zenbetro.mp3;

/**
 * Receives a file's metadata from AssetInfoTask or RemoteInfoTask, on the main thread; null when
 * the file could not be read.
 */
interface MetadataCallback {
	/**
	 * Implementations must check for null before reading any field.
	 */
	void onMetadataLoaded(TrackMetadata metadata);
}
