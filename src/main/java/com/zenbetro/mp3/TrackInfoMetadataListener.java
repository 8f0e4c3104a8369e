/*
 * Receives stream info for one item. It swaps the progress dialog for the track-info dialog and
 * clears the loader and pending item. With usable info, the song title is appended under the item
 * title, and a stream block is built from status, current and unique listeners, peak, maximum and
 * bitrate. Otherwise only the item title shows. Artist, album and year are always blanked.
 */
package com.zenbetro.mp3;

final class TrackInfoMetadataListener implements StreamInfoListener
{
	final Audio68873 audio;
	final AudioItem item;
	
	TrackInfoMetadataListener(Audio68873 audio, AudioItem item)
	{
		this.audio = audio;
		this.item = item;
	}
	
	@Override
	public final void onStreamInfoLoaded(StreamInfo streamInfo)
	{
		// dialog 3: retrieving track info
		audio.removeDialog(Audio68873.PROGRESS_DIALOG);
		audio.trackInfoLoader = null;
		
		// Null and the shared empty instance, compared by reference, both fall to the plain-title
		// branch.
		if (streamInfo != null && streamInfo != StreamInfo.empty())
		{
			final String nl = System.getProperty("line.separator");
			final boolean desc = streamInfo.getSongTitle().length() > 0;
			
			// Example: song title "X" gives the item title, a blank line, then "X". An empty song
			// title leaves the item title alone.
			audio.trackInfoTitle = desc? item.getTitle() + nl + nl + streamInfo.getSongTitle() : item.getTitle();
			
			// Any nonzero status is shown as online, and zero as offline. Each following line is
			// formatted from a string resource with the matching counts.
			audio.trackInfoShoutcast =
				(streamInfo.getStatus() != 0? audio.getString(R.string.metadata_status_online) : audio.getString(R.string.metadata_status_offline)) + nl +
				audio.getString(R.string.metadata_current_listeners, streamInfo.getCurrentListeners(), streamInfo.getUniqueListeners()) + nl +
				audio.getString(R.string.metadata_peak_listeners, streamInfo.getPeakListeners()) + nl +
				audio.getString(R.string.metadata_max_listeners, streamInfo.getMaxListeners()) + nl +
				audio.getString(R.string.metadata_bitrate, streamInfo.getBitrate());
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
		
		audio.pendingTrackInfoItem = null;
		// dialog 2: track info
		audio.showDialog(Audio68873.TRACK_INFO_DIALOG);
		Analytics.reportEvent("Audio", "Show Track Info", "7.html");
	}
}
