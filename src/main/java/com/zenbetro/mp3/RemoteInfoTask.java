package com.zenbetro.mp3;

import android.media.MediaMetadataRetriever;

import java.io.IOException;
import java.util.HashMap;

/**
 * Reads the tags of a track on a web server, through MediaMetadataRetriever, and hands them to the
 * callback (null when the file cannot be read).
 */
final class RemoteInfoTask extends TrackInfoTask<String, TrackMetadata> {

	private final MetadataCallback callback;

	RemoteInfoTask(MetadataCallback callback) {
		this.callback = callback;
	}

	@Override
	protected TrackMetadata doInBackground(String... uris) {
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try {
			// An empty header map is sent with the request.
			retriever.setDataSource(uris[0], new HashMap<String, String>());
			return TrackMetadata.from(retriever);
		} catch (RuntimeException ex) {
			return null;
		} finally {
			try {
				// In finally, so the retriever is released on success and on failure alike.
				retriever.release();
			} catch (IOException ex) {
				// Nothing more to free.
			}
		}
	}

	@Override
	protected void onPostExecute(TrackMetadata metadata) {
		callback.onMetadataLoaded(metadata);
	}
}
