/*
 * Fallback when track info cannot be read. It removes dialog 3, clears the loader and the pending
 * item, and fills the Audio71628 track-info fields with only the item's title and detail before
 * showing dialog 2.
 */
package com.zenbetro.mp3;

final class TrackInfoErrorRunnable6 implements Runnable
{
	private final Audio71628 audio;
	private final AudioItem item;
	
	TrackInfoErrorRunnable6(final Audio71628 audio, final AudioItem item)
	{
		this.audio = audio;
		this.item = item;
	}
	
	@Override
    public final void run()
    {
    	audio.removeDialog(3);
    	
    	audio.trackInfoLoaderTask = null;
    	// Here the request is cleared before the fields are filled, unlike in the metadata callback.
    	audio.trackInfoItem = null;
    	
    	audio.trackInfoTitle = item.getTitle();
    	audio.trackInfoArtist = "";
    	audio.trackInfoAlbum = "";
    	audio.trackInfoYear = "";
    	audio.trackInfoShoutcast = "";   
    	audio.trackInfoDescription = item.getDetail();
    	audio.trackInfoScrollY = 0;
    	// Setting showingTrackInfo matches the success paths, so the click and cancel listeners
    	// clear it the same way.
    	audio.showingTrackInfo = true;
    	
		audio.showDialog(2);
		
		Analytics.trackEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)"); 
    }
}
