/*
 * Falls back to the item's own title and detail with the other fields blank. Before filling them
 * it removes dialog id 3 and clears and updates the task state. It then prepares the info, sets
 * the shown flag and opens dialog id 2.
 */
package com.zenbetro.mp3;

final class TrackInfoErrorRunnableB implements Runnable {
	final Audio71044 activity;
	final AudioItem item;

	TrackInfoErrorRunnableB(Audio71044 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void run() {
		activity.removeDialog(3);
		Audio71044.clearInfoTask(activity);
		// Track-info state is updated here, before the fields are filled, unlike the metadata
		// paths, which update it after setting the flag.
		Audio71044.updateTrackInfoState(activity);
		this.activity.trackInfoTitle = this.item.getTitle();
		this.activity.trackInfoArtist = "";
		this.activity.trackInfoAlbum = "";
		this.activity.trackInfoYear = "";
		this.activity.trackInfoShoutcast = "";
		this.activity.trackInfoDetail = this.item.getDetail();
		Audio71044.prepareTrackInfo(activity);
		this.activity.showingTrackInfo = true;
		this.activity.showDialog(2);
		Analytics.trackEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
	}
}
