/*
 * Shows dialog 2 with only the item's title and file name, blanking every tag and detail field,
 * and logs the event under an error label. Unlike the metadata callbacks, it refreshes the views
 * right after removing dialog 3 and clearing old info, before the fields are filled.
 */
package com.zenbetro.mp3;

final class TrackInfoErrorRunnable8 implements Runnable {
    final Audio71656 activity;
    final AudioItem item;

    TrackInfoErrorRunnable8(Audio71656 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void run() {
        this.activity.removeDialog(3);
        Audio71656.clearTrackInfo(this.activity);
        Audio71656.updateTrackInfoViews(this.activity);
        this.activity.trackText = this.item.getTitle();
        this.activity.titleText = "";
        this.activity.artistText = "";
        this.activity.albumText = "";
        this.activity.detailText = "";
        this.activity.fileName = this.item.getFileName();
        Audio71656.showTrackInfoDetails(this.activity);
        this.activity.trackInfoShowing = true;
        this.activity.showDialog(2);
        Analytics.trackEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
    }
}
