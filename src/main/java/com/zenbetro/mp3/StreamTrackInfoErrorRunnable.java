package com.zenbetro.mp3;

/**
 * Error path: shows the track-info dialog with only title and source.
 */
final class StreamTrackInfoErrorRunnable implements Runnable {

        final Audio71589 activity;
        final AudioItem item;
        
        StreamTrackInfoErrorRunnable(Audio71589 activity, AudioItem item) {
            this.activity = activity;
            this.item = item;
        }

        @Override
        public final void run() {

            // Closes dialog 3 first, then opens dialog 2 with empty artist, album, year and stream
            // text.
            activity.removeDialog(3);
            
            activity.enableLogo();
            activity.onUiOff();
            
            activity.trackInfoTitle = item.getTitle();
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
            activity.trackInfoShoutcast = "";
            activity.trackInfoSource = item.getSource();
            activity.resetTrackInfoScroll();
            activity.showingTrackInfo = true;
            
            activity.showDialog(2);
            
            Analytics.logEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
        }
    }
