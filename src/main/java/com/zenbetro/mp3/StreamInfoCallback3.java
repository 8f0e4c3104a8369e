/*
 * Fills Audio71589's track-info fields once stream metadata has loaded, then opens dialog 2 and
 * logs the event. With usable metadata, the title gets the description appended after a blank
 * line. trackInfoShoutcast is built as five lines: online or offline status, current and unique
 * listeners, peak listeners, maximum listeners and bitrate. With null or StreamInfo.empty(), only
 * the item title is used and the stats text is empty. Artist, album and year are cleared on both
 * paths, and trackInfoSource comes from the item.
 */
package com.zenbetro.mp3;

final class StreamInfoCallback3 implements StreamInfoListener {

        final Audio71589 activity;
        final AudioItem item;
        
        StreamInfoCallback3(Audio71589 activity, AudioItem item) {
            this.activity = activity;
            this.item = item;
        }

        @Override
        public final void onStreamInfoLoaded(StreamInfo streamInfo) {
            
            // Dialog 3 is removed and the logo re-enabled first, whether or not metadata arrived.
            activity.removeDialog(3);
            
            activity.enableLogo();
            
            // The != compares references, so only that exact empty instance counts as no data.
            if (streamInfo != null && streamInfo != StreamInfo.empty()) {
                
                // The platform line separator joins every part; with "\n" a title and description
                // become "Title\n\nDescription".
                String splitter = System.getProperty("line.separator");
                
                String description = streamInfo.getDescription();
                // getDescription must return a non-null string here, since length() is called on
                // it.
                if (description.length() > 0) {
                    
                    activity.trackInfoTitle = item.getTitle() + splitter + splitter + description;
                    
                } else {
                    
                    activity.trackInfoTitle = item.getTitle();
                }
                
                int flag = streamInfo.getOnlineFlag();
                // Any nonzero flag counts as online; only 0 gives the offline text.
                String onlineStatus = activity.getString(flag != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline);
                StringBuilder trackInfoBuilder = new StringBuilder(onlineStatus);
                trackInfoBuilder.append(splitter);
                
                int currentListeners = streamInfo.getCurrentListeners();
                int uniqueListeners = streamInfo.getUniqueListeners();
                
                // Both counts go into one format string, current first and unique second.
                String listeners = activity.getString(R.string.metadata_current_listeners, currentListeners, uniqueListeners);
                trackInfoBuilder.append(listeners);
                trackInfoBuilder.append(splitter);
                
                int peakListeners = streamInfo.getPeakListeners();
                String peakListenerText = activity.getString(R.string.metadata_peak_listeners, peakListeners);
                trackInfoBuilder.append(peakListenerText);
                trackInfoBuilder.append(splitter);
                
                int maxListeners = streamInfo.getMaxListeners();
                String maxListenerText = activity.getString(R.string.metadata_max_listeners, maxListeners);
                trackInfoBuilder.append(maxListenerText);
                trackInfoBuilder.append(splitter);
                
                int bitrate = streamInfo.getBitrate();
                String bitrateText = activity.getString(R.string.metadata_bitrate, bitrate);
                // No separator follows the bitrate, so the text does not end with an empty line.
                trackInfoBuilder.append(bitrateText);
                
                activity.trackInfoShoutcast = trackInfoBuilder.toString();
                
            } else {
                
                activity.trackInfoTitle = item.getTitle();
                activity.trackInfoShoutcast = "";
            }

            // These are cleared on both paths so values from an earlier track are not shown for a
            // stream.
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
            activity.trackInfoSource = item.getSource();
            
            // The scroll position is reset for each new item before showingTrackInfo is set and
            // dialog 2 is requested.
            activity.resetTrackInfoScroll();
            activity.showingTrackInfo = true;
            activity.onUiOff();
            
            activity.showDialog(2);
            
            Analytics.logEvent("Audio", "Show Track Info", "7.html");
        }
    }
