/*
 * Receives stream info for one item and shows it in dialog 2 once dialog 3 is removed. With usable
 * info, the title gains the song title, and a block of status, listener and bitrate lines is built
 * from string resources. Otherwise only the item title is used. Artist, album and year are blanked
 * in every case.
 */
package com.zenbetro.mp3;

final class TrackInfoListenerAlt implements StreamInfoListener
{
	final Audio68894 audio;
	final AudioItem item;
	
	TrackInfoListenerAlt(Audio68894 audio, AudioItem item)
	{
		this.audio = audio;
		this.item = item;
	}
	
	@Override
	public final void onStreamInfoLoaded(StreamInfo info)
	{
		// dialog 3: retrieving track info
		audio.removeDialog(3);
		audio.trackInfoTask = null;
		
		// Null and the shared empty instance, compared by reference, both take the plain-title
		// branch.
		if (info != null && info != StreamInfo.empty())
		{
			final String nl = System.getProperty("line.separator");
			final boolean hasDescription = info.getSongTitle().length() > 0;
			
			// Example: song title "X" gives the item title, two line separators, then "X". An
			// empty song title keeps the item title alone.
			audio.trackInfoTitle = hasDescription? item.getTitle() + nl + nl + info.getSongTitle() : item.getTitle();
			
			// Any nonzero status selects the online text.
			final String status = info.getStatus() != 0? audio.getString(R.string.metadata_status_online) : audio.getString(R.string.metadata_status_offline);
			
			audio.trackInfoShoutcast =
				status + nl +
				audio.getString(R.string.metadata_current_listeners, info.getCurrentListeners(), info.getUniqueListeners()) + nl +
				audio.getString(R.string.metadata_peak_listeners, info.getPeakListeners()) + nl +
				audio.getString(R.string.metadata_max_listeners, info.getMaxListeners()) + nl +
				audio.getString(R.string.metadata_bitrate, info.getBitrate());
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
		
		audio.trackInfoScrollY = 0;
		audio.showingTrackInfo = true;
		
		audio.trackInfoItem = null;
		// dialog 2: track info
		audio.showDialog(2);
		Analytics.reportEvent("Audio", "Show Track Info", "7.html");
	}
}
