/*
 * Shows dialog 2 on the Audio71682 activity with only the item's title and file name, blanking all
 * tag and detail fields. The views are refreshed right after dialog 3 is removed and old info is
 * cleared, before the fields are filled. The event is logged with an error label.
 */
package com.zenbetro.mp3;

final class TrackInfoErrorRunnableAlt implements Runnable {
    final Audio71682 activity;
    final AudioItem item;

    TrackInfoErrorRunnableAlt(Audio71682 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void run() {
        this.activity.removeDialog(3);
        Audio71682.clearTrackInfo(this.activity);
        Audio71682.updateTrackInfoViews(this.activity);
        this.activity.trackText = this.item.getTitle();
        this.activity.titleText = "";
        this.activity.artistText = "";
        this.activity.albumText = "";
        this.activity.detailText = "";
        this.activity.fileName = this.item.getFileName();
        Audio71682.showTrackInfoDetails(this.activity);
        this.activity.trackInfoShowing = true;
        this.activity.showDialog(2);
        Analytics.trackEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
    }
}
