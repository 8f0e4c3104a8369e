/*
 * Turns stream information loaded for one audio item into the Audio71343 track-info fields and
 * shows the info dialog. It dismisses dialog 3 and clears the pending info task. It then sets the
 * title and a listener and bitrate summary, or only the title when no info arrived, and blanks
 * artist, album and year. Finally it prepares, refreshes and shows dialog 2 and logs an analytics
 * event.
 */
package com.zenbetro.mp3;

final class Audio71343InfoCallback implements StreamInfoListener
{
	final Audio71343 audio;
	final AudioItem item;
	
	Audio71343InfoCallback(Audio71343 audio, AudioItem item)
	{
		this.audio = audio;
		this.item = item;
	}
	
	public final void onStreamInfoLoaded(StreamInfo streamInfo)
	{
		audio.removeDialog(3);
		
		Audio71343.clearInfoTask(audio);
		
		// Null and the StreamInfo.empty() instance, compared by reference, both take the
		// title-only branch.
		if (streamInfo != null && streamInfo != StreamInfo.empty())
		{
			final String newline = System.getProperty("line.separator");
			final String description = streamInfo.getDescription();
			
			// With description D the title becomes the item title, two line separators, then D.
			if (description.length() > 0)
				audio.trackInfoTitle = item.getTitle() + newline + newline + description;
			else
				audio.trackInfoTitle = item.getTitle();
			
			final StringBuilder builder = new StringBuilder();
			
			final String status = streamInfo.getOnline() != 0 ? audio.getString(R.string.metadata_status_online) : audio.getString(R.string.metadata_status_offline);
			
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
		audio.trackInfoExtra = item.getDetail();
		
		Audio71343.prepareTrackInfo(audio);
		
		audio.showingTrackInfo = true;
		
		Audio71343.refreshInfoDialog(audio);
		
		audio.showDialog(2);
		
		Analytics.trackEvent("Audio", "Show Track Info", "7.html");
	}
	
}
