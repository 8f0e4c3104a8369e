/*
 * Handles loaded stream info for an item on the Audio71653 screen. It removes dialog 3, clears
 * trackInfoTask, builds the title and a listener summary, fills the other track-info fields from
 * the item, and shows dialog 2. showingTrackInfo is set here and cleared by TrackInfoOkListener2.
 */
package com.zenbetro.mp3;

final class TrackInfoLoadCallback implements StreamInfoListener
{
	private final Audio71653 audio;
	private final AudioItem item;
	
	TrackInfoLoadCallback(final Audio71653 audio, final AudioItem audioItem)
	{
		this.audio = audio;
		this.item = audioItem;
	}
	
	@Override
	public final void onStreamInfoLoaded(final StreamInfo result)
    {		            	
    	audio.removeDialog(3);
    	    	    		
    	audio.trackInfoTask = null;
    	
		// Only the exact object StreamInfo.empty() returns is treated as empty, because the test
		// compares references.
		if (result != null && result != StreamInfo.empty())
		{
    		final String lineSeparator = System.getProperty("line.separator");
    		
    		if (result.getSongTitle().length() > 0) 
    		{
    			// Example: item title Radio and song title Tune give Radio, two line separators,
    			// then Tune; an empty song title leaves just Radio.
    			audio.trackInfoTitle = item.getTitle() + lineSeparator + lineSeparator + result.getSongTitle();
    		}
    		else 
    		{
    			audio.trackInfoTitle = item.getTitle();
    		}
    		    		    		
    		// Any nonzero status counts as online.
    		final String onlineStatus = result.getStatus() != 0
    				? audio.getString(R.string.metadata_status_online) 
    				: audio.getString(R.string.metadata_status_offline); 

			final StringBuilder builder = new StringBuilder();
			
			builder.append(onlineStatus);
			builder.append(lineSeparator);
			
			builder.append(audio.getString(R.string.metadata_current_listeners, result.getCurrentListeners(), result.getUniqueListeners()));
			builder.append(lineSeparator);
			
			builder.append(audio.getString(R.string.metadata_peak_listeners, result.getPeakListeners()));
			builder.append(lineSeparator);
			
			builder.append(audio.getString(R.string.metadata_max_listeners, result.getMaxListeners()));
			builder.append(lineSeparator);
			
			// No separator follows the bitrate, so the summary is five lines joined by four
			// separators.
			builder.append(audio.getString(R.string.metadata_bitrate, result.getBitrate()));
			
			audio.trackInfoShoutcast = builder.toString();    				    			    			
		}
		else 		
		{
			audio.trackInfoTitle = item.getTitle();
			audio.trackInfoShoutcast = "";
		}
	    		
		audio.trackInfoArtist = "";
		audio.trackInfoAlbum = "";
		audio.trackInfoYear = "";
		audio.trackInfoDescription = item.getDetail();
		// Reset to 0 so ScrollToBottomRunnable opens the new info at the top.
		audio.trackInfoScrollY = 0;
		audio.showingTrackInfo = true;
		
		audio.trackInfoItem = null;

		audio.showDialog(2);
		
		Analytics.trackEvent("Audio", "Show Track Info", "7.html");
    }	
}
