/*
 * Turns loaded media metadata for one item into the activity's track info fields. It removes
 * dialog 3, fills the fields, shows dialog 2 and reports an analytics event.
 */
package com.zenbetro.mp3;

final class MetadataInfoCallback implements MetadataCallback {
    final Audio69262 activity;
    final AudioItem item;

    MetadataInfoCallback(Audio69262 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onMetadataLoaded(TrackMetadata metadata) {
        activity.removeDialog(3);
        activity.trackInfoTask = null;
        activity.trackInfoTitle = item.getTitle();

        // Null metadata leaves artist, album and year blank, so the dialog still opens with the
        // item's title and detail.
        if (metadata != null) {
            activity.trackInfoArtist = metadata.getArtist();
            activity.trackInfoAlbum = metadata.getAlbum();
            activity.trackInfoYear = metadata.getYear();
        } else {
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
        }

        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.getDetail();
        // The scroll position, flag and pending item are reset before showDialog, so the dialog
        // opens at the top.
        activity.trackInfoScrollY = 0;
        activity.showingTrackInfo = true;
        activity.trackInfoItem = null;
        activity.showDialog(2);

        Analytics.reportEvent("Audio", "Show Track Info", "MediaMetadata");
    }
}
