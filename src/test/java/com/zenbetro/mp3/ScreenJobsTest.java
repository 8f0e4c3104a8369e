/*
 * Runs every test once for each screen name that screens() yields, under Robolectric with a small
 * portrait configuration. Before each test, start() marks external storage as mounted, creates a
 * fresh ScreenHost and launches the screen, keeping its controller and activity. After each test,
 * end() closes that host. The helpers act only through the screen's views, the window's options
 * panel and the latest dialog. They call host.pump() after each action and host.play() to let
 * playback time pass. The tests then check views, toasts, broadcasts, started intents and
 * host.audioService(), and a test that relaunches or recreates the screen reassigns activity,
 * because every helper reads that field.
 */
package com.zenbetro.mp3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.media.RingtoneManager;
import android.os.Environment;
import android.os.SystemClock;
import android.telephony.TelephonyManager;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/**
 * The jobs a person does on a screen, each through the screen's own views and menus, with the
 * host's services running. Every test runs once per built screen: a screen joins by adding its
 * name to screens().
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
@Config(qualifiers = "w320dp-h480dp-port-mdpi")
public class ScreenJobsTest {

	/**
	 * The "{0}" label names each run after its screen. The names come from the "screens" system
	 * property split on commas, or else from the built-in list. For example,
	 * -Dscreens=Audio70977,Audio71203 gives two runs of every test.
	 */
	@ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
	public static Collection<Object[]> screens() {
		List<Object[]> screens = new ArrayList<Object[]>();
		for (String screen : System.getProperty("screens",
			"Audio68415,Audio68873,Audio68894,Audio69262,Audio70977,Audio71203,Audio71350,Audio71481,Audio71628,Audio71653").split(",")) {
			// Each name becomes a one-element parameter array, which the runner hands to the
			// constructor.
			screens.add(new Object[] { screen });
		}
		return screens;
	}

	private final String screen;
	private ScreenHost host;
	/**
	 * Holds the controller of the first launch only: recreate() and the pause/stop/destroy
	 * teardown in the tests go through it, while a relaunch through host.launch replaces just
	 * activity.
	 */
	private ActivityController<Activity> controller;
	/**
	 * Every view helper looks up views through this field, so it must be reassigned after a
	 * recreate or a relaunch.
	 */
	private Activity activity;

	public ScreenJobsTest(String screen) {
		this.screen = screen;
	}

	@Before
	public void start() throws Exception {
		// Set before the launch so that each screen starts with storage mounted;
		// contextMenuSetsRingtonesAndSharesATrack switches it to removed partway through.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		host = new ScreenHost();
		controller = host.launch(screen);
		activity = controller.get();
	}

	@After
	public void end() throws Exception {
		// Runs after every test, failed ones included, so no host stays open into the next run.
		host.close();
	}

	/** The address of the screen's remote file. */
	private String interview() {
		return "http://media.example.com/" + screen.toLowerCase() + "/interview.ogg";
	}

	/** How many times the screen's playlist manager has said PLAYLIST_SAVED. */
	private int saves() {
		int saves = 0;
		// Counts every matching broadcast the app has sent so far, not only new ones, so callers
		// compare a count taken before an action with one taken after it.
		for (Intent sent : shadowOf(host.app).getBroadcastIntents()) {
			saves += ("com.zenbetro.mp3." + screen + ".PlaylistManager.broadcast.PLAYLIST_SAVED").equals(sent.getAction()) ? 1 : 0;
		}
		return saves;
	}

	private ListView list() {
		return (ListView) activity.findViewById(android.R.id.list);
	}

	private String text(int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	private boolean shown(int id) {
		// Only VISIBLE counts: a view that is INVISIBLE or GONE reads as not shown.
		return activity.findViewById(id).getVisibility() == View.VISIBLE;
	}

	private void tap(int id) {
		activity.findViewById(id).performClick();
		// The pump lets whatever the click queued finish before the caller asserts.
		host.pump();
	}

	private void tapTrack(int position) {
		ListView list = list();
		// Scrolling the row into view and pumping lays it out, so it exists as a child of the
		// list.
		list.setSelection(position);
		host.pump();
		// Children are indexed from the first visible row: position 5 with row 3 first visible is
		// child 2.
		View row = list.getChildAt(position - list.getFirstVisiblePosition());
		list.performItemClick(row, position, list.getItemIdAtPosition(position));
		// Advances playback by ScreenHost.PREPARE so the chosen track has started before the
		// caller checks isPlaying or the title.
		host.play(ScreenHost.PREPARE);
	}

	/** The options menu the window made for the action bar. */
	private Menu menu() {
		// Calls the window's non-public getPanelState for the options panel with its flag set to
		// false, so the existing panel is read rather than a new one made; that panel's menu field
		// holds the items the action bar built.
		Object panel = ReflectionHelpers.callInstanceMethod(activity.getWindow(), "getPanelState",
			ReflectionHelpers.ClassParameter.from(int.class, Window.FEATURE_OPTIONS_PANEL),
			ReflectionHelpers.ClassParameter.from(boolean.class, false));
		return ReflectionHelpers.getField(panel, "menu");
	}

	/** Chooses an item of the options menu (or of one of its submenus). */
	private void choose(int id) {
		// Runs the item exactly as a tap would, including an item that sits inside a submenu, with
		// no flags.
		activity.getWindow().performPanelIdentifierAction(Window.FEATURE_OPTIONS_PANEL, id, 0);
		host.pump();
	}

	/** Long-presses a track and chooses the entry of its context menu with that text. */
	private void chooseForTrack(int position, String entry) {
		AlertDialog menu = contextMenu(position);
		ListView entries = menu.getListView();
		for (int i = 0; i < entries.getCount(); i++) {
			// Entries are matched on their exact text. Entry i is taken as child i, which holds
			// while the short menu is not scrolled.
			if (entry.equals(entries.getItemAtPosition(i).toString())) {
				entries.performItemClick(entries.getChildAt(i), i, i);
				host.pump();
				return;
			}
		}
		// The failure message lists every entry the menu offered, so a renamed or missing entry
		// shows what was there instead.
		throw new AssertionError("no entry " + entry + " in " + entries(menu));
	}

	private AlertDialog contextMenu(int position) {
		ListView list = list();
		list.setSelection(position);
		host.pump();
		// The long press opens the track's context menu as a dialog, which Robolectric records as
		// the latest dialog returned below.
		list.getChildAt(position - list.getFirstVisiblePosition()).performLongClick();
		host.pump();
		return (AlertDialog) ShadowDialog.getLatestDialog();
	}

	private static List<String> entries(AlertDialog menu) {
		List<String> entries = new ArrayList<String>();
		for (int i = 0; i < menu.getListView().getCount(); i++) {
			entries.add(menu.getListView().getItemAtPosition(i).toString());
		}
		return entries;
	}

	private int indicator(int id) {
		// Returns the resource id the drawable was created from, so tests compare it with
		// R.drawable ids instead of comparing images.
		return shadowOf(((ImageView) activity.findViewById(id)).getDrawable()).getCreatedFromResId();
	}

	private String dialogText(int id) {
		View view = ShadowDialog.getLatestDialog().findViewById(id);
		// A hidden field gives null, which lets tests state with assertNull that a tag is absent.
		return view.getVisibility() == View.VISIBLE ? ((TextView) view).getText().toString() : null;
	}

	@Test
	public void listShowsTheTracksAndTappingOnePlaysIt() {
		ListAdapter rows = list().getAdapter();
		assertEquals(6, rows.getCount());
		assertEquals("Track one", ((AudioItem) rows.getItem(0)).getTitle());
		assertEquals("Night radio", ((AudioItem) rows.getItem(5)).getTitle());

		// Position 1 is the second row, so the title expected below is "Track two".
		tapTrack(1);

		assertTrue(host.audioService().isPlaying());
		assertEquals("Track two", text(R.id.track_title));
		assertFalse(shown(R.id.play));
		assertTrue(shown(R.id.pause));
		SeekBar bar = (SeekBar) activity.findViewById(R.id.seekbar);
		// The bar's maximum is the track length in milliseconds, and time_total shows
		// ScreenHost.DURATION as 3:20.
		assertEquals(ScreenHost.DURATION, bar.getMax());
		assertEquals("3:20", text(R.id.time_total));
		// After 5500 ms of play the clock reads 0:05, so part-seconds are dropped rather than
		// rounded up.
		host.play(5500);
		assertTrue(bar.getProgress() >= 5000);
		assertEquals("0:05", text(R.id.time_current));
	}

	@Test
	public void buttonsPlayPauseStopSkipAndTheSeekBarSeeks() {
		tapTrack(0);
		// Pausing and playing swap which of the two buttons is visible.
		tap(R.id.pause);
		assertTrue(host.audioService().isPaused());
		assertTrue(shown(R.id.play));

		tap(R.id.play);
		assertTrue(host.audioService().isPlaying());
		assertTrue(shown(R.id.pause));

		// Each skip loads another track, which needs PREPARE before its title shows.
		tap(R.id.next);
		host.play(ScreenHost.PREPARE);
		assertEquals("Track two", text(R.id.track_title));
		tap(R.id.prev);
		host.play(ScreenHost.PREPARE);
		assertEquals("Track one", text(R.id.track_title));

		SeekBar bar = (SeekBar) activity.findViewById(R.id.seekbar);
		long now = SystemClock.uptimeMillis();
		// Takes the middle of the track between the paddings: width 200 with paddings of 10 each
		// gives 10 + 180 / 2 = 100.
		float x = bar.getPaddingLeft() + (bar.getWidth() - bar.getPaddingLeft() - bar.getPaddingRight()) / 2f;
		// A down and an up event at the same point seek to about half the maximum, so the position
		// checked next must fall within 5 s of DURATION / 2.
		bar.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, bar.getHeight() / 2f, 0));
		bar.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, bar.getHeight() / 2f, 0));
		host.play(200);
		int position = host.audioService().getCurrentPosition();
		assertTrue("position " + position, Math.abs(position - ScreenHost.DURATION / 2) < 5000);
		// The current-time text is the bar's progress formatted by TimeFormatter.
		assertEquals(TimeFormatter.format(bar.getProgress()), text(R.id.time_current));

		// Stop leaves the service idle, brings back the play button and resets the clock to 0:00.
		tap(R.id.stop);
		assertTrue(host.audioService().isIdle());
		assertTrue(shown(R.id.play));
		assertEquals("0:00", text(R.id.time_current));
	}

	@Test
	public void shuffleAndRepeatFromTheMenuAndTheIndicators() {
		tapTrack(0);

		choose(R.id.shuffle_mode_on);
		assertEquals(R.drawable.ic_indicator_shuffle_on, indicator(R.id.indicator_shuffle));
		assertEquals(PlaylistMode.SHUFFLE, host.audioService().getPlaylistMode());
		// The menu keeps the checked state it was built with, so it is rebuilt here before the
		// check mark is read.
		activity.invalidateOptionsMenu();
		host.pump();
		assertTrue(menu().findItem(R.id.shuffle_mode_on).isChecked());

		// Tapping the shuffle box turns shuffle off and shows a toast, because shuffle was just
		// switched on from the menu.
		tap(R.id.indicator_shuffle_box);
		assertEquals(R.drawable.ic_indicator_shuffle_off, indicator(R.id.indicator_shuffle));
		assertEquals("Shuffle is off", ShadowToast.getTextOfLatestToast());
		assertEquals(PlaylistMode.SEQUENTIAL, host.audioService().getPlaylistMode());

		// The repeat box steps through its modes: from off, the first tap gives one track and the
		// second gives all tracks, each with its own toast.
		tap(R.id.indicator_repeat_box);
		assertEquals(R.drawable.ic_indicator_repeat_one, indicator(R.id.indicator_repeat));
		assertEquals("Repeating the current song", ShadowToast.getTextOfLatestToast());
		assertEquals(RepeatMode.ONE_TRACK, host.audioService().getRepeatMode());
		tap(R.id.indicator_repeat_box);
		assertEquals(R.drawable.ic_indicator_repeat_all, indicator(R.id.indicator_repeat));
		assertEquals("Repeating all songs", ShadowToast.getTextOfLatestToast());

		choose(R.id.repeat_mode_off);
		assertEquals(R.drawable.ic_indicator_repeat_off, indicator(R.id.indicator_repeat));
		assertEquals(RepeatMode.OFF, host.audioService().getRepeatMode());
	}

	@Test
	public void goToCurrentTrackAndShareWhatIsPlaying() {
		// With no track played yet, going to the current track only shows a toast.
		choose(R.id.goto_current_track);
		assertEquals("There is no current track.", ShadowToast.getTextOfLatestToast());

		tapTrack(2);
		// Row 2 is the remote "Interview" file, so the shared text is its title followed by its
		// address.
		choose(R.id.share);

		Intent share = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, share.getAction());
		assertEquals("Listening to Interview " + interview(),
			share.getStringExtra(Intent.EXTRA_TEXT));
	}

	@Test
	public void refreshShowsTheSpinnerThenTheExpandedListWhichIsSavedAndLoadedAgain() throws Exception {
		int fetched = host.web.getRequestCount();
		// Runs without a pump, so the spinner action view can be seen while the refresh is still
		// pending.
		activity.getWindow().performPanelIdentifierAction(Window.FEATURE_OPTIONS_PANEL, R.id.refresh, 0);
		assertNotNull(menu().findItem(R.id.refresh).getActionView());

		// After the pump the spinner is gone and exactly one more request has reached the web
		// host.
		host.pump();
		assertNull(menu().findItem(R.id.refresh).getActionView());
		assertEquals(fetched + 1, host.web.getRequestCount());
		assertEquals(6, list().getAdapter().getCount());
		assertEquals("Headlines", ((AudioItem) list().getAdapter().getItem(4)).getTitle());

		// Pause, stop and destroy must together produce exactly one more PLAYLIST_SAVED broadcast.
		int saved = saves();
		controller.pause().stop();
		host.pump();
		controller.destroy();
		assertEquals(saved + 1, saves());

		// Relaunching adds no request to the web host, so the expanded list must come from what
		// was saved.
		activity = host.launch(screen).get();
		assertEquals(fetched + 1, host.web.getRequestCount());
		assertEquals(6, list().getAdapter().getCount());
		assertEquals("Night radio", ((AudioItem) list().getAdapter().getItem(5)).getTitle());
	}

	@Test
	public void aSavedPlaylistInAnotherOrderKeepsTheTrackThatPlaysCurrent() throws Exception {
		tapTrack(1);
		controller.pause().stop();
		host.pump();
		controller.destroy();
		// The saved playlist lives in the app's files folder as "<screen>_playlist.json".
		File file = new File(host.app.getFilesDir(), screen + "_playlist.json");
		JSONObject saved = new JSONObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
		JSONArray tracks = saved.getJSONObject("playlist").getJSONArray("tracks");
		Object first = tracks.get(0);
		// The first entry is kept in a local before the swap, so after it track two sits at index
		// 0 and track one at index 1.
		tracks.put(0, tracks.get(1)).put(1, first);
		Files.write(file.toPath(), saved.toString().getBytes(StandardCharsets.UTF_8));

		activity = host.launch(screen).get();

		// The current track stays "Track two" after it has moved from index 1 to index 0.
		assertEquals("Track two", host.audioService().getPlaylist().getCurrentItem().getTitle());
		assertEquals("Track two", ((AudioItem) list().getAdapter().getItem(0)).getTitle());
	}

	@Test
	public void contextMenuGivesTheTrackInfoOfAPackedTrack() {
		// A packaged track offers these five entries in this order.
		assertEquals(Arrays.asList("Track info", "Set as ringtone", "Set as notification sound",
			"Set as alarm sound", "Share"), entries(contextMenu(0)));
		// Closing the menu here means the next long press is the only dialog open.
		ShadowDialog.getLatestDialog().dismiss();

		chooseForTrack(0, "Track info");

		assertEquals("Track one", dialogText(R.id.title_text));
		assertEquals("Reader", dialogText(R.id.artist_text));
		assertEquals(screen, dialogText(R.id.album_text));
		assertEquals("2024", dialogText(R.id.year_text));
		// A track that is not a live stream has the status-page field hidden.
		assertNull(dialogText(R.id.shoutcast_text));
		// The description ends with the screen name minus its first five characters: "Audio70977"
		// gives "70977".
		assertEquals("Spoken clip 1 of screen " + screen.substring(5), dialogText(R.id.description_text));
	}

	@Test
	public void trackInfoOfARemoteFileShowsOnlyTheTagsItHas() {
		chooseForTrack(2, "Track info");

		assertEquals("Interview", dialogText(R.id.title_text));
		assertEquals("Newsroom", dialogText(R.id.artist_text));
		// The remote file has no album tag, so its album field is hidden.
		assertNull(dialogText(R.id.album_text));
		assertEquals("2025", dialogText(R.id.year_text));
	}

	@Test
	public void trackInfoOfALiveStreamComesFromItsServersStatusPage() {
		chooseForTrack(3, "Track info");

		String lineBreak = System.getProperty("line.separator");
		// The title shows the stream's name and the current song, with one blank line between
		// them, all joined with the platform line separator.
		assertEquals("Live radio" + lineBreak + lineBreak + "Night Song, live", dialogText(R.id.title_text));
		assertEquals(String.join(lineBreak, "Online", "Listeners: 12 (9 unique)", "Peak listeners: 40",
			"Maximum listeners: 100", "Bitrate: 128 kbit/s"), dialogText(R.id.shoutcast_text));
		assertNull(dialogText(R.id.artist_text));
	}

	@Test
	public void trackInfoOfALiveStreamWithoutAStatusPageShowsItsTitle() {
		// Takes away the stream's status page for this test only, since the host is new for each
		// test.
		host.statusPage = null;

		// Without a status page, the dialog falls back to the stored title and hides the status
		// field.
		chooseForTrack(5, "Track info");

		assertEquals("Night radio", dialogText(R.id.title_text));
		assertNull(dialogText(R.id.shoutcast_text));
		assertEquals("Fetched from a remote playlist", dialogText(R.id.description_text));
	}

	@Test
	public void contextMenuSetsRingtonesAndSharesATrack() {
		// No alarm sound is set before the entry is chosen.
		assertNull(RingtoneManager.getActualDefaultRingtoneUri(host.app, RingtoneManager.TYPE_ALARM));
		chooseForTrack(1, "Set as alarm sound");
		assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(host.app, RingtoneManager.TYPE_ALARM));
		// The last intent delivered to SetRingtoneService carries the chosen track as a parcelable
		// extra.
		assertEquals("Track two", ((AudioItem) host.lastDelivered(SetRingtoneService.class)
			.getParcelableExtra("com.zenbetro.mp3.SetRingtoneService.AUDIO_ITEM")).getTitle());

		// A live stream is refused with a toast and no ringtone is set.
		chooseForTrack(3, "Set as ringtone");
		assertEquals("A live stream cannot be set as the ringtone.", ShadowToast.getTextOfLatestToast());

		// Once storage reads as removed, setting a sound only shows a toast.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
		chooseForTrack(0, "Set as notification sound");
		assertEquals("The notification sound cannot be set without external storage.",
			ShadowToast.getTextOfLatestToast());

		// A device without a phone radio leaves the ringtone entry out of the context menu.
		shadowOf((TelephonyManager) activity.getSystemService(Activity.TELEPHONY_SERVICE))
			.setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
		assertFalse(entries(contextMenu(0)).contains("Set as ringtone"));
		ShadowDialog.getLatestDialog().dismiss();

		// Sharing from the context menu sends the same text as the Share item in the options menu.
		chooseForTrack(2, "Share");
		Intent share = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, share.getAction());
		assertEquals("Listening to Interview " + interview(),
			share.getStringExtra(Intent.EXTRA_TEXT));
	}

	@Test
	public void aboutDialogFromTheMenu() {
		choose(R.id.about);
		AlertDialog about = (AlertDialog) ShadowDialog.getLatestDialog();
		assertTrue(about.isShowing());
		assertEquals("About", shadowOf(about).getTitle().toString());
		// Only the start of the message is checked.
		assertTrue(shadowOf(about).getMessage().toString().startsWith("MP3, version 1.0."));
	}

	@Test
	public void turningTheDeviceKeepsTheTrackInfoDialogAndTheListPosition() {
		// Scrolls row 2 to the top, so that the list position kept across the rotation can be read
		// afterwards.
		list().setSelection(2);
		host.pump();
		chooseForTrack(2, "Track info");

		// The new qualifiers switch to landscape; recreate() then rebuilds the activity under
		// them.
		RuntimeEnvironment.setQualifiers("w480dp-h320dp-land-mdpi");
		controller.recreate();
		activity = controller.get();
		host.pump();

		Dialog info = ShadowDialog.getLatestDialog();
		assertTrue(info.isShowing());
		assertEquals("Interview", dialogText(R.id.title_text));
		assertEquals("Newsroom", dialogText(R.id.artist_text));
		// The list comes back with row 2 still first visible.
		assertEquals(2, list().getFirstVisiblePosition());
	}

	@Test
	public void turningTheDeviceWhileThePackedTracksInfoLoadsShowsItOnceTheScreenIsBack() {
		// An executor that drops every task keeps the packed track's info from loading, so the
		// loading dialog stays open.
		ShadowPausedAsyncTask.overrideExecutor(task -> { });
		chooseForTrack(0, "Track info");
		// The executor is switched back to running tasks inline, so the load started after the
		// recreate finishes during the pump.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		// The id of the managed dialog that was showing, used to bring it back after the recreate.
		int loading = shadowOf(activity).getLastShownDialogId();

		controller.recreate();
		activity = controller.get();
		// Robolectric keeps no managed dialog over a recreate: the one that was open is brought
		// back as the framework does, before the playlist manager has answered.
		activity.showDialog(loading);
		host.pump();

		assertEquals("Track one", dialogText(R.id.title_text));
		assertEquals("Reader", dialogText(R.id.artist_text));
	}
}
