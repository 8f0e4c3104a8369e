/*
 * Fallback for when track information cannot be read. It removes dialog 3 and clears the task and
 * pending item. It then fills the title and description from the item, leaves all other fields
 * blank, resets the scroll offset and shows dialog 2.
 */
package com.zenbetro.mp3;

final class TrackInfoErrorRunnable2 implements Runnable {
    final Audio68894 activity;
    final AudioItem item;

    TrackInfoErrorRunnable2(Audio68894 audio68894, AudioItem audioItem) {
        this.activity = audio68894;
        this.item = audioItem;
    }

    public final void run() {
        this.activity.removeDialog(3);
        this.activity.trackInfoTask = null;
        // Unlike the success path, the item is cleared before the fields are refilled.
        this.activity.trackInfoItem = null;
        this.activity.trackInfoTitle = this.item.getTitle();
        this.activity.trackInfoArtist = "";
        this.activity.trackInfoAlbum = "";
        this.activity.trackInfoYear = "";
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.item.getDetail();
        this.activity.trackInfoScrollY = 0;
        this.activity.showingTrackInfo = true;
        this.activity.showDialog(2);
        Analytics.trackEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
    }
}
