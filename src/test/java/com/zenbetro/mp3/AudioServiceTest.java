/*
 * Tests the playback service the way a screen uses it: created and bound with the START intent
 * carrying a player type, sent play, pause, next, previous and stop intents, then read through its
 * getters and its broadcasts. ShadowMediaPlayer gives each source a fixed duration, and advancing
 * the main looper's clock makes tracks end. This lets each test observe which track follows under
 * sequential, repeat and shuffle rules. Broadcasts come from the shadow application's record, so
 * each test sees everything sent since bind.
 */
package com.zenbetro.mp3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Looper;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.util.DataSource;

/**
 * Drives AudioService as the screens do: bound with the START intent, sent the play actions, asked
 * through the binder, heard through its broadcasts. ShadowMediaPlayer plays every packaged track
 * for 10 s, the remote file for 60 s and the live stream for 30 s.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
	static final String FOLDER = "Audio70977/playlist_488280_503402_70977";
	static final String REMOTE = "http://media.example.com/audio70977/interview.ogg";
	static final String LIVE = "http://stream.example.com/live70977";

	private Application app;
	private ServiceController<AudioService> controller;
	private AudioService service;

	@Before
	public void bind() {
		app = RuntimeEnvironment.getApplication();
		// MediaInfo is duration then preparation delay: 60 s for REMOTE, 30 s for LIVE, 10 s for
		// the packaged tracks, with a delay of 0 so preparing ends on the next idle.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new MediaInfo(
			source.equals(DataSource.toDataSource(REMOTE)) ? 60000
				: source.equals(DataSource.toDataSource(LIVE)) ? 30000 : 10000, 0));
		// The player type 3 given here comes back in the STATE_CHANGED broadcasts.
		Intent start = new Intent("com.zenbetro.mp3.audio.action.START", null, app, AudioService.class)
			.putExtra("com.zenbetro.mp3.extra.PLAYER_TYPE", 3);
		controller = Robolectric.buildService(AudioService.class, start).create();
		service = (AudioService) ((ServiceBinder) controller.get().onBind(start)).getService();
		// Every test starts from a sequential playlist with repeat off.
		service.setPlaylist(playlist(PlaylistMode.SEQUENTIAL, RepeatMode.OFF, null));
	}

	/** The screen's playlist once expanded: two packaged tracks, a remote file and a live stream. */
	private static Playlist playlist(PlaylistMode mode, RepeatMode repeat, int[] order) {
		// Indexes used by the tests: 0 and 1 packaged, 2 the remote file, 3 the live stream.
		List<AudioItem> tracks = Arrays.asList(
			new AudioItem("track01.ogg", "Track one", "", MediaSource.ASSET, null, null, null),
			new AudioItem("track02.ogg", "Track two", "", MediaSource.ASSET, null, null, null),
			new AudioItem(REMOTE, "Interview", "", MediaSource.FILE, null, null, null),
			new AudioItem(LIVE, "Live radio", "", MediaSource.STREAM, null, null, null));
		return new Playlist(FOLDER, "Playlist 70977", "", 0, "Audio70977", null, tracks, order, 0,
			mode, repeat);
	}

	/**
	 * A trackIndex of -1 sends no TRACK_INDEX extra, for actions that take none. The idle
	 * afterwards lets preparation finish and the broadcasts go out.
	 */
	private void send(String action, int trackIndex) {
		Intent intent = new Intent(action, null, app, AudioService.class);
		if (trackIndex != -1) {
			intent.putExtra("com.zenbetro.mp3.extra.TRACK_INDEX", trackIndex);
		}
		controller.withIntent(intent).startCommand(0, 1);
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Moves the main looper's clock on, so play(10000) runs a packaged track to its end and the
	 * service moves on as it would at completion.
	 */
	private static void play(long millis) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}

	private List<Intent> broadcasts(String action) {
		List<Intent> found = new ArrayList<Intent>();
		for (Intent intent : shadowOf(app).getBroadcastIntents()) {
			if (action.equals(intent.getAction())) {
				found.add(intent);
			}
		}
		return found;
	}

	private List<String> states() {
		List<String> states = new ArrayList<String>();
		for (Intent intent : broadcasts("com.zenbetro.mp3.broadcast.STATE_CHANGED")) {
			states.add(intent.getStringExtra("com.zenbetro.mp3.extra.STATE"));
		}
		return states;
	}

	@Test
	public void bindIntentGivesTheServiceAndItsPlayerType() {
		// The binder must hand back the very instance the controller created.
		assertSame(controller.get(), service);
		send(service.getPlayAction(), 0);
		Intent changed = broadcasts("com.zenbetro.mp3.broadcast.STATE_CHANGED").get(0);
		assertEquals(3, changed.getIntExtra("com.zenbetro.mp3.extra.PLAYER_TYPE", -1));
	}

	/**
	 * Index 1 is "Track two". One play sends one TRACK_CHANGED and the title in
	 * NOW_PLAYING_TEXT_CHANGED. A packaged track does not count as streaming.
	 */
	@Test
	public void playsPackagedTrackFromThePlaylistFolder() {
		send(service.getPlayAction(), 1);

		assertEquals(Arrays.asList("Preparing", "Playing"), states());
		assertTrue(service.isPlaying());
		assertEquals(1, service.getPlaylist().getCurrentIndex());
		assertEquals("Track two", service.getNowPlayingText());
		assertEquals(10000, service.getDuration());
		assertEquals(1, broadcasts("com.zenbetro.mp3.broadcast.TRACK_CHANGED").size());
		assertEquals("Track two", broadcasts("com.zenbetro.mp3.broadcast.NOW_PLAYING_TEXT_CHANGED")
			.get(0).getStringExtra("com.zenbetro.mp3.extra.NOW_PLAYING_TEXT"));
		assertFalse(service.isStreaming());
	}

	/**
	 * The remote file counts as streaming, and each duration comes from the media info provider.
	 */
	@Test
	public void playsRemoteFileAndLiveStreamByUrl() {
		send(service.getPlayAction(), 2);
		assertTrue(service.isPlaying());
		assertTrue(service.isStreaming());
		assertEquals(60000, service.getDuration());

		send(service.getPlayAction(), 3);
		assertTrue(service.isPlaying());
		assertEquals("Live radio", service.getNowPlayingText());
		assertEquals(30000, service.getDuration());
	}

	/**
	 * Pause after 2 s keeps position 2000, and play on the same index resumes there instead of
	 * restarting. A seek sends POSITION_CHANGED, next and previous each go through Preparing and
	 * Playing, and stop reports position -1.
	 */
	@Test
	public void actionsPauseResumeSeekSkipAndStop() {
		send(service.getPlayAction(), 0);
		play(2000);
		send(service.getPauseAction(), -1);
		assertTrue(service.isPaused());
		assertEquals(2000, service.getCurrentPosition());

		// The paused current track resumes where it was.
		send(service.getPlayAction(), 0);
		assertTrue(service.isPlaying());
		assertEquals(2000, service.getCurrentPosition());

		service.seekTo(4000);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(4000, service.getCurrentPosition());
		assertEquals(4000, broadcasts("com.zenbetro.mp3.broadcast.POSITION_CHANGED").get(0)
			.getIntExtra("com.zenbetro.mp3.extra.SEEK_POSITION", -1));

		send(service.getNextAction(), -1);
		assertEquals("Track two", service.getCurrentItem().getTitle());
		send(service.getPreviousAction(), -1);
		assertEquals(0, service.getPlaylist().getCurrentIndex());
		assertTrue(service.isPlaying());

		send(service.getStopAction(), -1);
		assertEquals(PlayerState.Stopped, service.getState());
		assertEquals(-1, service.getCurrentPosition());
		assertEquals(Arrays.asList("Preparing", "Playing", "Paused", "Playing", "Preparing",
			"Playing", "Preparing", "Playing", "Stopped"), states());
	}

	/**
	 * Track two ends after 10 s and the interview starts. Skipping to the live stream and letting
	 * its 30 s pass ends the list, since repeat is off, leaving index 3 and Stopped. Previous at
	 * index 0 stays at 0.
	 */
	@Test
	public void sequentialPlaysOnAndStopsAfterTheLastTrack() {
		send(service.getPlayAction(), 1);
		play(10000);
		assertEquals("Interview", service.getNowPlayingText());
		assertTrue(service.isPlaying());

		send(service.getNextAction(), -1);
		play(30000);
		assertEquals(PlayerState.Stopped, service.getState());
		assertEquals(3, service.getPlaylist().getCurrentIndex());

		// Without repeat there is nothing before the first track.
		send(service.getPlayAction(), 0);
		send(service.getPreviousAction(), -1);
		assertEquals(0, service.getPlaylist().getCurrentIndex());
	}

	/**
	 * With ONE_TRACK, the end of track 0 replays index 0, but a manual next goes to 1. With
	 * ALL_TRACKS, the end of the live stream at 3 wraps to 0, and previous from 0 wraps back to 3.
	 */
	@Test
	public void repeatModesDecideWhatFollows() {
		service.setRepeatMode(RepeatMode.ONE_TRACK);
		send(service.getPlayAction(), 0);
		play(10000);
		assertEquals(0, service.getPlaylist().getCurrentIndex());
		assertTrue(service.isPlaying());
		// A skip asked for by the user still moves on.
		send(service.getNextAction(), -1);
		assertEquals(1, service.getPlaylist().getCurrentIndex());

		service.setRepeatMode(RepeatMode.ALL_TRACKS);
		send(service.getPlayAction(), 3);
		play(30000);
		assertEquals(0, service.getPlaylist().getCurrentIndex());
		send(service.getPreviousAction(), -1);
		assertEquals("Live radio", service.getNowPlayingText());
	}

	/**
	 * Play order is 2, 0, 3, 1: starting index 0, its end leads to 3, next gives 1, previous
	 * returns to 3.
	 */
	@Test
	public void shuffleFollowsThePlayOrder() {
		service.setPlaylist(playlist(PlaylistMode.SHUFFLE, RepeatMode.OFF, new int[] { 2, 0, 3, 1 }));
		assertEquals(PlaylistMode.SHUFFLE, service.getPlaylistMode());
		send(service.getPlayAction(), 0);
		play(10000);
		assertEquals(3, service.getPlaylist().getCurrentIndex());
		send(service.getNextAction(), -1);
		assertEquals(1, service.getPlaylist().getCurrentIndex());
		send(service.getPreviousAction(), -1);
		assertEquals(3, service.getPlaylist().getCurrentIndex());
	}

	/**
	 * A preparation delay of -1 keeps the shadow player preparing, and the create listener
	 * captures its shadow so the test can fire the error; the service then stops and reports
	 * "Unable to play" with the title.
	 */
	@Test
	public void trackThatFailsToPrepareStopsWithAnError() {
		ShadowMediaPlayer.setMediaInfoProvider(source -> new MediaInfo(60000, -1));
		List<ShadowMediaPlayer> players = new ArrayList<ShadowMediaPlayer>();
		ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));

		send(service.getPlayAction(), 2);
		players.get(0).invokeErrorListener(MediaPlayer.MEDIA_ERROR_UNKNOWN, MediaPlayer.MEDIA_ERROR_IO);

		assertEquals(Arrays.asList("Preparing", "Stopped"), states());
		assertEquals(PlayerState.Stopped, service.getState());
		assertEquals("Unable to play Interview", broadcasts("com.zenbetro.mp3.broadcast.ERROR").get(0)
			.getStringExtra("com.zenbetro.mp3.extra.ERROR_MESSAGE"));
	}

	/**
	 * With a 500 ms preparation, a seek asked for while preparing is applied once the track is
	 * ready, giving 3000. clearPendingState drops it, so the next track starts at 0.
	 */
	@Test
	public void seekWhilePreparingWaitsForTheTrackUnlessCleared() {
		ShadowMediaPlayer.setMediaInfoProvider(source -> new MediaInfo(10000, 500));
		send(service.getPlayAction(), 0);
		service.seekTo(3000);
		play(500);
		assertEquals(3000, service.getCurrentPosition());

		send(service.getPlayAction(), 1);
		service.seekTo(3000);
		service.clearPendingState();
		play(500);
		assertEquals(0, service.getCurrentPosition());
	}

	/**
	 * A transient loss pauses and a later gain resumes, unless setAutoResume(false) came between
	 * them.
	 */
	@Test
	public void shortFocusLossPausesUntilTheFocusReturns() {
		send(service.getPlayAction(), 0);
		service.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
		assertTrue(service.isPaused());
		service.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
		assertTrue(service.isPlaying());

		// A screen's explicit action cancels the resume.
		service.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
		service.setAutoResume(false);
		service.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
		assertTrue(service.isPaused());
	}

	/**
	 * A lasting loss pauses, and a later gain does not resume.
	 */
	@Test
	public void lastingFocusLossPausesForGood() {
		send(service.getPlayAction(), 0);
		service.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS);
		assertTrue(service.isPaused());
		service.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
		assertTrue(service.isPaused());
	}
}
