package com.zenbetro.mp3;

/**
 * Shows the track-info dialog with only title and detail when the metadata lookup failed.
 */
final class TrackInfoErrorTask implements Runnable {
    final Audio70958 activity;
    final AudioItem item;

    TrackInfoErrorTask(Audio70958 audio70958, AudioItem audioItem) {
        this.activity = audio70958;
        this.item = audioItem;
    }

    public final void run() {
        this.activity.removeDialog(3);
        this.activity.clearTrackInfo();
        // Unlike the success path, listeners are notified before the fields are refilled.
        this.activity.notifyTrackInfoChanged();
        this.activity.trackInfoTitle = this.item.getTitle();
        this.activity.trackInfoArtist = "";
        this.activity.trackInfoAlbum = "";
        this.activity.trackInfoYear = "";
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDetail = this.item.getDetail();
        this.activity.prepareTrackInfo();
        this.activity.showingTrackInfo = true;
        this.activity.showDialog(2);
        Analytics.trackEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
    }
}
