/*
 * Applies the playlist manager service's results to an Audio71653 activity. A loaded or expanded
 * playlist is read from the manager's static current playlist and given the repeat and shuffle
 * modes from preferences. It is then merged with the playback service's selection and bound to the
 * list. If the service was on the old playlist or had none, the service is also given the new
 * object. A failed load falls back to expanding, and the refresh spinner is hidden when an
 * expansion finishes or reports ERROR_EXPANDING.
 */
package com.zenbetro.mp3;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Handles messages sent by PlaylistManager.
 */
public class Audio71653$PlaylistManagerReceiver extends BroadcastReceiver {
	final Audio71653 activity;

	public Audio71653$PlaylistManagerReceiver(Audio71653 activity) {
		super();
		this.activity = activity;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		final String action = intent.getAction();

		if ("com.zenbetro.mp3.Audio71653.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
			// Computed before activity.playlist is replaced, so the service is compared with the
			// old playlist. With no service this is false, and a service that holds no playlist
			// counts as playing this one.
			boolean isPlaying = this.activity.audioService != null
				? this.activity.audioService.getPlaylist() == null || this.activity.audioService.getPlaylist().isSamePlaylist(this.activity.playlist) : false;

			final RepeatMode repeatMode = this.activity.getRepeatMode();
			final PlaylistMode shuffleMode = this.activity.getShuffleMode();
			// The manager hands the playlist over through a static field rather than the intent; a
			// null result leaves the activity's playlist and views untouched.
			final Playlist mgrPlaylist = Audio71653_PlaylistManager.getCurrentPlaylist();

			if (mgrPlaylist != null) {
				this.activity.playlist = mgrPlaylist;
				// The modes stored in preferences take precedence over whatever modes the loaded
				// playlist carried.
				this.activity.playlist.setRepeatMode(repeatMode);
				this.activity.playlist.setPlaylistMode(shuffleMode);
				this.activity.mergeServicePlaylist(this.activity.playlist);

				this.activity.refreshListView(this.activity.getListView());
				this.activity.updateShuffleIcon(this.activity.getShuffleMode());
				this.activity.updateRepeatIcon(this.activity.getRepeatMode());
				// Only the load path saves here; expandPlaylist asks the manager to save through
				// its SAVE_AFTER_EXPANDING extra instead.
				this.activity.savePlaylist();

				if (isPlaying) {
					this.activity.audioService.setPlaylist(this.activity.playlist);
					this.activity.audioService.clearPendingState();
				}

				this.activity.updateSeekBar();

				// When this playlist's track is paused, the ticker is restarted so the current
				// time blinks as it does after a Paused state broadcast.
				if (this.activity.audioService != null && this.activity.isPlaylistPlaying()
					&& this.activity.audioService.getState() == PlayerState.Paused) {
					if (this.activity.progressTimer != null) {
						this.activity.progressTimer.start();
					}
				}
			}
		} else if ("com.zenbetro.mp3.Audio71653.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
			// With no saved playlist to load, the playlist is rebuilt from the track resource
			// arrays.
			this.activity.expandPlaylist();
		} else if ("com.zenbetro.mp3.Audio71653.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			// Nothing to do once the playlist is saved.
		} else if ("com.zenbetro.mp3.Audio71653.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
			boolean isPlaying = this.activity.audioService != null
				? this.activity.audioService.getPlaylist() == null || this.activity.audioService.getPlaylist().isSamePlaylist(this.activity.playlist) : false;

			final RepeatMode repeatMode = this.activity.getRepeatMode();
			final PlaylistMode shuffleMode = this.activity.getShuffleMode();
			final Playlist mgrPlaylist = Audio71653_PlaylistManager.getCurrentPlaylist();

			if (mgrPlaylist != null) {
				this.activity.playlist = mgrPlaylist;
				this.activity.playlist.setRepeatMode(repeatMode);
				this.activity.playlist.setPlaylistMode(shuffleMode);
				this.activity.mergeServicePlaylist(this.activity.playlist);

				this.activity.refreshListView(this.activity.getListView());
				this.activity.updateShuffleIcon(this.activity.getShuffleMode());
				this.activity.updateRepeatIcon(this.activity.getRepeatMode());

				if (isPlaying) {
					this.activity.audioService.setPlaylist(this.activity.playlist);
					this.activity.audioService.clearPendingState();
				}
			}
			// Runs whether or not a playlist came back, so a finished expansion always clears the
			// spinner.
			this.activity.hideRefreshProgress();
		} else if ("com.zenbetro.mp3.Audio71653.PlaylistManager.broadcast.ERROR".equals(action)) {
			String statusName;

			statusName = intent.getStringExtra("com.zenbetro.mp3.PlaylistManager.extra.STATUS");

			if (statusName != null) {
				// An unknown status name makes valueOf throw; ERROR_EXPANDING is the only status
				// with a handler, and it clears the spinner.
				PlaylistStatus status = PlaylistStatus.valueOf(statusName);

				switch (status) {
					case ERROR_EXPANDING:
						this.activity.hideRefreshProgress();
						break;
					default:
						break;
				}
			}
		}
	}
}
