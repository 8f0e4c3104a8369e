/*
 * Hands SetRingtoneService the intent a context menu would send, running its handler straight away
 * through Robolectric's intent-service controller. Each test then reads the result through the
 * default sound URI, that URI's MediaStore row and content, and the last broadcast the app sent. A
 * MockWebServer set as the JVM's HTTP proxy answers for the remote address, so a test decides the
 * response and can see which host was asked for. The packaged track is read from the assets under
 * FOLDER.
 */
package com.zenbetro.mp3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.provider.MediaStore;

import java.io.InputStream;
import java.util.List;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Sends SetRingtoneService the intent a screen's context menu sends, for a packaged track and for
 * a remote file that a local server answers in place of its host.
 */
@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {
	/**
	 * The asset folder that goes in the intent; packaged tracks are named relative to it, as in
	 * FOLDER + "/track01.ogg".
	 */
	private static final String FOLDER = "Audio70977/playlist_488280_503402_70977";
	/**
	 * The proxy settings in setUp send this address to the local server, so its host is never
	 * reached.
	 */
	private static final String REMOTE = "http://media.example.com/audio70977/interview.ogg";

	private Application app;
	private MockWebServer server;

	@Before
	public void setUp() throws Exception {
		app = RuntimeEnvironment.getApplication();
		server = new MockWebServer();
		server.start();
		// These JVM-wide proxy properties route plain HTTP URL connections through the server,
		// which keeps the Host header of the remote address; tearDown clears them so they do not
		// reach later tests.
		System.setProperty("http.proxyHost", server.getHostName());
		System.setProperty("http.proxyPort", String.valueOf(server.getPort()));
	}

	@After
	public void tearDown() throws Exception {
		System.clearProperty("http.proxyHost");
		System.clearProperty("http.proxyPort");
		server.shutdown();
	}

	private void setRingtone(AudioItem item, int type) {
		Intent intent = new Intent(app, SetRingtoneService.class)
			.putExtra("com.zenbetro.mp3.SetRingtoneService.AUDIO_ITEM", item)
			.putExtra("com.zenbetro.mp3.SetRingtoneService.AUDIO_FOLDER", FOLDER)
			.putExtra("com.zenbetro.mp3.SetRingtoneService.RINGTONE_TYPE", type);
		// handleIntent runs the service's work on the calling thread, so the checks can follow
		// without waiting.
		Robolectric.buildIntentService(SetRingtoneService.class, intent).create().handleIntent();
	}

	private String lastBroadcast() {
		List<Intent> sent = shadowOf(app).getBroadcastIntents();
		// Returns the action of the most recent broadcast only.
		return sent.get(sent.size() - 1).getAction();
	}

	/** The sound set for the type: its folder, name and flag in the MediaStore, and its bytes. */
	private String soundSet(int type, String flagColumn) throws Exception {
		// Builds "folder name flag hash" from the URI's MediaStore row and the stored bytes, for
		// example "Alarms interview.ogg 1 " followed by the body's hash.
		Uri uri = RingtoneManager.getActualDefaultRingtoneUri(app, type);
		String row;
		try (Cursor c = app.getContentResolver().query(uri, new String[] {
				MediaStore.MediaColumns.RELATIVE_PATH, MediaStore.MediaColumns.DISPLAY_NAME, flagColumn },
				null, null, null)) {
			c.moveToFirst();
			row = c.getString(0) + " " + c.getString(1) + " " + c.getInt(2);
		}
		try (InputStream in = app.getContentResolver().openInputStream(uri)) {
			// ISO-8859-1 maps each byte to one char, so the hash follows the raw bytes exactly.
			return row + " " + new String(in.readAllBytes(), "ISO-8859-1").hashCode();
		}
	}

	@Test
	public void packagedTrackBecomesTheRingtone() throws Exception {
		setRingtone(new AudioItem("track01.ogg", "Track one", "", MediaSource.ASSET, null, null, null),
			RingtoneManager.TYPE_RINGTONE);

		String bytes;
		// The expected bytes are read from the same asset the service copies.
		try (InputStream asset = app.getAssets().open(FOLDER + "/track01.ogg")) {
			bytes = new String(asset.readAllBytes(), "ISO-8859-1");
		}
		assertEquals("Ringtones track01.ogg 1 " + bytes.hashCode(),
			soundSet(RingtoneManager.TYPE_RINGTONE, MediaStore.Audio.AudioColumns.IS_RINGTONE));
		assertEquals("com.zenbetro.mp3.SetRingtoneService.RINGTONE_SET", lastBroadcast());
	}

	@Test
	public void remoteFileIsFetchedAndBecomesTheAlarm() throws Exception {
		server.enqueue(new MockResponse().setBody("OggS remote"));
		setRingtone(new AudioItem(REMOTE, "Interview", "", MediaSource.FILE, null, null, null),
			RingtoneManager.TYPE_ALARM);

		// takeRequest returns the request the server received; its Host header shows that the
		// service asked for the remote address.
		assertEquals("media.example.com", server.takeRequest().getHeader("Host"));
		assertEquals("Alarms interview.ogg 1 " + "OggS remote".hashCode(),
			soundSet(RingtoneManager.TYPE_ALARM, MediaStore.Audio.AudioColumns.IS_ALARM));
		assertEquals("com.zenbetro.mp3.SetRingtoneService.RINGTONE_SET", lastBroadcast());
	}

	@Test
	public void trackThatCannotBeFetchedGivesAnError() {
		// A 404 leaves the notification sound unset, and the service's last broadcast is ERROR.
		server.enqueue(new MockResponse().setResponseCode(404));
		setRingtone(new AudioItem(REMOTE, "Interview", "", MediaSource.FILE, null, null, null),
			RingtoneManager.TYPE_NOTIFICATION);

		assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_NOTIFICATION));
		assertEquals("com.zenbetro.mp3.SetRingtoneService.ERROR", lastBroadcast());
	}
}
