/*
 * Receives track metadata for Audio71481 and turns it into the track-info fields. Title and
 * description always come from the item. Artist, album and year come from the metadata, or are
 * empty strings when it is null. Dialog 3 is removed and the loader, pending item and scroll
 * offset are reset before dialog 2 is requested, so the dialog is opened only after every field is
 * set.
 */
package com.zenbetro.mp3;

final class TrackInfoCallback3 implements MetadataCallback {

        final Audio71481 activity;
        final AudioItem item;
        
        TrackInfoCallback3(Audio71481 activity, AudioItem item) {
            this.activity = activity;
            this.item = item;
        }

        @Override
        public final void onMetadataLoaded(TrackMetadata trackMetadata) {
            
            activity.removeDialog(3);
            
            Audio71481.clearTrackInfoLoader(activity);
            activity.trackInfoTitle = item.getTitle();
            
            // A null result still opens the dialog, with the item's title and description only.
            if (trackMetadata != null) {
                
                activity.trackInfoArtist = trackMetadata.getArtist();
                activity.trackInfoAlbum = trackMetadata.getAlbum();
                activity.trackInfoYear = trackMetadata.getYear();
                
            } else {
                
                activity.trackInfoArtist = "";
                activity.trackInfoAlbum = "";
                activity.trackInfoYear = "";
            }

            // The stream-stats text is emptied so figures from an earlier stream do not carry over
            // to a track.
            activity.trackInfoShoutcast = "";
            activity.trackInfoDescription = item.getDetail();
            
            Audio71481.resetTrackInfoScrollY(activity);
            activity.showingTrackInfo = true;
            Audio71481.clearPendingTrackInfoItem(activity);
            
            // showDialog comes after showingTrackInfo is set and the pending item is cleared.
            activity.showDialog(2);
            
            Analytics.reportEvent("Audio", "Show Track Info", "MediaMetadata");
        }
    }
