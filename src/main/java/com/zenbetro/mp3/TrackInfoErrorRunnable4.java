/*
 * Builds track info from the item alone, without metadata. It removes dialog id 3, clears the task
 * and item references, keeps the title and detail, blanks the rest, resets the scroll offset and
 * shows dialog id 2, logging an error event.
 */
package com.zenbetro.mp3;

final class TrackInfoErrorRunnable4 implements Runnable {
	final Audio70977 activity;
	final AudioItem item;

	TrackInfoErrorRunnable4(Audio70977 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void run() {
		activity.removeDialog(3);
		this.activity.infoTask = null;
		this.activity.trackInfoItem = null;
		this.activity.trackInfoTitle = this.item.getTitle();
		this.activity.trackInfoArtist = "";
		this.activity.trackInfoAlbum = "";
		this.activity.trackInfoYear = "";
		this.activity.trackInfoShoutcast = "";
		this.activity.trackInfoDescription = this.item.getDetail();
		// A zero offset makes any later scroll restore open the track info at the top.
		this.activity.trackInfoScrollY = 0;
		this.activity.showingTrackInfo = true;
		this.activity.showDialog(2);
		Analytics.trackEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
	}
}
