/*
 * Fills the Audio71628 track-info fields from loaded tag metadata, after removing dialog 3 and
 * clearing the loader task, and then shows dialog 2.
 */
package com.zenbetro.mp3;

final class TrackInfoMetadataCallback3 implements MetadataCallback
{
	private final Audio71628 audio;
	private final AudioItem item;
	
	TrackInfoMetadataCallback3(final Audio71628 audio, final AudioItem item)
	{
		this.audio = audio;
		this.item = item;
	}
	
	@Override
	public final void onMetadataLoaded(final TrackMetadata metadata)
	{
		audio.removeDialog(3);
		
		audio.trackInfoLoaderTask = null;
		
		audio.trackInfoTitle = item.getTitle();
		
		// With null metadata, artist, album and year are set to empty strings rather than keeping
		// an earlier item's values.
		if (metadata != null) 
		{    			
			audio.trackInfoArtist = metadata.getArtist();
			audio.trackInfoAlbum = metadata.getAlbum();    							
			audio.trackInfoYear = metadata.getYear();
		}
		else 
		{
			audio.trackInfoArtist = "";
			audio.trackInfoAlbum = "";
			audio.trackInfoYear = "";    							
 		}
		
		// The stream summary is emptied because this path has none to show.
		audio.trackInfoShoutcast = "";    						
		audio.trackInfoDescription = item.getDetail();
		audio.trackInfoScrollY = 0;
 		audio.showingTrackInfo = true;
				
		// The pending request is cleared only once the info is ready to show.
		audio.trackInfoItem = null;
		
		audio.showDialog(2);
 		
 		Analytics.trackEvent("Audio", "Show Track Info", "MediaMetadata");
	}
}
