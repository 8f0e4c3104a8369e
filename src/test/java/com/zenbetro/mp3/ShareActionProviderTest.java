/*
 * Exercises the share menu's ShareActionProvider and the ActivityHistoryModel behind it, with two
 * text-sharing apps added to the shadow package manager. setUp first drops the cached models, then
 * adds the apps and builds ShareScreen, whose options menu is set up the same way as the screens'.
 * openShareMenu builds a fresh MenuBuilder on each call and triggers the share item so its submenu
 * fills with apps, and choose picks one of them by label. The model's static SERIAL_EXECUTOR and
 * DATA_MODELS are reached by reflection, to wait for its file work and to start over as a new
 * process would.
 */
package com.zenbetro.mp3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.os.Looper;
import android.view.SubMenu;
import android.view.Window;

import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.Menu;
import com.android.internal.view.menu.MenuBuilder;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ShareActionProviderTest {
	/**
	 * Both activities accept ACTION_SEND with text/plain, so both are listed as share targets.
	 */
	static final ComponentName MAIL = new ComponentName("com.example.mail", "com.example.mail.Compose");
	static final ComponentName CHAT = new ComponentName("com.example.chat", "com.example.chat.Send");

	/** Builds its options menu the way the screens do. */
	public static class ShareScreen extends SherlockActivity {
		@Override
		protected void onCreate(Bundle savedInstanceState) {
			// The theme has to be set before super.onCreate for the window to be built with it.
			setTheme(R.style.Theme_Sherlock);
			super.onCreate(savedInstanceState);
		}

		@Override
		public boolean onCreateOptionsMenu(Menu menu) {
			getSupportMenuInflater().inflate(R.menu.audio_list_options_menu, menu);
			ShareActionProvider provider = (ShareActionProvider) menu.findItem(R.id.share).getActionProvider();
			// Each ShareScreen uses the same history file, so a later screen reads what an earlier
			// one saved.
			provider.setShareHistoryFileName("share_history.xml");
			Intent sendIntent = new Intent(Intent.ACTION_SEND);
			sendIntent.setType("text/plain");
			sendIntent.putExtra(Intent.EXTRA_TEXT, "Listening to Night Train");
			provider.setShareIntent(sendIntent);
			return true;
		}
	}

	Activity screen;

	@Before
	public void setUp() throws Exception {
		// Clears the cached models first, so history held in memory by an earlier test does not
		// carry over.
		newProcess();
		addTextApp(MAIL, "Mail");
		addTextApp(CHAT, "Chat");
		screen = Robolectric.buildActivity(ShareScreen.class).setup().get();
	}

	@Test
	public void shareMenuListsBothApps() {
		SubMenu apps = openShareMenu();
		assertEquals(2, apps.size());
		// The two labels are compared as a set, because their order depends on the ranking.
		assertEquals(new HashSet(Arrays.asList("Mail", "Chat")), new HashSet(Arrays.asList(title(apps, 0), title(apps, 1))));
	}

	@Test
	public void choosingAnAppStartsItWithTheShareText() {
		choose("Chat");
		Intent started = shadowOf(screen).getNextStartedActivity();
		assertEquals(CHAT, started.getComponent());
		assertEquals(Intent.ACTION_SEND, started.getAction());
		assertEquals("Listening to Night Train", started.getStringExtra(Intent.EXTRA_TEXT));
	}

	@Test
	public void chosenAppComesFirstAlsoAfterReadingTheFile() throws Exception {
		// Choosing whichever app is listed second moves it to the top.
		String second = title(openShareMenu(), 1);
		choose(second);
		assertEquals(second, title(openShareMenu(), 0));

		// Waits for the save, drops the cached models and builds a new screen, so the ranking can
		// only come from the file.
		awaitHistoryTasks();
		newProcess();
		screen = Robolectric.buildActivity(ShareScreen.class).setup().get();
		openShareMenu();
		// The first menu opening starts the read; waiting for it and then idling the main looper
		// lets its results reach the menu before it is opened again.
		awaitHistoryTasks();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(second, title(openShareMenu(), 0));
	}

	@Test
	public void historyIsTrimmedToItsSize() throws Exception {
		choose("Chat");
		// Fifty-one choices leave 50 records; the record at index 0 is Mail, so the one Chat
		// choice, the oldest, is the one dropped.
		for (int i = 0; i < 50; i++) {
			choose("Mail");
		}
		ActivityHistoryModel model = ActivityHistoryModel.getInstance(screen, "share_history.xml");
		assertEquals(50, model.historicalRecords.size());
		assertEquals(MAIL, ((ComponentTimeKey) model.historicalRecords.get(0)).component);
	}

	/** The model adds ".xml" to a bare name; an empty name keeps the history in memory only. */
	@Test
	public void historyFileName() throws Exception {
		ActivityHistoryModel named = ActivityHistoryModel.getInstance(screen, "share");
		named.setIntent(new Intent(Intent.ACTION_SEND).setType("text/plain"));
		named.chooseActivity(0);
		ActivityHistoryModel memoryOnly = ActivityHistoryModel.getInstance(screen, "");
		memoryOnly.setIntent(new Intent(Intent.ACTION_SEND).setType("text/plain"));
		memoryOnly.chooseActivity(0);
		awaitHistoryTasks();
		// Only "share.xml" exists, so the bare name gained ".xml" and the empty name wrote
		// nothing.
		String[] files = screen.getFilesDir().list();
		assertEquals(1, files.length);
		assertEquals("share.xml", files[0]);
	}

	/** A policy that handles the choice gets it instead: no intent, nothing recorded. */
	@Test
	public void policyTakesTheChoice() {
		ActivityHistoryModel model = ActivityHistoryModel.getInstance(screen, "");
		model.setIntent(new Intent(Intent.ACTION_SEND).setType("text/plain"));
		model.setPolicy(new ChoosePolicy() {
			public boolean handlesChoice() {
				return true;
			}
		});
		// A policy that handles the choice makes chooseActivity return null and leaves the history
		// empty.
		assertNull(model.chooseActivity(1));
		assertTrue(model.historicalRecords.isEmpty());
	}

	/** Older choices count less: as many newer picks win, more older picks still win. */
	@Test
	public void rankingDecaysOlderChoices() {
		// Two picks each: the newer Chat picks win. Three older Mail picks then beat two newer
		// Chat picks.
		assertEquals(CHAT, rankFirst(MAIL, MAIL, CHAT, CHAT));
		assertEquals(MAIL, rankFirst(MAIL, MAIL, MAIL, CHAT, CHAT));
	}

	static ComponentName rankFirst(ComponentName... history) {
		// Wraps each of the two apps as a WeightedResolveInfo, with MAIL first.
		List activities = new ArrayList();
		for (ComponentName app : new ComponentName[] {MAIL, CHAT}) {
			ResolveInfo info = new ResolveInfo();
			info.activityInfo = new ActivityInfo();
			info.activityInfo.packageName = app.getPackageName();
			info.activityInfo.name = app.getClassName();
			activities.add(new WeightedResolveInfo(null, info));
		}
		List records = new ArrayList();
		for (int i = 0; i < history.length; i++) {
			// The index serves as each record's time, so later arguments are newer; every record
			// has weight 1.
			records.add(new ComponentTimeKey(history[i], i, 1.0F));
		}
		// Sorts the activities in place by the records; the first entry after sorting is the
		// winner.
		new PackageRanker(null, (byte) 0).sort(activities, records);
		ActivityInfo first = ((WeightedResolveInfo) activities.get(0)).resolveInfo.activityInfo;
		return new ComponentName(first.packageName, first.name);
	}

	/** With hierarchy "none" the screen goes home-as-up only when some app takes a share. */
	@Test
	public void homeAsUpFollowsShareTarget() {
		// With "none", the result is true while some app takes the share and false once both apps
		// are removed; "classic" gives true even with no app.
		assertTrue(new HomeUpState().shouldUseHomeAsUp(screen, "none"));
		shadowOf(screen.getPackageManager()).removeActivity(MAIL);
		shadowOf(screen.getPackageManager()).removeActivity(CHAT);
		assertFalse(new HomeUpState().shouldUseHomeAsUp(screen, "none"));
		assertTrue(new HomeUpState().shouldUseHomeAsUp(screen, "classic"));
	}

	/** Opens the options menu as the window does and taps the share item. */
	SubMenu openShareMenu() {
		MenuBuilder menu = new MenuBuilder(screen);
		// Goes through the activity's own panel callback, as the window does, so
		// onCreateOptionsMenu fills this menu.
		screen.onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, menu);
		// Triggering the share item lets its provider fill the submenu with the apps.
		menu.performIdentifierAction(R.id.share, 0);
		return menu.findItem(R.id.share).getSubMenu();
	}

	static String title(SubMenu apps, int index) {
		return apps.getItem(index).getTitle().toString();
	}

	void choose(String app) {
		SubMenu apps = openShareMenu();
		for (int i = 0; i < apps.size(); i++) {
			if (app.equals(title(apps, i))) {
				// Runs the app's item, which starts the app and passes the choice to the history
				// model.
				apps.performIdentifierAction(apps.getItem(i).getItemId(), 0);
				return;
			}
		}
		throw new AssertionError(app + " not listed");
	}

	static void addTextApp(ComponentName component, String label) throws Exception {
		// nonLocalizedLabel gives the label the menu shows, and the filter lets ACTION_SEND
		// text/plain queries find the activity.
		org.robolectric.shadows.ShadowPackageManager packageManager = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
		ActivityInfo info = packageManager.addActivityIfNotPresent(component);
		info.nonLocalizedLabel = label;
		packageManager.addOrUpdateActivity(info);
		IntentFilter filter = new IntentFilter(Intent.ACTION_SEND);
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		filter.addDataType("text/plain");
		packageManager.addIntentFilterForActivity(component, filter);
	}

	/** Waits for the loads and saves queued on the models' one thread. */
	static void awaitHistoryTasks() throws Exception {
		Field executor = ActivityHistoryModel.class.getDeclaredField("SERIAL_EXECUTOR");
		executor.setAccessible(true);
		((ExecutorService) executor.get(null)).submit(new Runnable() {
			public void run() {
			}
		}).get();
	}

	/** Drops the models kept for each file name, as a new process starts without them. */
	static void newProcess() {
		try {
			Field models = ActivityHistoryModel.class.getDeclaredField("DATA_MODELS");
			models.setAccessible(true);
			((Map) models.get(null)).clear();
		} catch (ReflectiveOperationException e) {
			// A renamed or missing field fails the test instead of leaving stale models behind.
			throw new AssertionError(e);
		}
	}
}
