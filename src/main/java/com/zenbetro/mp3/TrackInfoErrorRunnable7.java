/*
 * Runs on Audio71653 after a metadata failure: it removes dialog 3 and drops the task and item
 * references. It then writes every track-info field, blanking artist, album, year and stats,
 * resets the scroll and sets showingTrackInfo before requesting dialog 2 and logging the error.
 */
package com.zenbetro.mp3;

/**
 * Error path: shows the track-info dialog with only title and description.
 */
final class TrackInfoErrorRunnable7 implements Runnable {

        final Audio71653 activity;
        final AudioItem item;
        
        TrackInfoErrorRunnable7(Audio71653 activity, AudioItem item) {
            this.activity = activity;
            this.item = item;
        }

        @Override
        public final void run() {

            activity.removeDialog(3);
            
            activity.trackInfoTask = null;
            // Both references are cleared before the fields are written, matching the success
            // callback's end state.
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
