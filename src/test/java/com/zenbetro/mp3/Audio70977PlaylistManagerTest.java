/*
 * Tests the playlist manager intent service under Robolectric by building it with one job intent
 * (LOAD, EXPAND, SAVE or CANCEL), running the job on the test thread and reading the broadcasts it
 * sent. A MockWebServer serves as the HTTP proxy, so the remote M3U fetched during EXPAND comes
 * from it. The manager's current playlist is static, so each test sets or clears it before a job
 * and reads it afterwards. Save-then-load pairs go through the JSON file in the app's files
 * folder, and cancel tests deliver CANCEL through onStartCommand before the queued job is handled.
 */
package com.zenbetro.mp3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.IntentServiceController;

/**
 * The playlist manager's jobs, each started by an intent as Audio70977 starts it.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio70977PlaylistManagerTest {

	/**
	 * Actions and broadcasts are these prefixes plus a name, e.g. ACTION + "LOAD"; extras use
	 * their own prefix, which lacks the Audio70977 part.
	 */
	static final String ACTION = "com.zenbetro.mp3.Audio70977.PlaylistManager.action.";
	static final String BROADCAST = "com.zenbetro.mp3.Audio70977.PlaylistManager.broadcast.";
	static final String EXTRA = "com.zenbetro.mp3.PlaylistManager.extra.";
	static final String FILE = "Audio70977_playlist.json";
	/**
	 * Two tracks: "Newsroom - Headlines" splits at " - " into artist and title, while "-1,Night
	 * radio" has no dash, so its whole name is the title and -1 marks a live stream.
	 */
	static final String M3U = "#EXTM3U\n#PLAYLIST:Evening\n"
		+ "#EXTINF:2,Newsroom - Headlines\nhttp://media.example.com/audio70977/headlines.ogg\n"
		+ "#EXTINF:-1,Night radio\nhttp://stream.example.com/night\n";

	private final MockWebServer server = new MockWebServer();
	private Application app;

	@Before
	public void setUp() throws Exception {
		app = RuntimeEnvironment.getApplication();
		server.start();
		// With the mock server as the plain HTTP proxy, the example.com addresses are answered by
		// it, and each request line carries the full URL.
		System.setProperty("http.proxyHost", server.getHostName());
		System.setProperty("http.proxyPort", String.valueOf(server.getPort()));
		// The current playlist outlives a test, so it is cleared here to keep one test's playlist
		// out of the next.
		Audio70977_PlaylistManager.setCurrentPlaylist(null);
	}

	@After
	public void tearDown() throws Exception {
		System.clearProperty("http.proxyHost");
		System.clearProperty("http.proxyPort");
		server.shutdown();
	}

	/** Runs one request through the manager and returns what it broadcast. */
	private List<Intent> run(Intent intent) {
		// Broadcasts accumulate on the application's shadow across runs; counting first lets run
		// return only the ones this job sent.
		int before = shadowOf(app).getBroadcastIntents().size();
		// create() followed by handleIntent() runs onHandleIntent synchronously, so every
		// broadcast has been sent when this returns.
		Robolectric.buildIntentService(Audio70977_PlaylistManager.class, intent).create().handleIntent();
		List<Intent> sent = shadowOf(app).getBroadcastIntents();
		return new ArrayList<Intent>(sent.subList(before, sent.size()));
	}

	private static Intent load(String filename, long maxAge) {
		return new Intent(ACTION + "LOAD").putExtra(EXTRA + "FILENAME", filename)
			.putExtra(EXTRA + "MAX_AGE_MILLISECS", maxAge);
	}

	/** The shell the screen hands over before EXPAND, and the intent it sends. */
	private Intent expand(boolean save) {
		// Only a folder and a refresh mode are given; the tracks come from the resource arrays and
		// the remote playlist during EXPAND.
		Audio70977_PlaylistManager.setCurrentPlaylist(new PlaylistBuilder(app)
			.setFolder("Audio70977/playlist_488280_503402_70977")
			.setRefreshMode(PlaylistRefreshMode.AUTOMATIC).build());
		return new Intent(ACTION + "EXPAND")
			.putExtra(EXTRA + "FILES_RES_ID", R.array.Audio70977_track_files)
			.putExtra(EXTRA + "TITLES_RES_ID", R.array.Audio70977_track_titles)
			.putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Audio70977_track_descriptions)
			.putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Audio70977_track_types)
			.putExtra(EXTRA + "FILENAME", FILE)
			.putExtra(EXTRA + "SAVE_AFTER_EXPANDING", save);
	}

	/**
	 * Five tracks from the resource arrays, the one at index 3 being a live stream, as the load
	 * test expects.
	 */
	private Playlist staticPlaylist() {
		return new PlaylistBuilder(app).setFolder("Audio70977/playlist_488280_503402_70977")
			.setTracks(app, R.array.Audio70977_track_files, R.array.Audio70977_track_titles,
				R.array.Audio70977_track_descriptions, R.array.Audio70977_track_types)
			.setRepeatMode(RepeatMode.ALL_TRACKS).build();
	}

	private void saveFile(Playlist playlist) {
		Audio70977_PlaylistManager.setCurrentPlaylist(playlist);
		run(new Intent(ACTION + "SAVE").putExtra(EXTRA + "FILENAME", FILE));
	}

	@Test
	public void loadPublishesAFreshSavedPlaylist() {
		saveFile(staticPlaylist());
		// Clearing after the save means the later assertions only pass if the load publishes a new
		// playlist.
		Audio70977_PlaylistManager.setCurrentPlaylist(null);

		// A file saved moments ago is younger than 60000 ms, so it counts as fresh and is
		// published.
		List<Intent> sent = run(load(FILE, 60000));

		assertEquals(BROADCAST + "PLAYLIST_LOADED", sent.get(0).getAction());
		Playlist loaded = Audio70977_PlaylistManager.getCurrentPlaylist();
		assertEquals(5, loaded.size());
		assertEquals("http://stream.example.com/live70977", loaded.getUri(3));
		assertEquals(MediaSource.STREAM, loaded.getItem(3).getSource());
		assertEquals(RepeatMode.ALL_TRACKS, loaded.getRepeatMode());
	}

	@Test
	public void loadReportsStaleMissingAndUnnamedFiles() throws Exception {
		saveFile(staticPlaylist());
		File file = new File(app.getFilesDir(), FILE);
		JSONObject saved = new JSONObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
		// Backdating the timestamp by two days (2 × 86400000 ms) puts it past the one-day maximum
		// used below.
		saved.put("timestamp", System.currentTimeMillis() - 2 * 86400000L);
		try (FileOutputStream out = new FileOutputStream(file)) {
			out.write(saved.toString().getBytes(StandardCharsets.UTF_8));
		}
		Audio70977_PlaylistManager.setCurrentPlaylist(null);

		// A stale file is reported as PLAYLIST_NOT_LOADED with STATUS "STALE", and no playlist is
		// published.
		Intent stale = run(load(FILE, 86400000L)).get(0);
		assertEquals(BROADCAST + "PLAYLIST_NOT_LOADED", stale.getAction());
		assertEquals("STALE", stale.getStringExtra(EXTRA + "STATUS"));
		assertNull(Audio70977_PlaylistManager.getCurrentPlaylist());

		Intent missing = run(load("nothing.json", 86400000L)).get(0);
		assertEquals(BROADCAST + "PLAYLIST_NOT_LOADED", missing.getAction());
		assertEquals("NOT_FOUND", missing.getStringExtra(EXTRA + "STATUS"));

		// An empty file name is treated differently from a missing file: an ERROR broadcast with
		// ERROR_LOADING rather than NOT_FOUND.
		Intent unnamed = run(load("", 86400000L)).get(0);
		assertEquals(BROADCAST + "ERROR", unnamed.getAction());
		assertEquals("ERROR_LOADING", unnamed.getStringExtra(EXTRA + "STATUS"));
	}

	@Test
	public void expandFetchesTheRemotePlaylistAndSavesTheResult() throws Exception {
		server.enqueue(new MockResponse().setBody(M3U));

		List<Intent> sent = run(expand(true));

		// Through a proxy the request line's second token is the absolute URL, which shows which
		// remote playlist the manager asked for.
		assertEquals("http://media.example.com/audio70977/evening.m3u",
			server.takeRequest().getRequestLine().split(" ")[1]);
		// With SAVE_AFTER_EXPANDING true, the expansion is announced before the save.
		assertEquals(BROADCAST + "PLAYLIST_EXPANDED", sent.get(0).getAction());
		assertEquals(BROADCAST + "PLAYLIST_SAVED", sent.get(1).getAction());
		Playlist expanded = Audio70977_PlaylistManager.getCurrentPlaylist();
		assertEquals("Audio70977/playlist_488280_503402_70977", expanded.getId());
		// Six items, of which items 4 and 5 come from the M3U: the titled file and the live
		// stream.
		assertEquals(6, expanded.size());
		AudioItem fetched = expanded.getItem(4);
		assertEquals("Headlines", fetched.getTitle());
		assertEquals("Newsroom", fetched.getArtist());
		assertEquals(MediaSource.FILE, fetched.getSource());
		assertEquals(MediaSource.STREAM, expanded.getItem(5).getSource());
		assertTrue(new File(app.getFilesDir(), FILE).exists());
	}

	@Test
	public void expandFailsWhenTheRemotePlaylistCannotBeFetched() {
		server.enqueue(new MockResponse().setResponseCode(404));

		List<Intent> sent = run(expand(false));

		assertEquals(BROADCAST + "ERROR", sent.get(0).getAction());
		assertEquals("ERROR_EXPANDING", sent.get(0).getStringExtra(EXTRA + "STATUS"));
		// After a 404 the shell stays published with no tracks.
		assertEquals(0, Audio70977_PlaylistManager.getCurrentPlaylist().size());
	}

	@Test
	public void saveWritesTheCurrentPlaylistThatLoadReadsBack() {
		Playlist playlist = staticPlaylist();
		// A non-zero index and a shuffled order make the round trip prove that "currentIndex" and
		// "order" are written and read back, not rebuilt.
		playlist.setCurrentIndex(2);
		playlist.setPlaylistMode(PlaylistMode.SHUFFLE);
		playlist.shuffle();
		Audio70977_PlaylistManager.setCurrentPlaylist(playlist);

		List<Intent> sent = run(new Intent(ACTION + "SAVE").putExtra(EXTRA + "FILENAME", FILE));

		assertEquals(BROADCAST + "PLAYLIST_SAVED", sent.get(0).getAction());
		assertEquals(FILE, sent.get(0).getStringExtra(EXTRA + "FILENAME"));
		// The file was just written, so this load with a maximum age of 0 must still publish it
		// for the assertions below.
		run(load(FILE, 0));
		Playlist back = Audio70977_PlaylistManager.getCurrentPlaylist();
		assertTrue(back.isSamePlaylist(playlist));
		assertTrue(back.hasSameOrder(playlist));
		assertEquals(2, back.getCurrentIndex());
		assertEquals(PlaylistMode.SHUFFLE, back.getPlaylistMode());
		assertEquals("Track two", back.getItem(1).getTitle());
	}

	@Test
	public void cancelStopsALoadBeforeItIsPublished() {
		saveFile(staticPlaylist());
		// A distinct playlist is published beforehand so assertSame can show the cancelled load
		// replaced nothing.
		Playlist before = new PlaylistBuilder(app).setFolder("other").build();
		Audio70977_PlaylistManager.setCurrentPlaylist(before);
		int sentBefore = shadowOf(app).getBroadcastIntents().size();
		IntentServiceController<Audio70977_PlaylistManager> controller =
			Robolectric.buildIntentService(Audio70977_PlaylistManager.class, load(FILE, 0)).create();

		// CANCEL arrives through onStartCommand before the queued LOAD runs, so the job finds
		// itself cancelled when handleIntent starts it.
		controller.get().onStartCommand(new Intent(ACTION + "CANCEL"), 0, 1);
		controller.handleIntent();

		List<Intent> sent = shadowOf(app).getBroadcastIntents();
		// Exactly one broadcast: the CANCELLED_LOADING error, and no PLAYLIST_LOADED.
		assertEquals(sentBefore + 1, sent.size());
		assertEquals(BROADCAST + "ERROR", sent.get(sentBefore).getAction());
		assertEquals("CANCELLED_LOADING", sent.get(sentBefore).getStringExtra(EXTRA + "STATUS"));
		assertSame(before, Audio70977_PlaylistManager.getCurrentPlaylist());
	}

	@Test
	public void cancelStopsAnExpandWithOneBroadcast() {
		IntentServiceController<Audio70977_PlaylistManager> controller =
			Robolectric.buildIntentService(Audio70977_PlaylistManager.class, expand(false)).create();
		// Counting after create() leaves out anything sent while the service was being built.
		int sentBefore = shadowOf(app).getBroadcastIntents().size();

		controller.get().onStartCommand(new Intent(ACTION + "CANCEL"), 0, 1);
		controller.handleIntent();

		List<Intent> sent = shadowOf(app).getBroadcastIntents();
		assertEquals(sentBefore + 1, sent.size());
		assertEquals("CANCELLED_EXPANDING", sent.get(sentBefore).getStringExtra(EXTRA + "STATUS"));
		// The status is also kept in the manager's preferences, where readStatus finds it after
		// the job.
		assertEquals(PlaylistStatus.CANCELLED_EXPANDING, Audio70977_PlaylistManager.readStatus(app));
	}

	@Test
	public void statusChecksReadTheStatusOfTheRunningJob() {
		final boolean[] during = new boolean[3];
		// The dispatcher runs while the manager waits for the M3U, so the checks inside it see the
		// status in the middle of the expansion.
		server.setDispatcher(new Dispatcher() {
			@Override
			public MockResponse dispatch(RecordedRequest request) {
				during[0] = Audio70977_PlaylistManager.isExpanding(app);
				during[1] = Audio70977_PlaylistManager.isLoadingOrExpanding(app);
				during[2] = Audio70977_PlaylistManager.isSavingOrExpanding(app);
				return new MockResponse().setBody(M3U);
			}
		});

		run(expand(false));

		// All three checks held during the fetch, since each one covers EXPANDING.
		assertTrue(during[0] && during[1] && during[2]);
		// Once the job ends, the status is EXPANDED and none of the three checks hold.
		assertEquals(PlaylistStatus.EXPANDED, Audio70977_PlaylistManager.readStatus(app));
		assertFalse(Audio70977_PlaylistManager.isExpanding(app));
		assertFalse(Audio70977_PlaylistManager.isLoadingOrExpanding(app));
		assertFalse(Audio70977_PlaylistManager.isSavingOrExpanding(app));
	}
}
