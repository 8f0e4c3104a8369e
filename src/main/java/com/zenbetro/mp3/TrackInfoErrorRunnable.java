/*
 * Fills the track-info dialog with fallback content after the lookup fails. It removes the
 * progress dialog and clears the loader and pending item. Only the title and description come from
 * the item; the other fields are blanked. It then shows the dialog and logs an error event.
 */
package com.zenbetro.mp3;

final class TrackInfoErrorRunnable implements Runnable
{
	final Audio68873 audio;
	final AudioItem item;
	
	TrackInfoErrorRunnable(Audio68873 audio, AudioItem item)
	{
		this.audio = audio;
		this.item = item;
	}
	
	@Override
	public final void run()
	{
		// dialog 3: retrieving track info
		audio.removeDialog(Audio68873.PROGRESS_DIALOG);
		audio.trackInfoLoader = null;
		audio.pendingTrackInfoItem = null;
		
		audio.trackInfoTitle = item.getTitle();
		audio.trackInfoArtist = "";
		audio.trackInfoAlbum = "";
		audio.trackInfoYear = "";
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.getDetail();
		
		// The saved scroll is reset so that the new dialog opens at the top.
		audio.trackInfoScrollY = 0;
		audio.showingTrackInfo = true;
		
		// dialog 2: track info
		audio.showDialog(Audio68873.TRACK_INFO_DIALOG);
		Analytics.reportEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
	}
}
