/*
 * Binds the activity to the playback service and brings both into line. On connect it stores the
 * service, marks it bound, refreshes the seek bar and paused display, and then reconciles
 * playlists. An absent or empty service playlist is filled from the activity's playlist. A
 * differing one replaces the activity's playlist and the adapter's. On disconnect only the bound
 * flag changes.
 */
package com.zenbetro.mp3;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class AudioServiceConnection3 implements ServiceConnection {
	final Audio71044 activity;

	AudioServiceConnection3(Audio71044 activity) {
		this.activity = activity;
	}

	@Override
	public final void onServiceConnected(ComponentName name, IBinder binder) {
		// The binder is cast to ServiceBinder, so a service returning any other binder type throws
		// ClassCastException here.
		this.activity.audioService = (AudioService) ((ServiceBinder) binder).getService();
		this.activity.serviceBound = true;
		this.activity.updateSeekBar();
		Audio71044.refreshPlaybackState();
		if (this.activity.audioService.getState() == PlayerState.Paused) {
			Audio71044.updatePausedState(activity);
		}
		// audioService was just assigned, so the activity's playlist alone decides this branch;
		// without it nothing is reconciled.
		if (this.activity.playlist != null && this.activity.audioService != null) {
			Playlist currentPlaylist = this.activity.audioService.getPlaylist();
			if (currentPlaylist == null || currentPlaylist.size() == 0) {
				this.activity.audioService.setPlaylist(this.activity.playlist);
				this.activity.audioService.reload();
				this.activity.audioService.setPlaybackMode(Audio71044.currentPlaybackMode());
			} else if (this.activity.playlist.differsFrom(currentPlaylist)) {
				// When both lists exist but differ, the service's list wins, so the playback
				// already running is not replaced by the activity's copy.
				this.activity.playlist = currentPlaylist;
				this.activity.audioService.reload();
				this.activity.audioService.setPlaybackMode(Audio71044.currentPlaybackMode());
				Audio71044.currentPlaybackMode();
				PlaylistAdapter adapter = (PlaylistAdapter) this.activity.getListAdapter();
				if (adapter != null) {
					adapter.setPlaylist(currentPlaylist);
				}
			}
			Audio71044.currentPlaybackMode();
			// List state and track info are restored only when the activity has flagged them as
			// needing sync.
			if (this.activity.playlistNeedsSync) {
				Audio71044.restoreListState(activity);
				Audio71044.restoreTrackInfo(activity);
			}
		}
		// Runs on every connect, whether or not any playlist was reconciled.
		Audio71044.refreshControls(activity);
	}

	@Override
	public final void onServiceDisconnected(ComponentName name) {
		// Only the flag is cleared; audioService keeps its last reference.
		this.activity.serviceBound = false;
	}
}
