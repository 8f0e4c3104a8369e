package com.zenbetro.mp3;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the tags of a track packed in the app's assets, through MediaMetadataRetriever, and hands
 * them to the callback (null when the file cannot be read).
 */
final class AssetInfoTask extends TrackInfoTask<AssetFileDescriptor, TrackMetadata> {

	private final MetadataCallback callback;

	AssetInfoTask(MetadataCallback callback) {
		this.callback = callback;
	}

	@Override
	protected TrackMetadata doInBackground(AssetFileDescriptor... files) {
		// Only the first descriptor is read; any others are ignored.
		AssetFileDescriptor file = files[0];
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try {
			// The offset and length select the asset's bytes within a file descriptor that may
			// cover a larger file.
			retriever.setDataSource(file.getFileDescriptor(), file.getStartOffset(), file.getLength());
			return TrackMetadata.from(retriever);
		} catch (RuntimeException ex) {
			return null;
		} finally {
			try {
				retriever.release();
				// The descriptor is closed here, so the caller must not use it again.
				file.close();
			} catch (IOException ex) {
				// Nothing more to free.
			}
		}
	}

	@Override
	protected void onPostExecute(TrackMetadata metadata) {
		// Runs on the main thread, so the callback can touch views.
		callback.onMetadataLoaded(metadata);
	}
}
