package com.zenbetro.mp3;

/**
 * Fills the track-info fields from fetched metadata and opens the track-info dialog.
 */
final class StreamTrackInfoCallback2 implements MetadataCallback {

        final Audio71589 activity;
        final AudioItem item;
        
        StreamTrackInfoCallback2(Audio71589 activity, AudioItem item) {
            this.activity = activity;
            this.item = item;
        }

        @Override
        public final void onTrackMetadata(TrackMetadata trackMetadata) {
            
            // Dialog 3 is closed before dialog 2 opens so both are never shown at once.
            activity.removeDialog(3);
            
            activity.enableLogo();
            activity.trackInfoTitle = item.getTitle();
            
            // Null metadata leaves empty strings rather than null, so the dialog can show fields
            // directly.
            if (trackMetadata != null) {
                
                activity.trackInfoArtist = trackMetadata.getArtist();
                activity.trackInfoAlbum = trackMetadata.getAlbum();
                activity.trackInfoYear = trackMetadata.getYear();
                
            } else {
                
                activity.trackInfoArtist = "";
                activity.trackInfoAlbum = "";
                activity.trackInfoYear = "";
            }

            activity.trackInfoShoutcast = "";
            activity.trackInfoSource = item.getSource();
            
            activity.resetTrackInfoScroll();
            // Set before showDialog so dialog creation sees the track-info mode.
            activity.showingTrackInfo = true;
            activity.onUiOff();
            
            activity.showDialog(2);
            
            Analytics.logEvent("Audio", "Show Track Info", "MediaMetadata");
        }
    }
