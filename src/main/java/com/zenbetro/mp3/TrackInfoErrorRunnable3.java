/*
 * Shows the track info dialog when track info could not be read. It clears the pending fetch state
 * and opens dialog 2 with only the item's title and detail, all other fields blank and the scroll
 * at the top. It then reports the failure to analytics.
 */
package com.zenbetro.mp3;

final class TrackInfoErrorRunnable3 implements Runnable {
    final Audio69262 activity;
    final AudioItem item;

    TrackInfoErrorRunnable3(Audio69262 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void run() {
        activity.removeDialog(3);
        activity.trackInfoTask = null;
        activity.trackInfoItem = null;
        activity.trackInfoTitle = item.getTitle();
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.getDetail();
        activity.trackInfoScrollY = 0;
        activity.showingTrackInfo = true;
        activity.showDialog(2);
        Analytics.reportEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
    }
}
