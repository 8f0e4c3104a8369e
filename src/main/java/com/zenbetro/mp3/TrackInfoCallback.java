/*
 * Removes dialog 3, fills the activity's track-info fields from the loaded metadata and shows
 * dialog 2. The title and description always come from the item. Artist, album and year come from
 * the metadata, or are blank when none was loaded. The stream text is blank and the scroll offset
 * is reset to 0.
 */
package com.zenbetro.mp3;

final class TrackInfoCallback implements MetadataCallback {
    final Audio68894 activity;
    final AudioItem item;

    TrackInfoCallback(Audio68894 audio68894, AudioItem audioItem) {
        this.activity = audio68894;
        this.item = audioItem;
    }

    public final void onMetadataLoaded(TrackMetadata meta) {
        this.activity.removeDialog(3);
        this.activity.trackInfoTask = null;
        this.activity.trackInfoTitle = this.item.getTitle();
        if (meta != null) {
            this.activity.trackInfoArtist = meta.getArtist();
            this.activity.trackInfoAlbum = meta.getAlbum();
            this.activity.trackInfoYear = meta.getYear();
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
