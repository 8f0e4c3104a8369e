/*
 * Receives the metadata for one item and fills the activity's track-info fields. Artist, album and
 * year come from the metadata when it is present. The title and description always come from the
 * item. Then it shows dialog 2 with the scroll offset reset to 0 and logs an analytics event.
 */
package com.zenbetro.mp3;

final class MediaTrackInfoListener implements MetadataCallback {
    final Audio68415 audio;
    final AudioItem item;

    MediaTrackInfoListener(Audio68415 activity, AudioItem item) {
        audio = activity;
        this.item = item;
    }

    @Override
    public void onMetadataLoaded(TrackMetadata info) {
        audio.removeDialog(3);

        audio.pendingTrackItem = null;

        audio.trackInfoTitle = item.getTitle();

        // Null metadata gives blank artist, album and year, so the dialog still shows the title
        // and detail.
        if (info != null) {
            audio.trackInfoArtist = info.getArtist();
            audio.trackInfoAlbum = info.getAlbum();
            audio.trackInfoYear = info.getYear();
        }
        else {
            audio.trackInfoArtist = "";
            audio.trackInfoAlbum = "";
            audio.trackInfoYear = "";
        }

        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.getDetail();

        // ScrollToPositionTask reads this offset, so a new dialog starts at the top.
        audio.trackInfoScrollY = 0;

        audio.showingTrackInfo = true;
        // loadTask is cleared before the dialog opens, so TrackInfoTaskCancelListener finds no
        // task to cancel afterwards.
        audio.loadTask = null;
        audio.showDialog(2);

        Analytics.trackEvent(
            "Audio",
            "Show Track Info",
            "MediaMetadata");
    }
}
