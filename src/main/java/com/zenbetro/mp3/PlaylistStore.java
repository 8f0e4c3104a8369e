package com.zenbetro.mp3;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Saves one playlist as JSON in the app's files, with the time it was saved, and reads it back.
 * A load may be cancelled from another thread by setting state to CANCELLED; the load then stops
 * before it reads the playlist.
 */
final class PlaylistStore {

	/** The state of the last load or save. */
	volatile TaskState state = TaskState.PENDING;

	/** When the loaded or saved playlist was saved, in milliseconds since the epoch. */
	long timestamp;

	/** The playlist to save, or the JSON form of the one loaded. */
	private Playlist playlist;
	private JSONObject json;

	PlaylistStore() {
	}

	PlaylistStore(Playlist playlist) {
		this.playlist = playlist;
	}

	/**
	 * Reads the playlist saved under filename.
	 *
	 * @throws java.io.FileNotFoundException when there is no such file
	 * @throws IOException when it cannot be read or is not a saved playlist
	 */
	void load(Context context, String filename) throws IOException {
		// A missing file throws here, before the try, so state is left as it was rather than
		// FAILED.
		FileInputStream in = context.openFileInput(filename);
		if (state == TaskState.CANCELLED) {
			in.close();
			// json stays unset when the load is cancelled. getPlaylist needs a FINISHED load.
			return;
		}
		state = TaskState.RUNNING;
		try {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			// The cancel flag is checked after each chunk of up to 4 KB.
			for (int n; (n = in.read(buffer)) != -1 && state != TaskState.CANCELLED; ) {
				bytes.write(buffer, 0, n);
			}
			if (state == TaskState.CANCELLED) {
				// The finally block still closes the stream on this return.
				return;
			}
			JSONObject saved = new JSONObject(bytes.toString("UTF-8"));
			timestamp = saved.getLong("timestamp");
			json = saved.getJSONObject("playlist");
			state = TaskState.FINISHED;
		} catch (JSONException e) {
			state = TaskState.FAILED;
			// A JSON error is reported as an IOException carrying the cause.
			throw new IOException("Not a saved playlist: " + filename, e);
		} catch (IOException e) {
			state = TaskState.FAILED;
			throw e;
		} finally {
			in.close();
		}
	}

	/**
	 * The playlist read by load.
	 */
	Playlist getPlaylist(Context context) {
		try {
			JSONArray items = json.getJSONArray("tracks");
			List<AudioItem> tracks = new ArrayList<AudioItem>();
			for (int i = 0; i < items.length(); i++) {
				JSONObject item = items.getJSONObject(i);
				// uri and source are required. A missing title or detail reads as "", and a
				// missing artist, album or year as null. source is the enum name written by save,
				// so renaming a MediaSource constant makes older files unreadable.
				tracks.add(new AudioItem(item.getString("uri"), item.optString("title"),
					item.optString("detail"), MediaSource.valueOf(item.getString("source")),
					item.optString("artist", null), item.optString("album", null),
					item.optString("year", null)));
			}
			JSONArray savedOrder = json.getJSONArray("order");
			int[] order = new int[savedOrder.length()];
			for (int i = 0; i < order.length; i++) {
				order[i] = savedOrder.getInt(i);
			}
			// A fresh builder is PENDING, so build() returns a playlist here.
			return new PlaylistBuilder(json.optString("id", null), json.optString("name", null))
				.setDescription(json.optString("description", null))
				.setCreated(json.getLong("created"))
				.setOwner(json.optString("owner", null))
				.setRefreshMode(json.has("refreshMode")
					? PlaylistRefreshMode.valueOf(json.getString("refreshMode")) : null)
				.setPlaylistMode(PlaylistMode.valueOf(json.getString("playlistMode")))
				.setRepeatMode(RepeatMode.valueOf(json.getString("repeatMode")))
				.setTracks(tracks)
				.setOrder(order)
				.setCurrentIndex(json.getInt("currentIndex"))
				.build();
		} catch (JSONException e) {
			e.printStackTrace();
			state = TaskState.FAILED;
			return null;
		}
	}

	/**
	 * Writes the playlist given to the constructor under filename, stamped with the time now.
	 */
	void save(Context context, String filename) throws IOException {
		state = TaskState.RUNNING;
		try {
			JSONArray tracks = new JSONArray();
			for (AudioItem item : playlist.getTracks()) {
				// org.json drops a key whose value is null, so a null artist, album or year is
				// left out and reads back as null.
				tracks.put(new JSONObject()
					.put("uri", item.getUri())
					.put("title", item.getTitle())
					.put("detail", item.getDetail())
					.put("source", item.getSource().name())
					.put("artist", item.getArtist())
					.put("album", item.getAlbum())
					.put("year", item.getYear()));
			}
			JSONArray order = new JSONArray();
			for (int position : playlist.getOrder()) {
				order.put(position);
			}
			JSONObject saved = new JSONObject()
				.put("id", playlist.getId())
				.put("name", playlist.getName())
				.put("description", playlist.getDescription())
				.put("created", playlist.getCreated())
				.put("owner", playlist.getOwner())
				.put("refreshMode", playlist.getRefreshMode() != null ? playlist.getRefreshMode().name() : null)
				.put("playlistMode", playlist.getPlaylistMode().name())
				.put("repeatMode", playlist.getRepeatMode().name())
				.put("currentIndex", playlist.getCurrentIndex())
				.put("order", order)
				.put("tracks", tracks);
			// This is the save time, separate from the playlist's own created time.
			timestamp = System.currentTimeMillis();
			// The file holds {"timestamp": ..., "playlist": {...}}, the layout load expects.
			String text = new JSONObject().put("timestamp", timestamp).put("playlist", saved).toString();
			// The file is opened only after the JSON is fully built, so a JSON error leaves the
			// old file untouched. MODE_PRIVATE replaces the file's content.
			FileOutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE);
			try {
				out.write(text.getBytes("UTF-8"));
			} finally {
				out.close();
			}
			// FINISHED is set only after the stream has closed without error.
			state = TaskState.FINISHED;
		} catch (JSONException e) {
			state = TaskState.FAILED;
			throw new IOException("Cannot write playlist " + filename, e);
		} catch (IOException e) {
			state = TaskState.FAILED;
			throw e;
		}
	}

	boolean isCancelled() { return state == TaskState.CANCELLED; }
	boolean hasError() { return state == TaskState.FAILED; }
	boolean isRunning() { return state == TaskState.RUNNING; }
	boolean isPending() { return state == TaskState.PENDING; }
}
