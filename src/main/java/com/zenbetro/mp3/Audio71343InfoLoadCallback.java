/*
 * Turns metadata loaded for one audio item into the Audio71343 track-info fields and shows dialog
 * 2. A null result keeps only the title, with artist, album and year blank. Both branches clear
 * the stream summary and copy the item detail.
 */
package com.zenbetro.mp3;

final class Audio71343InfoLoadCallback implements MetadataCallback
{
	final Audio71343 audio;
	final AudioItem item;
	
	Audio71343InfoLoadCallback(Audio71343 audio, AudioItem item)
	{
		this.audio = audio;
		this.item = item;
	}
	
	public final void onMetadataLoaded(TrackMetadata metadata)
	{
		audio.removeDialog(3);
		
		Audio71343.clearInfoTask(audio);
		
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
		
		// This path never has stream statistics to show.
		audio.trackInfoShoutcast = "";
		audio.trackInfoExtra = item.getDetail();
		
		Audio71343.prepareTrackInfo(audio);
		
		audio.showingTrackInfo = true;
		
		Audio71343.refreshInfoDialog(audio);
		
		audio.showDialog(2);
		
		Analytics.trackEvent("Audio", "Show Track Info", "MediaMetadata");
	}
	
}
