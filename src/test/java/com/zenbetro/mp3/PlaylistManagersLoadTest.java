/*
 * For each listed screen id, saves a playlist built on that screen's folder to "<id>.json", e.g.
 * "Audio70977/playlist_488280_503402_70977" for 70977. It then runs that screen's playlist manager
 * once with a LOAD intent naming the file. The last broadcast sent must be that manager's own
 * PLAYLIST_LOADED. Managers are found by class name, so an id without a matching class fails with
 * ClassNotFoundException.
 */
package com.zenbetro.mp3;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.content.Intent;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Every present screen's playlist manager answers LOAD with its own PLAYLIST_LOADED broadcast.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagersLoadTest {

	@Test
	public void everyManagerLoadsASavedPlaylist() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		String[] screens = {"68415", "68873", "68894", "69262", "70977", "71203", "71350", "71481", "71628", "71653"};
		for (String screen : screens) {
			String folder = "Audio" + screen + "/playlist_488280_503402_" + screen;
			new PlaylistStore(new PlaylistBuilder(app).setFolder(folder).build()).save(app, screen + ".json");
			@SuppressWarnings("unchecked")
			Class<? extends IntentService> manager =
				(Class<? extends IntentService>) Class.forName("com.zenbetro.mp3.Audio" + screen + "_PlaylistManager");
			Intent intent = new Intent("com.zenbetro.mp3.Audio" + screen + ".PlaylistManager.action.LOAD")
				.putExtra("com.zenbetro.mp3.PlaylistManager.extra.FILENAME", screen + ".json");

			Robolectric.buildIntentService(manager, intent).create().handleIntent();

			// The shadow's broadcast list grows across loop turns, so only its last entry belongs
			// to this screen's load.
			List<Intent> sent = shadowOf(app).getBroadcastIntents();
			assertEquals("com.zenbetro.mp3.Audio" + screen + ".PlaylistManager.broadcast.PLAYLIST_LOADED",
				sent.get(sent.size() - 1).getAction());
		}
	}
}
