package com.zenbetro.mp3;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.os.Looper;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.util.DataSource;

/**
 * The host around a screen under Robolectric: the services it starts and binds run (each intent it
 * starts is handed to its service), the media player and the metadata retriever know the tracks,
 * and a local web server answers for the remote hosts, which the JVM's HTTP proxy points at so the
 * app keeps its own addresses. Background tasks run in place, so a pump leaves nothing pending.
 */
final class ScreenHost implements AutoCloseable {

	/** Every track plays 3 minutes 20 seconds and is prepared after 100 ms. */
	static final int DURATION = 200000, PREPARE = 100;
	/** What the remote playlist of the screens lists. */
	static final String M3U = "#EXTM3U\n#PLAYLIST:Evening\n"
		+ "#EXTINF:200,Newsroom - Headlines\nhttp://media.example.com/evening/headlines.ogg\n"
		+ "#EXTINF:-1,Night radio\nhttp://stream.example.com/night\n";
	/** A SHOUTcast status page: 12 listeners, on air, peak 40, max 100, 9 unique, 128 kbit/s. */
	static final String STATUS_PAGE = "<html><body>12,1,40,100,9,128,Night Song, live</body></html>";

	/** How much of a packed file tells it from the others. */
	static final int HEAD = 1024;

	final Application app = RuntimeEnvironment.getApplication();
	final MockWebServer web = new MockWebServer();
	/** What the live streams' servers answer on their status page; null: no such page. */
	volatile String statusPage = STATUS_PAGE;
	final ServiceController<AudioService> audio;
	private final Map<Class<?>, ServiceController<?>> services = new HashMap<Class<?>, ServiceController<?>>();
	private final Map<Class<?>, Intent> delivered = new HashMap<Class<?>, Intent>();

	ScreenHost() throws IOException {
		web.setDispatcher(new Dispatcher() {
			@Override
			public MockResponse dispatch(RecordedRequest request) {
				String url = request.getRequestLine().split(" ")[1];
				if (url.endsWith(".m3u")) {
					return new MockResponse().setBody(M3U);
				}
				// The status page only answers a "Mozilla/5.0" agent; any other agent gets a 404,
				// the same as when there is no page.
				if (url.endsWith("/7.html") && statusPage != null
						&& "Mozilla/5.0".equals(request.getHeader("User-Agent"))) {
					return new MockResponse().setBody(statusPage);
				}
				return new MockResponse().setResponseCode(404);
			}
		});
		web.start();
		// These properties are JVM-wide; close() clears them so they don't outlive this host.
		System.setProperty("http.proxyHost", web.getHostName());
		System.setProperty("http.proxyPort", String.valueOf(web.getPort()));

		// Every source, packed or remote, gets the same duration and preparation delay.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(DURATION, PREPARE));
		// Background tasks run synchronously on the thread that executes them.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		// A packed asset reaches the retriever as a file descriptor: it is known by its contents.
		DataSource.setFileDescriptorTransform(ScreenHost::contentKey);
		// The path is relative, so the tests must run with the module directory as the working
		// directory.
		for (File folder : new File("src/main/assets").listFiles()) {
			addTags(folder);
			// This matches the address ScreenJobsTest.interview() builds from the screen name.
			String interview = "http://media.example.com/" + folder.getName().toLowerCase() + "/interview.ogg";
			ShadowMediaMetadataRetriever.addMetadata(interview, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Newsroom");
			ShadowMediaMetadataRetriever.addMetadata(interview, MediaMetadataRetriever.METADATA_KEY_YEAR, "2025");
		}

		audio = Robolectric.buildService(AudioService.class).create();
		// Binding returns the binder of the same instance that deliver() starts, so the bound
		// service and the started service are one object.
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class),
			audio.get().onBind(new Intent(app, AudioService.class)));
	}

	/** Each packed track's tags: artist "Reader", album its folder, year 2024. */
	private static void addTags(File file) throws IOException {
		if (file.isDirectory()) {
			for (File child : file.listFiles()) {
				addTags(child);
			}
			return;
		}
		// Arrays.copyOf pads a file shorter than HEAD with zeros, just as contentKey's buffer
		// stays zero past what it reads, so both sides hash the same bytes. Two assets with the
		// same first 1024 bytes share tags.
		String key = "asset:" + Arrays.hashCode(Arrays.copyOf(Files.readAllBytes(file.toPath()), HEAD));
		DataSource source = DataSource.toDataSource(key);
		ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Reader");
		ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM,
			file.getParentFile().getParentFile().getName());
		ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "2024");
	}

	private static String contentKey(java.io.FileDescriptor fd, long offset) {
		try {
			FileChannel channel = new FileInputStream(fd).getChannel();
			ByteBuffer head = ByteBuffer.allocate(HEAD);
			// A packed asset's descriptor can point into a larger file, so reading starts at the
			// offset; a short read leaves the rest of the buffer zero.
			channel.read(head, offset);
			return "asset:" + Arrays.hashCode(head.array());
		} catch (IOException ex) {
			// On failure the key matches no registered tags, so the retriever finds nothing.
			return fd + "@" + offset;
		}
	}

	/** Starts a screen as the launcher does. */
	<T extends Activity> ActivityController<T> launch(String screen) throws ClassNotFoundException {
		@SuppressWarnings("unchecked")
		Class<T> type = (Class<T>) Class.forName("com.zenbetro.mp3." + screen);
		Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
			.setComponent(new ComponentName(app, type))
			.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
		// setup() takes the screen through create, start, resume and visible before the pump.
		ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
		pump();
		return controller;
	}

	/**
	 * Hands every intent the app has started to its service, and runs the main thread, until
	 * nothing is left to do.
	 */
	void pump() {
		Intent next;
		do {
			// The main thread runs first, since that is where services get started; the loop
			// repeats because a delivered intent can start further services.
			shadowOf(Looper.getMainLooper()).idle();
			next = shadowOf(app).getNextStartedService();
			if (next != null) {
				deliver(next);
			}
		} while (next != null);
	}

	/** Lets time pass (the player prepares, plays and moves on), then pumps. */
	void play(long millis) {
		pump();
		// idleFor advances the clock, so delayed work such as the 100 ms preparation runs.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
		pump();
	}

	@SuppressWarnings({ "unchecked", "rawtypes" })
	private void deliver(Intent intent) {
		Class<?> type;
		try {
			type = Class.forName(intent.getComponent().getClassName());
		} catch (ClassNotFoundException ex) {
			throw new AssertionError(ex);
		}
		// Recorded before delivery, so lastDelivered() holds the intent even if handling it fails.
		delivered.put(type, intent);
		if (type == AudioService.class) {
			audio.withIntent(intent).startCommand(0, 1);
		} else if (IntentService.class.isAssignableFrom(type)) {
			// A fresh IntentService is built and destroyed for every intent, as the framework does
			// once its queue is empty.
			Robolectric.buildIntentService((Class) type, intent).create().handleIntent().destroy();
		} else {
			// Other services are kept and reused across intents, so their state carries over.
			ServiceController controller = services.get(type);
			if (controller == null) {
				controller = Robolectric.buildService((Class<Service>) type).create();
				services.put(type, controller);
			}
			controller.withIntent(intent).startCommand(0, 1);
		}
	}

	/** The last intent handed to that service. */
	Intent lastDelivered(Class<?> service) {
		return delivered.get(service);
	}

	AudioService audioService() {
		return audio.get();
	}

	@Override
	public void close() throws IOException {
		System.clearProperty("http.proxyHost");
		System.clearProperty("http.proxyPort");
		web.shutdown();
	}
}
