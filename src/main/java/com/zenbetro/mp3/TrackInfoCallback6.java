/*
 * Fills the activity's track-info fields from loaded tag metadata and shows dialog 2, after
 * removing dialog 3 and clearing earlier info. The track line always comes from the item. Title,
 * artist and album come from the metadata, or are blank when it is null, and the detail text is
 * always empty. trackInfoShowing is set before the views refresh and an analytics event is logged.
 */
package com.zenbetro.mp3;

final class TrackInfoCallback6 implements MetadataCallback {
    final Audio71656 activity;
    final AudioItem item;

    TrackInfoCallback6(Audio71656 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onMetadataLoaded(TrackMetadata trackMetadata) {
        this.activity.removeDialog(3);
        Audio71656.clearTrackInfo(this.activity);
        this.activity.trackText = this.item.getTitle();
        if (trackMetadata != null) {
            this.activity.titleText = trackMetadata.getTitle();
            this.activity.artistText = trackMetadata.getArtist();
            this.activity.albumText = trackMetadata.getAlbum();
        } else {
            this.activity.titleText = "";
            this.activity.artistText = "";
            this.activity.albumText = "";
        }
        this.activity.detailText = "";
        this.activity.fileName = this.item.getFileName();
        Audio71656.showTrackInfoDetails(this.activity);
        this.activity.trackInfoShowing = true;
        Audio71656.updateTrackInfoViews(this.activity);
        this.activity.showDialog(2);
        Analytics.trackEvent("Audio", "Show Track Info", "MediaMetadata");
    }
}
