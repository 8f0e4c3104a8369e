/*
 * Handles loaded metadata for an item. It removes dialog id 3, clears the info task and fills the
 * activity's track-info fields from the item and the metadata. It then prepares the info, sets the
 * shown flag, updates track-info state and shows dialog id 2.
 */
package com.zenbetro.mp3;

final class TrackInfoMetadataCallbackV2 implements MetadataCallback {
	final Audio71044 activity;
	final AudioItem item;

	TrackInfoMetadataCallbackV2(Audio71044 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onMetadataLoaded(TrackMetadata metadata) {
		activity.removeDialog(3);
		Audio71044.clearInfoTask(activity);
		this.activity.trackInfoTitle = this.item.getTitle();
		// With null metadata, artist, album and year become empty strings, while the title and
		// detail still come from the item.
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
		this.activity.trackInfoDetail = this.item.getDetail();
		Audio71044.prepareTrackInfo(activity);
		this.activity.showingTrackInfo = true;
		Audio71044.updateTrackInfoState(activity);
		this.activity.showDialog(2);
		Analytics.trackEvent("Audio", "Show Track Info", "MediaMetadata");
	}
}
