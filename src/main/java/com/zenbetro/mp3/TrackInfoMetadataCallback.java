/*
 * Handles loaded metadata for an item. It removes dialog id 3, clears the info task and fills the
 * activity's track-info fields from the item and the metadata. It then resets the scroll offset to
 * the top, marks the info as shown, drops the item reference and shows dialog id 2.
 */
package com.zenbetro.mp3;

final class TrackInfoMetadataCallback implements MetadataCallback {
	final Audio70977 activity;
	final AudioItem item;

	TrackInfoMetadataCallback(Audio70977 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onMetadataLoaded(TrackMetadata metadata) {
		activity.removeDialog(3);
		this.activity.infoTask = null;
		this.activity.trackInfoTitle = this.item.getTitle();
		// Null metadata blanks artist, album and year instead of failing; title and detail come
		// from the item either way.
		if (metadata != null) {
			this.activity.trackInfoArtist = metadata.getArtist();
			this.activity.trackInfoAlbum = metadata.getAlbum();
			this.activity.trackInfoYear = metadata.getYear();
		} else {
			this.activity.trackInfoArtist = "";
			this.activity.trackInfoAlbum = "";
			this.activity.trackInfoYear = "";
		}
		this.activity.trackInfoShoutcast = "";
		this.activity.trackInfoDescription = this.item.getDetail();
		this.activity.trackInfoScrollY = 0;
		this.activity.showingTrackInfo = true;
		this.activity.trackInfoItem = null;
		this.activity.showDialog(2);
		Analytics.trackEvent("Audio", "Show Track Info", "MediaMetadata");
	}
}
