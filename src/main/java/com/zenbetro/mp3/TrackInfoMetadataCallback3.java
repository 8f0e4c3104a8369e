package com.zenbetro.mp3;

/**
 * Fills the track-info fields from file metadata and shows dialog 2.
 */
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
	public final void onMediaMetadataReceived(final TrackMetadata metadata)
	{
		audio.removeDialog(3);
		
		audio.cancelTrackInfoLoaderAfterDownload();
		
		audio.trackInfoTitle = item.getTitle();
		
		// With no metadata, the fields are blanked so earlier values are not shown.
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
		
		// File metadata has no stream status, so that text is always empty here.
		audio.trackInfoShoutcast = "";    						
		audio.trackInfoAlbumArt = item.getAlbumArt();
		audio.loadTrackAlbumArt();
 		audio.showingTrackInfo = true;
				
		// Runs after showingTrackInfo is set, so the pause check sees the dialog as open.
		audio.pauseAudioIfPlayingOnTrackInfo();
		
		audio.showDialog(2);
 		
 		Analytics.trackEvent("Audio", "Show Track Info", "MediaMetadata");
	}
}
