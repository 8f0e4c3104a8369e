/*
 * Opens the track-info view with only the item's title and detail when the metadata cannot be
 * read. It closes dialog 3, clears pendingTrackItem and loadTask, blanks the metadata fields and
 * logs an analytics event.
 */
package com.zenbetro.mp3;

final class ErrorTrackInfoTask implements Runnable {
    final Audio68415 audio;
    final AudioItem item;

    ErrorTrackInfoTask(Audio68415 activity, AudioItem item) {
        audio = activity;
        this.item = item;
    }

    @Override
    public void run() {
        audio.removeDialog(3);
        audio.pendingTrackItem = null;

        audio.loadTask = null;

        audio.trackInfoTitle = item.getTitle();
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.getDetail();

        // Resetting to 0 makes ScrollToPositionTask scroll the new info to the top instead of to
        // an earlier offset.
        audio.trackInfoScrollY = 0;

        // The flag is set before showDialog(2), so listeners that clear it on cancel or click see
        // a consistent state.
        audio.showingTrackInfo = true;
        audio.showDialog(2);

        Analytics.trackEvent(
            "Audio",
            "Show Track Info",
            "Error (AssetFileDescriptor)");
    }
}
