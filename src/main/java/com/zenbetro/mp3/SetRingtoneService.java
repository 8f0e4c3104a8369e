package com.zenbetro.mp3;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * Makes a track the ringtone, notification or alarm sound: adds it to the MediaStore in the shared
 * storage folder for that sound type, copies the track there (from the playlist's asset folder, or
 * from its URL) and sets it with RingtoneManager. It broadcasts RINGTONE_SET when done, ERROR when
 * it cannot.
 */
public class SetRingtoneService extends IntentService {

	public SetRingtoneService() {
		super("SetRingtoneService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		AudioItem item = intent.getParcelableExtra("com.zenbetro.mp3.SetRingtoneService.AUDIO_ITEM");
		String folder = intent.getStringExtra("com.zenbetro.mp3.SetRingtoneService.AUDIO_FOLDER");
		// Without the extra the sound becomes the ringtone. An unknown type is stored in the
		// ringtones folder.
		int type = intent.getIntExtra("com.zenbetro.mp3.SetRingtoneService.RINGTONE_TYPE",
			RingtoneManager.TYPE_RINGTONE);
		// Stays ERROR unless every step through setActualDefaultRingtoneUri succeeds, so any
		// IOException sends ERROR.
		String result = "com.zenbetro.mp3.SetRingtoneService.ERROR";

		try {
			// Asset paths join folder and URI, e.g. "music" and "a.mp3" give "music/a.mp3". The
			// source is opened before the MediaStore row is added, so a missing source adds no
			// row.
			InputStream in = item.isAsset()
				? getAssets().open(folder + "/" + item.getUri())
				: new URL(item.getUri()).openStream();
			// The display name is the URI's last segment, e.g. "a/b/song.mp3" gives "song.mp3".
			Uri uri = addToMediaStore(Uri.parse(item.getUri()).getLastPathSegment(),
				item.getTitle(), type);
			copy(in, getContentResolver().openOutputStream(uri));
			// This runs only after the copy has finished, because a copy error throws past it.
			RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
			result = "com.zenbetro.mp3.SetRingtoneService.RINGTONE_SET";
		} catch (IOException e) {
			Log.w("SetRingtoneService", "Unable to copy " + item.getUri(), e);
		}

		// Exactly one broadcast is sent per intent, whatever the result.
		sendBroadcast(new Intent(result));
	}

	/** The shared folder that holds sounds of a RingtoneManager type. */
	private static String getDirectory(int type) {
		switch (type) {
			case RingtoneManager.TYPE_NOTIFICATION:
				return Environment.DIRECTORY_NOTIFICATIONS;
			case RingtoneManager.TYPE_ALARM:
				return Environment.DIRECTORY_ALARMS;
			default:
				return Environment.DIRECTORY_RINGTONES;
		}
	}

	/** Adds a sound of the type to the MediaStore and returns its content URI. */
	private Uri addToMediaStore(String fileName, String title, int type) {
		ContentValues values = new ContentValues();
		values.put(MediaStore.MediaColumns.DISPLAY_NAME, fileName);
		values.put(MediaStore.MediaColumns.TITLE, title);
		values.put(MediaStore.MediaColumns.RELATIVE_PATH, getDirectory(type));
		// For the three known types exactly one of these flags is true.
		values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
		values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION,
			type == RingtoneManager.TYPE_NOTIFICATION);
		values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
		values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
		return getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
	}

	private static void copy(InputStream in, OutputStream out) throws IOException {
		try {
			byte[] buffer = new byte[8192];
			int count;
			// read returns -1 only at the end of the stream. Short reads are written with their
			// count.
			while ((count = in.read(buffer)) != -1) {
				out.write(buffer, 0, count);
			}
		} finally {
			in.close();
			out.close();
		}
	}
}
