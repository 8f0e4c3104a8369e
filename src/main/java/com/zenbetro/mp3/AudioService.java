package com.zenbetro.mp3;

import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.IBinder;

import java.io.IOException;

/**
 * Plays a screen's playlist with MediaPlayer: asset tracks from the playlist's asset folder,
 * remote files and live streams by their URL. The screens bind it with the START intent, send it
 * the actions that getPlayAction() to getStopAction() name, ask it about the current track, and
 * hear its broadcasts under com.zenbetro.mp3.broadcast.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
		MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener,
		MediaPlayer.OnSeekCompleteListener, AudioManager.OnAudioFocusChangeListener {

	private static final String ACTION_PLAY = "com.zenbetro.mp3.audio.action.PLAY";
	private static final String ACTION_PAUSE = "com.zenbetro.mp3.audio.action.PAUSE";
	private static final String ACTION_STOP = "com.zenbetro.mp3.audio.action.STOP";
	private static final String ACTION_NEXT = "com.zenbetro.mp3.audio.action.NEXT";
	private static final String ACTION_PREVIOUS = "com.zenbetro.mp3.audio.action.PREVIOUS";

	private MediaPlayer player;
	private Playlist playlist;
	/** The track loaded into the player; it stays after a stop or an error. */
	private AudioItem currentItem;
	private PlayerState state = PlayerState.Stopped;
	/** Sent back in STATE_CHANGED; the screens give it in their START and play intents. */
	private int playerType;
	/** A seek asked for while the track was still preparing, made once it is prepared; -1: none. */
	private int pendingSeek = -1;
	/** Set when a short loss of audio focus paused playback: it resumes when the focus returns. */
	private boolean autoResume;

	@Override
	public IBinder onBind(Intent intent) {
		// A bind intent without PLAYER_TYPE keeps the type set earlier.
		playerType = intent.getIntExtra("com.zenbetro.mp3.extra.PLAYER_TYPE", playerType);
		return new ServiceBinder(this);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();
			playerType = intent.getIntExtra("com.zenbetro.mp3.extra.PLAYER_TYPE", playerType);

			if (ACTION_PLAY.equals(action)) {
				play(intent.getIntExtra("com.zenbetro.mp3.extra.TRACK_INDEX", -1));
			} else if (ACTION_PAUSE.equals(action)) {
				pause();
			} else if (ACTION_STOP.equals(action)) {
				stop();
			} else if (ACTION_NEXT.equals(action)) {
				// When the playlist refuses to move, for instance at its end, playback is left as
				// it is.
				if (playlist != null && playlist.moveToNext(AdvanceMode.MANUAL)) {
					playCurrent();
				}
			} else if (ACTION_PREVIOUS.equals(action)) {
				if (playlist != null && playlist.moveToPrevious()) {
					playCurrent();
				}
			}
		}
		return START_NOT_STICKY;
	}

	@Override
	public void onDestroy() {
		// Releasing the player also gives up audio focus.
		releasePlayer();
		super.onDestroy();
	}

	String getPlayAction() { return ACTION_PLAY; }
	String getPauseAction() { return ACTION_PAUSE; }
	String getStopAction() { return ACTION_STOP; }
	String getNextAction() { return ACTION_NEXT; }
	String getPreviousAction() { return ACTION_PREVIOUS; }

	Playlist getPlaylist() { return playlist; }

	void setPlaylist(Playlist playlist) {
		this.playlist = playlist;
	}

	/** Makes the playlist's track at index the current one, as the screen's saved state says. */
	void setCurrentTrack(int index) {
		if (playlist != null) {
			playlist.setCurrentIndex(index);
		}
	}

	/** Drops a seek still waiting for the track to be prepared. */
	void clearPendingState() {
		pendingSeek = -1;
	}

	/** Whether playback that a short loss of audio focus paused resumes when the focus returns. */
	void setAutoResume(boolean autoResume) {
		this.autoResume = autoResume;
	}

	/** Whether playback waits to resume by itself (see setAutoResume). */
	boolean isAutoResume() {
		return autoResume;
	}

	PlaylistMode getPlaylistMode() {
		return playlist != null ? playlist.getPlaylistMode() : PlaylistMode.SEQUENTIAL;
	}

	RepeatMode getRepeatMode() {
		return playlist != null ? playlist.getRepeatMode() : RepeatMode.OFF;
	}

	void setRepeatMode(RepeatMode mode) {
		if (playlist != null) {
			playlist.setRepeatMode(mode);
		}
	}

	PlayerState getState() { return state; }
	boolean isPlaying() { return state == PlayerState.Playing; }
	boolean isPaused() { return state == PlayerState.Paused; }
	boolean isIdle() { return state == PlayerState.Stopped; }
	boolean isActive() { return state != PlayerState.Stopped; }

	/** Whether the current track comes over the network rather than from the app. */
	boolean isStreaming() { return currentItem != null && currentItem.isRemote(); }

	AudioItem getCurrentItem() { return currentItem; }
	AudioItem getAudioItem() { return getCurrentItem(); }
	boolean hasAudioItem() { return currentItem != null; }

	/** The current track's title, or its address when it has none; empty without a track. */
	String getNowPlayingText() {
		if (currentItem == null) {
			return "";
		}
		String title = currentItem.getTitle();
		return title != null && title.length() > 0 ? title : currentItem.getUri();
	}

	boolean isPrepared() {
		// Preparing has no usable player yet, so the duration and position read -1 until
		// onPrepared.
		return state == PlayerState.Playing || state == PlayerState.Paused;
	}

	/** The track's length in milliseconds, or -1 before it is prepared. */
	int getDuration() {
		return isPrepared() ? player.getDuration() : -1;
	}

	/** The position in the track in milliseconds, or -1 before it is prepared. */
	int getCurrentPosition() {
		return isPrepared() ? player.getCurrentPosition() : -1;
	}

	void seekTo(int position) {
		// While Preparing, only the last seek is kept. In Stopped a seek is dropped.
		if (isPrepared()) {
			player.seekTo(position);
		} else if (state == PlayerState.Preparing) {
			pendingSeek = position;
		}
	}

	/**
	 * Plays the playlist's track at index (the current track when -1), or resumes it when it is
	 * the paused current track.
	 */
	private void play(int index) {
		if (playlist == null) {
			return;
		}
		playlist.setCurrentIndex(index);
		AudioItem item = playlist.getCurrentItem();

		// A resume happens only when the chosen track is the paused one. Any other choice builds a
		// new player, even from Paused.
		if (state == PlayerState.Paused && item != null && item.isSameAs(currentItem)) {
			resume();
		} else {
			playCurrent();
		}
	}

	/** Loads the playlist's current track into a new player and prepares it. */
	private void playCurrent() {
		// The old player must go first: releasing abandons focus and clears autoResume, and a held
		// seek belongs to the old track.
		releasePlayer();
		pendingSeek = -1;
		currentItem = playlist.getCurrentItem();

		if (currentItem == null) {
			setState(PlayerState.Stopped);
			return;
		}

		// Both broadcasts go out before the source is opened, so the screens show the new track
		// even if it then fails.
		sendBroadcast(new Intent("com.zenbetro.mp3.broadcast.TRACK_CHANGED"));
		sendBroadcast(new Intent("com.zenbetro.mp3.broadcast.NOW_PLAYING_TEXT_CHANGED")
			.putExtra("com.zenbetro.mp3.extra.NOW_PLAYING_TEXT", getNowPlayingText()));

		player = new MediaPlayer();
		player.setAudioStreamType(AudioManager.STREAM_MUSIC);
		player.setOnPreparedListener(this);
		player.setOnCompletionListener(this);
		player.setOnErrorListener(this);
		player.setOnSeekCompleteListener(this);

		try {
			if (currentItem.isAsset()) {
				AssetFileDescriptor afd =
					getAssets().openFd(playlist.getFolder() + "/" + currentItem.getUri());
				// An asset is a slice of a larger file, so the player needs its offset and length.
				// MediaPlayer allows closing the descriptor once setDataSource returns.
				player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
				afd.close();
			} else {
				player.setDataSource(currentItem.getUri());
			}
			// Preparing is set before prepareAsync so that a seek arriving before onPrepared is
			// held in pendingSeek.
			setState(PlayerState.Preparing);
			player.prepareAsync();
		} catch (IOException e) {
			// Only an IOException from openFd or setDataSource lands here; it stops playback and
			// broadcasts ERROR.
			fail();
		}
	}

	@Override
	public void onPrepared(MediaPlayer mp) {
		// The held seek is made before start, so playback begins at that position.
		if (pendingSeek != -1) {
			mp.seekTo(pendingSeek);
			pendingSeek = -1;
		}
		((AudioManager) getSystemService(AUDIO_SERVICE)).requestAudioFocus(this,
			AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
		mp.start();
		setState(PlayerState.Playing);
	}

	/** A track that ends goes on as the playlist's play and repeat modes say, or stops. */
	@Override
	public void onCompletion(MediaPlayer mp) {
		if (playlist.moveToNext(AdvanceMode.AUTOMATIC)) {
			playCurrent();
		} else {
			stop();
		}
	}

	@Override
	public boolean onError(MediaPlayer mp, int what, int extra) {
		fail();
		// Returning true marks the error as handled, so MediaPlayer does not call onCompletion
		// after it.
		return true;
	}

	@Override
	public void onSeekComplete(MediaPlayer mp) {
		sendBroadcast(new Intent("com.zenbetro.mp3.broadcast.POSITION_CHANGED")
			.putExtra("com.zenbetro.mp3.extra.SEEK_POSITION", mp.getCurrentPosition()));
	}

	@Override
	public void onAudioFocusChange(int focusChange) {
		// A transient loss sets autoResume only if playback was running.
		// AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK matches no branch and changes nothing.
		if (focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT && isPlaying()) {
			pause();
			autoResume = true;
		} else if (focusChange == AudioManager.AUDIOFOCUS_LOSS) {
			autoResume = false;
			pause();
		} else if (focusChange == AudioManager.AUDIOFOCUS_GAIN && autoResume) {
			autoResume = false;
			resume();
		}
	}

	private void pause() {
		// pause and resume are no-ops outside Playing and Paused, so repeated actions are
		// harmless.
		if (isPlaying()) {
			player.pause();
			setState(PlayerState.Paused);
		}
	}

	private void resume() {
		if (isPaused()) {
			player.start();
			setState(PlayerState.Playing);
		}
	}

	private void stop() {
		releasePlayer();
		setState(PlayerState.Stopped);
	}

	/** The track could not be played: the player stops and the screens get the reason. */
	private void fail() {
		// stop keeps currentItem, so the message can still name the failed track.
		stop();
		sendBroadcast(new Intent("com.zenbetro.mp3.broadcast.ERROR")
			.putExtra("com.zenbetro.mp3.extra.ERROR_MESSAGE",
				getString(R.string.unable_to_play, getNowPlayingText())));
	}

	private void releasePlayer() {
		if (player != null) {
			player.release();
			player = null;
			((AudioManager) getSystemService(AUDIO_SERVICE)).abandonAudioFocus(this);
		}
		// autoResume is cleared even when there was no player to release.
		autoResume = false;
	}

	private void setState(PlayerState state) {
		this.state = state;
		// Every change carries playerType so each screen can tell whether it concerns its own
		// player.
		sendBroadcast(new Intent("com.zenbetro.mp3.broadcast.STATE_CHANGED")
			.putExtra("com.zenbetro.mp3.extra.STATE", state.name())
			.putExtra("com.zenbetro.mp3.extra.PLAYER_TYPE", playerType));
	}
}
