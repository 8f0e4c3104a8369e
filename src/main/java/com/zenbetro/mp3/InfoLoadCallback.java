/*
 * Applies metadata loaded for one item to Audio71203 and shows dialog 2. A null result keeps only
 * the title and blanks artist, album and year. In both cases it clears the stream summary, copies
 * the detail and drops the task and item references.
 */
package com.zenbetro.mp3;

final class InfoLoadCallback implements MetadataCallback
{
	final Audio71203 audio;
	final AudioItem item;
	
	InfoLoadCallback(Audio71203 audio, AudioItem item)
	{
		this.audio = audio;
		this.item = item;
	}
	
	public final void onMetadataLoaded(TrackMetadata metadata)
	{
		audio.removeDialog(3);
		
		audio.infoTask = null;
		
		if (metadata != null)
		{
			audio.trackInfoTitle = item.getTitle();
			audio.trackInfoArtist = metadata.getArtist();
			audio.trackInfoAlbum = metadata.getAlbum();
			audio.trackInfoYear = metadata.getYear();
		}
		else
		{
			// No metadata available, leave the metadata fields empty
			
			audio.trackInfoTitle = item.getTitle();
			audio.trackInfoArtist = "";
			audio.trackInfoAlbum = "";
			audio.trackInfoYear = "";
		}
		
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.getDetail();
		
		// Resetting to zero lets ScrollRunnable open the new information at its top.
		audio.trackInfoScrollY = 0;
		
		audio.showingTrackInfo = true;
		
		audio.trackInfoItem = null;
		
		audio.showDialog(2);
		
		Analytics.trackEvent("Audio", "Show Track Info", "MediaMetadata");
	}
	
}
