/*
 * Shows basic track info for one item without metadata. It dismisses dialog 3, clears the task and
 * item references, fills only the title and detail, resets the scroll offset and shows dialog 2.
 */
package com.zenbetro.mp3;

final class InfoErrorRunnable implements Runnable
{
	final Audio71203 audio;
	final AudioItem item;
	
	InfoErrorRunnable(Audio71203 audio, AudioItem item)
	{
		this.audio = audio;
		this.item = item;
	}
	
	public final void run()
	{
		audio.removeDialog(3);
		
		audio.infoTask = null;
		
		audio.trackInfoItem = null;
		
		// Show the basic track information without metadata
		
		audio.trackInfoTitle = item.getTitle();
		audio.trackInfoArtist = "";
		audio.trackInfoAlbum = "";
		audio.trackInfoYear = "";
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.getDetail();
		
		audio.trackInfoScrollY = 0;
		
		audio.showingTrackInfo = true;
		
		audio.showDialog(2);
		
		Analytics.trackEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
	}
	
}
