/*
 * Tests the audio cache service under Robolectric in two ways: starting its intents, and calling
 * the instance taken from its binder. After each step the test pumps until no work is left, then
 * checks the broadcasts sent, the state kept for each URI and the files on disk. setUp points the
 * JVM's HTTP proxy at a local MockWebServer, so the media.example.com address is answered locally.
 * It also records each broadcast of eight cache actions in heard. AsyncTask work goes to a paused
 * executor, so background jobs run only when settle or runAll drains it. tearDown restores the
 * download switch and the proxy properties.
 */
package com.zenbetro.mp3;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okio.Buffer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/**
 * The cache service's jobs as the screens ask for them: intents and calls on the bound service,
 * with the saver, loader and downloader started from the service's own intents and a local
 * server standing in for the remote host.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
	private static final String URI = "http://media.example.com/audio/track1.mp3";
	/**
	 * Prefixes shared by the service's names: extras are X plus a key, and actions and broadcasts
	 * are CACHE plus "action." or "broadcast." and a word.
	 */
	private static final String X = "com.zenbetro.mp3.extra.";
	private static final String CACHE = "com.zenbetro.mp3.AudioCache.";

	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * Holds background tasks until runAll, which returns how many it ran; settle loops on that
	 * count.
	 */
	private final PausedExecutorService executor = new PausedExecutorService();
	/**
	 * Controllers by class name, so a second start of the same service reaches the same instance;
	 * setUp seeds it with the cache service itself.
	 */
	private final Map<String, ServiceController<? extends Service>> running = new HashMap<>();
	/**
	 * Every recorded broadcast in arrival order, STATUS_CHANGE included; tests clear it between
	 * phases to check only what followed.
	 */
	private final List<Intent> heard = new ArrayList<>();
	private MockWebServer server;
	private AudioCacheService service;
	/**
	 * Raised before each startCommand so every start gets a distinct id.
	 */
	private int startId;

	@Before
	public void setUp() throws Exception {
		// Must come before the service is built, so any task it starts lands on the paused
		// executor rather than running at once.
		ShadowPausedAsyncTask.overrideExecutor(executor);
		server = new MockWebServer();
		server.start();
		System.setProperty("http.proxyHost", server.getHostName());
		System.setProperty("http.proxyPort", String.valueOf(server.getPort()));
		IntentFilter filter = new IntentFilter();
		for (String action : new String[] {"DOWNLOADING", "DOWNLOADED", "ALREADY_IN_CACHE", "DELETED",
				"ERROR", "LOADED", "SAVED", "STATUS_CHANGE"}) {
			filter.addAction(CACHE + "broadcast." + action);
		}
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		app.registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				heard.add(intent);
			}
		}, filter, Context.RECEIVER_NOT_EXPORTED);
		// Only created, not started; start() later hands intents to this same controller through
		// running.
		ServiceController<AudioCacheService> controller = Robolectric.buildService(AudioCacheService.class).create();
		running.put(AudioCacheService.class.getName(), controller);
		// taken from its binder, as the screens' connections take it
		service = (AudioCacheService) ((ServiceBinder) controller.get().onBind(new Intent())).getService();
	}

	@After
	public void tearDown() throws Exception {
		AppSettings.downloadEnabled = true;
		System.clearProperty("http.proxyHost");
		System.clearProperty("http.proxyPort");
		server.shutdown();
	}

	/** Starts the intent on the one instance of its service, as Android does. */
	private void start(Intent intent) throws Exception {
		// The intent must name a component; cacheIntent always sets one, and getNextStartedService
		// returns the app's own started intents.
		String name = intent.getComponent().getClassName();
		ServiceController<? extends Service> controller = running.get(name);
		if (controller == null) {
			controller = Robolectric.buildService(Class.forName(name).asSubclass(Service.class), intent).create();
			running.put(name, controller);
		}
		// Each delivery goes to the stored instance, as Android sends repeat starts to one running
		// service.
		controller.withIntent(intent).startCommand(0, ++startId);
	}

	private void startRequested() throws Exception {
		// getNextStartedService is asked again after each start, so services started while one is
		// being started are also delivered.
		for (Intent next; (next = shadowOf(app).getNextStartedService()) != null; ) start(next);
	}

	/** Runs started services, background work and broadcasts until nothing is left. */
	private void settle() throws Exception {
		// Each pass delivers main-thread work (broadcasts, posted results), starts what was
		// requested, then runs queued tasks. It repeats while any task ran, because a task can
		// post more work or start another service.
		do {
			shadowOf(Looper.getMainLooper()).idle();
			startRequested();
		} while (executor.runAll() > 0);
		// Catches main-thread work posted by the last round of starts.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private Intent cacheIntent(String action) {
		return new Intent(CACHE + "action." + action, null, app, AudioCacheService.class);
	}

	/** The broadcasts heard, as "ACTION extra" with the FILENAME or FILE extra, STATUS_CHANGE left out. */
	private List<String> heard() {
		List<String> list = new ArrayList<>();
		for (Intent intent : heard) {
			// Strips the prefix, e.g. "com.zenbetro.mp3.AudioCache.broadcast.DELETED" becomes
			// "DELETED".
			String action = intent.getAction().substring((CACHE + "broadcast.").length());
			// FILENAME wins when present, as on LOADED and SAVED; otherwise FILE is used, and the
			// action stands alone when that is absent too.
			String file = intent.hasExtra(X + "FILENAME") ? intent.getStringExtra(X + "FILENAME") : intent.getStringExtra(X + "FILE");
			if (!action.equals("STATUS_CHANGE")) list.add(file == null ? action : action + " " + file);
		}
		return list;
	}

	/**
	 * Statuses in order, e.g. QUEUED, DOWNLOADING, DOWNLOADED for one successful download.
	 */
	private List<String> statusChanges() {
		List<String> list = new ArrayList<>();
		for (Intent intent : heard) {
			if (intent.getAction().endsWith("STATUS_CHANGE")) list.add(intent.getStringExtra(X + "STATUS"));
		}
		return list;
	}

	/**
	 * Puts a file at the path the service computes for URI and records path and completion, so the
	 * URI counts as cached without any download; mkdirs is needed because the cache folder may not
	 * exist yet.
	 */
	private File cachedFile(String content) throws Exception {
		File file = new File(service.computePath(URI));
		file.getParentFile().mkdirs();
		Files.write(file.toPath(), content.getBytes(UTF_8));
		service.setPath(URI, file.getPath());
		service.setComplete(URI, true);
		return file;
	}

	/**
	 * One download fetches once; the same intent again answers ALREADY_IN_CACHE with the request
	 * count still 1; OVERWRITE fetches again into the same path.
	 */
	@Test
	public void downloadFetchesTheFileIntoTheCacheOnce() throws Exception {
		server.enqueue(new MockResponse().setHeader("Content-Type", "audio/mpeg").setBody("ID3 audio data"));
		Intent download = cacheIntent("DOWNLOAD").putExtra(X + "FROM_URI", URI);
		start(download);
		settle();

		assertEquals(Arrays.asList("DOWNLOADING", "DOWNLOADED"), heard());
		assertEquals(Arrays.asList("QUEUED", "DOWNLOADING", "DOWNLOADED"), statusChanges());
		// The last recorded broadcast carries TO_PATH, which must equal the path the service
		// stored for URI.
		String toPath = heard.get(heard.size() - 1).getStringExtra(X + "TO_PATH");
		assertEquals(service.getPath(URI), toPath);
		assertEquals("ID3 audio data", new String(Files.readAllBytes(new File(toPath).toPath()), UTF_8));
		assertEquals("GET " + URI + " HTTP/1.1", server.takeRequest().getRequestLine());

		heard.clear();
		start(download);
		settle();
		assertEquals(Arrays.asList("ALREADY_IN_CACHE"), heard());
		assertEquals(CacheState.READY, service.getStatus(URI));
		assertEquals(1, server.getRequestCount());

		server.enqueue(new MockResponse().setHeader("Content-Type", "audio/mpeg").setBody("ID3 new audio data"));
		start(cacheIntent("DOWNLOAD").putExtra(X + "FROM_URI", URI).putExtra(X + "OVERWRITE", true));
		settle();
		assertEquals("ID3 new audio data", new String(Files.readAllBytes(new File(toPath).toPath()), UTF_8));
	}

	/**
	 * The 512 KiB body comes at 16 KiB per 100 ms, 32 chunks, about 3.2 s, leaving time to cancel
	 * mid-transfer.
	 */
	@Test
	public void cancelDownloadStopsTheRunningDownload() throws Exception {
		server.enqueue(new MockResponse().setHeader("Content-Type", "audio/mpeg")
				.setBody(new Buffer().write(new byte[512 * 1024])).throttleBody(16 * 1024, 100, TimeUnit.MILLISECONDS));
		service.download(URI, false, false);
		startRequested();
		// runAll runs on its own thread because the download blocks while the body trickles in;
		// the test thread stays free to poll and cancel.
		Thread downloading = new Thread(executor::runAll);
		downloading.start();
		// the data comes slowly: wait until the downloader reports it is under way
		for (int i = 0; i < 500 && service.getStatus(URI) != CacheState.DOWNLOADING; i++) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertEquals(CacheState.DOWNLOADING, service.getStatus(URI));

		// The cancel may start an intent, so startRequested delivers it; join then waits up to 10
		// s for the download task to end.
		service.cancelDownload(URI);
		startRequested();
		downloading.join(10000);
		settle();
		assertEquals(CacheState.CANCELLED, service.getStatus(URI));
		assertFalse(new File(service.getPath(URI)).exists());
	}

	/**
	 * Cancelled before settle, so the queued task ends as CANCELLED without the server seeing a
	 * request.
	 */
	@Test
	public void cancelDownloadStopsAQueuedDownload() throws Exception {
		server.enqueue(new MockResponse().setHeader("Content-Type", "audio/mpeg").setBody("ID3 audio data"));
		service.download(URI, false, false);
		service.cancelDownload(URI);
		settle();
		assertEquals(CacheState.CANCELLED, service.getStatus(URI));
		assertEquals(0, server.getRequestCount());
	}

	@Test
	public void downloadRefusesHtmlAndFailedAnswers() throws Exception {
		server.enqueue(new MockResponse().setHeader("Content-Type", "text/html; charset=utf-8").setBody("<html>moved</html>"));
		service.download(URI, false, false);
		settle();
		assertEquals(Arrays.asList("ERROR Unacceptable MIME type text/html"), heard());
		assertEquals(CacheState.ERROR, service.getStatus(URI));
		assertFalse(new File(service.getPath(URI)).exists());
		assertEquals("audio/*", server.takeRequest().getHeader("Accept"));

		heard.clear();
		server.enqueue(new MockResponse().setResponseCode(404));
		service.download(URI, false, false);
		settle();
		assertEquals(Arrays.asList("ERROR HTTP 404 Client Error"), heard());
		assertFalse(service.isCached(URI));
	}

	/**
	 * Deleting reports DELETED with the removed path in TO_PATH and clears the cached flag, while
	 * the status stays READY.
	 */
	@Test
	public void deleteRemovesTheCachedFile() throws Exception {
		File file = cachedFile("ID3 audio data");
		start(cacheIntent("DELETE").putExtra(X + "FROM_URI", URI));
		settle();

		assertEquals(Arrays.asList("DELETED"), heard());
		assertEquals(file.getPath(), heard.get(heard.size() - 1).getStringExtra(X + "TO_PATH"));
		assertFalse(file.exists());
		assertFalse(service.isCached(URI));
		assertEquals(CacheState.READY, service.getStatus(URI));
	}

	/**
	 * Expected order: LOAD and SAVE of Audio70977_cache.dat, then switching to other_cache.dat
	 * saves Audio70977 and loads other, where URI is unknown. Switching back saves other and loads
	 * Audio70977, restoring the stored path.
	 */
	@Test
	public void cacheFilesAreSavedAndLoadedBackOnSwitch() throws Exception {
		start(cacheIntent("LOAD_CACHE").putExtra(X + "FILENAME", "Audio70977_cache.dat"));
		settle();
		service.setPath(URI, "/sdcard/track1.mp3");
		service.setComplete(URI, true);
		start(cacheIntent("SAVE_CACHE").putExtra(X + "FILENAME", "Audio70977_cache.dat"));
		settle();
		assertTrue(app.getFileStreamPath("Audio70977_cache.dat").exists());

		// switching saves the current file, then loads the queued one
		service.switchCache("other_cache.dat");
		settle();
		assertFalse(service.isKnown(URI));
		service.switchCache("Audio70977_cache.dat");
		settle();

		assertEquals(Arrays.asList("LOADED Audio70977_cache.dat", "SAVED Audio70977_cache.dat",
				"SAVED Audio70977_cache.dat", "LOADED other_cache.dat",
				"SAVED other_cache.dat", "LOADED Audio70977_cache.dat"), heard());
		assertTrue(service.isCached(URI));
		assertEquals("/sdcard/track1.mp3", service.getPath(URI));
	}

	/**
	 * Positions are in milliseconds, 61000 being 1 min 1 s.
	 */
	@Test
	public void savedPositionIsKeptForTheTrack() {
		service.savePosition(URI, 61000);
		assertEquals(61000, service.getItem(URI).getSavedPosition());
	}

	/**
	 * With downloads switched off, both download and delete return false without starting anything
	 * or broadcasting, and the cached file stays.
	 */
	@Test
	public void downloadAndDeleteNeedDownloadsAllowed() throws Exception {
		File file = cachedFile("ID3 audio data");
		AppSettings.downloadEnabled = false;
		assertFalse(service.download("http://media.example.com/audio/track2.mp3", false, false));
		assertFalse(service.deleteCachedFile(URI));
		settle();
		assertNull(shadowOf(app).getNextStartedService());
		assertTrue(heard().isEmpty());
		assertTrue(file.exists());
	}

	/**
	 * A missing file needs no background job: the call returns true with nothing queued and only
	 * the completion flag drops.
	 */
	@Test
	public void deleteOfAFileGoneOrStuck() throws Exception {
		// a file already gone only marks the item as not downloaded
		File file = cachedFile("ID3 audio data");
		file.delete();
		assertTrue(service.deleteCachedFile(URI));
		assertFalse(executor.hasQueuedTasks());
		assertFalse(service.isCached(URI));
		assertEquals(CacheState.READY, service.getStatus(URI));

		// a path that cannot be deleted (a directory with a file in it) is reported as an error
		file.mkdirs();
		new File(file, "inner").createNewFile();
		// Marked complete again and settled first, then heard is cleared so only the delete's
		// broadcasts are compared.
		service.setComplete(URI, true);
		settle();
		heard.clear();
		service.deleteCachedFile(URI);
		settle();
		assertEquals(Arrays.asList("ERROR " + file.getPath()), heard());
		assertEquals("Unable to delete " + file.getPath(), heard.get(0).getStringExtra(X + "ERROR_MESSAGE"));
		assertTrue(service.isCached(URI));
	}

	/**
	 * Bytes that are not a cache file end the load with an ERROR broadcast and loading cleared.
	 * Making a.dat a directory makes saving to it fail; the switch still loads b.dat, and saving
	 * is cleared afterwards.
	 */
	@Test
	public void cacheFileErrorsEndTheJobAndStillLoadTheQueuedFile() throws Exception {
		// a damaged file is not loaded
		Files.write(app.getFileStreamPath("damaged.dat").toPath(), new byte[] {0, 3, 'x'});
		service.switchCache("damaged.dat");
		settle();
		assertEquals(Arrays.asList("ERROR "), heard());
		assertFalse(service.loading);

		// a save that fails still lets the queued file load
		service.switchCache("a.dat");
		settle();
		app.getFileStreamPath("a.dat").mkdirs();
		heard.clear();
		service.switchCache("b.dat");
		settle();
		assertEquals(Arrays.asList("ERROR ", "LOADED b.dat"), heard());
		assertFalse(service.saving);
	}

	/**
	 * Destroying the service saves the current file a.dat; afterwards the instance answers NONE,
	 * an empty path, not cached and a refused download.
	 */
	@Test
	public void destroyedServiceSavesItsFileAndAnswersDefaults() throws Exception {
		service.switchCache("a.dat");
		settle();
		service.setComplete(URI, true);
		running.get(AudioCacheService.class.getName()).destroy();
		settle();

		assertTrue(app.getFileStreamPath("a.dat").exists());
		assertEquals(CacheState.NONE, service.getStatus(URI));
		assertEquals("", service.getPath(URI));
		assertFalse(service.isCached(URI));
		assertFalse(service.download(URI, false, false));
	}
}
