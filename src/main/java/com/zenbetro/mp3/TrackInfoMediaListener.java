/*
 * Shows the track-info dialog from media metadata for one item. It removes the progress dialog and
 * clears the loader. The title and description come from the item, and artist, album and year come
 * from the metadata, or are blank when it is null. The stream block is cleared, the scroll is
 * reset and the pending item is dropped before the dialog shows.
 */
package com.zenbetro.mp3;

final class TrackInfoMediaListener implements MetadataCallback
{
	final Audio68873 audio;
	final AudioItem item;
	
	TrackInfoMediaListener(Audio68873 audio, AudioItem item)
	{
		this.audio = audio;
		this.item = item;
	}
	
	@Override
	public final void onMetadataLoaded(TrackMetadata trackMetadata)
	{
		// dialog 3: retrieving track info
		audio.removeDialog(Audio68873.PROGRESS_DIALOG);
		audio.trackInfoLoader = null;
		
		audio.trackInfoTitle = item.getTitle();
		
		// A null result still opens the dialog, with only the title and description filled.
		if (trackMetadata != null)
		{
			audio.trackInfoArtist = trackMetadata.getArtist();
			audio.trackInfoAlbum = trackMetadata.getAlbum();
			audio.trackInfoYear = trackMetadata.getYear();
		}
		else
		{
			audio.trackInfoArtist = "";
			audio.trackInfoAlbum = "";
			audio.trackInfoYear = "";
		}
		
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.getDetail();

		audio.trackInfoScrollY = 0;		
		audio.showingTrackInfo = true;
		
		audio.pendingTrackInfoItem = null;
		// dialog 2: track info
		audio.showDialog(Audio68873.TRACK_INFO_DIALOG);
		Analytics.reportEvent("Audio", "Show Track Info", "MediaMetadata");
	}
}
