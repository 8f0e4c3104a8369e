/*
 * Applies stream information loaded for one item to Audio71203. It dismisses dialog 3, drops the
 * task reference, and builds the title and a five-line status summary, or only the title when
 * there is no info. It then blanks artist, album and year, resets the scroll offset and shows
 * dialog 2.
 */
package com.zenbetro.mp3;

final class InfoCallback implements StreamInfoListener
{
	final Audio71203 audio;
	final AudioItem item;
	
	InfoCallback(Audio71203 audio, AudioItem item)
	{
		this.audio = audio;
		this.item = item;
	}
	
	public final void onStreamInfoLoaded(StreamInfo streamInfo)
	{
		audio.removeDialog(3);
		
		audio.infoTask = null;
		
		if (streamInfo != null && streamInfo != StreamInfo.empty())
		{
			final String newline = System.getProperty("line.separator");
			// The song title serves as the description under the item title.
			final String description = streamInfo.getSongTitle();
			
			if (description.length() > 0)
				audio.trackInfoTitle = item.getTitle() + newline + newline + description;
			else
				audio.trackInfoTitle = item.getTitle();
			
			final StringBuilder builder = new StringBuilder();
			
			// A status of zero means offline; any other value means online.
			final String status = streamInfo.getStatus() != 0 ? audio.getString(R.string.metadata_status_online) : audio.getString(R.string.metadata_status_offline);
			
			builder.append(status).append(newline);
			builder.append(audio.getString(R.string.metadata_current_listeners, streamInfo.getCurrentListeners(), streamInfo.getUniqueListeners())).append(newline);
			builder.append(audio.getString(R.string.metadata_peak_listeners, streamInfo.getPeakListeners())).append(newline);
			builder.append(audio.getString(R.string.metadata_max_listeners, streamInfo.getMaxListeners())).append(newline);
			builder.append(audio.getString(R.string.metadata_bitrate, streamInfo.getBitrate()));
			
			audio.trackInfoShoutcast = builder.toString();
		}
		else
		{
			// No stream information available, show only the title
			
			audio.trackInfoTitle = item.getTitle();
			audio.trackInfoShoutcast = "";
		}
		
		audio.trackInfoArtist = "";
		audio.trackInfoAlbum = "";
		audio.trackInfoYear = "";
		audio.trackInfoDescription = item.getDetail();
		
		// ScrollRunnable scrolls to this offset, so zero opens the information at its top.
		audio.trackInfoScrollY = 0;
		
		audio.showingTrackInfo = true;
		
		// The item reference is cleared once its information has been applied.
		audio.trackInfoItem = null;
		
		audio.showDialog(2);
		
		Analytics.trackEvent("Audio", "Show Track Info", "7.html");
	}
	
}
