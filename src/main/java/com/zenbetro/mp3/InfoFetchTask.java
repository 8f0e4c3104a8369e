package com.zenbetro.mp3;

import android.net.Uri;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Fetches a live stream's status page over HTTP: /7.html on the stream's own server, asked for
 * with a browser's User-Agent, as SHOUTcast servers answer only those. The listener gets what the
 * page tells (StreamInfo.empty() when the server cannot be reached or gives no status).
 */
final class InfoFetchTask extends TrackInfoTask<String, StreamInfo> {

	/**
	 * Used for both the connect and the read timeout, in milliseconds (10 seconds each).
	 */
	static final int TIMEOUT = 10000;

	private final StreamInfoListener listener;

	InfoFetchTask(StreamInfoListener listener) {
		this.listener = listener;
	}

	@Override
	protected StreamInfo doInBackground(String... uris) {
		Uri stream = Uri.parse(uris[0]);
		HttpURLConnection connection = null;
		try {
			URL page = new URL(stream.getScheme() + "://" + stream.getEncodedAuthority() + "/7.html");
			connection = (HttpURLConnection) page.openConnection();
			connection.setConnectTimeout(TIMEOUT);
			connection.setReadTimeout(TIMEOUT);
			connection.setRequestProperty("User-Agent", "Mozilla/5.0");
			// Any answer other than 200 counts as no status.
			if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
				return StreamInfo.empty();
			}
			InputStream in = connection.getInputStream();
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			byte[] buffer = new byte[1024];
			// Reading stops once the task is cancelled, and whatever was read by then is still
			// parsed.
			for (int n; (n = in.read(buffer)) != -1 && !isCancelled(); ) {
				body.write(buffer, 0, n);
			}
			in.close();
			return StreamInfo.parse(body.toString("UTF-8"));
		} catch (IOException ex) {
			return StreamInfo.empty();
		} finally {
			if (connection != null) {
				// This runs on every path out, including the early return.
				connection.disconnect();
			}
		}
	}

	@Override
	protected void onPostExecute(StreamInfo info) {
		listener.onStreamInfoLoaded(info);
	}
}
