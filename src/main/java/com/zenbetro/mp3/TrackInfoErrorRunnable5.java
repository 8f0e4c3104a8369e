/*
 * Error path for Audio71481: it still opens dialog 2, filled only with the item's title and
 * description. Before that it removes dialog 3 and clears the loader and the pending item.
 */
package com.zenbetro.mp3;

final class TrackInfoErrorRunnable5 implements Runnable {

        final Audio71481 activity;
        final AudioItem item;
        
        TrackInfoErrorRunnable5(Audio71481 activity, AudioItem item) {
            this.activity = activity;
            this.item = item;
        }

        @Override
        public final void run() {
            
            activity.removeDialog(3);
            
            Audio71481.clearTrackInfoLoader(activity);
            Audio71481.clearPendingTrackInfoItem(activity);
            
            activity.trackInfoTitle = item.getTitle();
            // Artist, album, year and stats are blanked so nothing from an earlier item remains in
            // the dialog.
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
            activity.trackInfoShoutcast = "";
            activity.trackInfoDescription = item.getDetail();
            Audio71481.resetTrackInfoScrollY(activity);
            activity.showingTrackInfo = true;
            
            activity.showDialog(2);
            
            // The error is logged under the same action as a successful lookup, told apart only by
            // the label.
            Analytics.reportEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
        }
    }
