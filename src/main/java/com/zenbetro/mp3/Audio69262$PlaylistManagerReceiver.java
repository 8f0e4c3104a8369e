package com.zenbetro.mp3;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.ListView;

/**
 * Applies playlist manager results: loaded or expanded playlists replace the activity's playlist
 * and keep the service in step. A failed load falls back to expanding.
 */
public class Audio69262$PlaylistManagerReceiver extends BroadcastReceiver {
	final Audio69262 activity;
	
	public Audio69262$PlaylistManagerReceiver(Audio69262 activity) {
		this.activity = activity;
	}
	
	@Override public void onReceive(Context context, Intent broadcastIntent) {
		String action = broadcastIntent.getAction();

		if ("com.zenbetro.mp3.Audio69262.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
			// Hand the new playlist to the service if it has no playlist
			// or is using this activity's playlist
			boolean updateService = false;
			if ((activity.audioService != null) &&
				((activity.audioService.getPlaylist() == null) ||
				 (activity.audioService.getPlaylist().isSamePlaylist(activity.playlist)))) {
				updateService = true;
			}
			RepeatMode repeatMode = activity.getRepeatMode();
			PlaylistMode shuffleMode = activity.getShuffleMode();
			Playlist newPlaylist = Audio69262_PlaylistManager.getCurrentPlaylist();
			
			if (newPlaylist != null) {
				activity.playlist = newPlaylist;
				// The saved user preferences override the modes stored in the loaded playlist.
				activity.playlist.setRepeatMode(repeatMode);
				activity.playlist.setPlaylistMode(shuffleMode);
				activity.updateServicePlaylist(activity.playlist);
				
				// Restore the list state from the last progress/scroll position
				// on the list view
				ListView listView = activity.getListView();
				activity.restoreListState(listView);
				activity.updateShuffleIndicator(activity.getShuffleMode());
				activity.updateRepeatIndicator(activity.getRepeatMode());
				
				// Saves again after loading, which puts the reapplied modes into the saved file.
				activity.savePlaylist();
				
				if (updateService) {
					activity.audioService.setPlaylist(activity.playlist);
					activity.audioService.clearPendingState();
				}
					
				activity.updatePlaybackUi();
				
				if ((activity.audioService != null) &&
					(activity.isPlayingThisPlaylist()) &&
					(activity.audioService.getState() == PlayerState.Paused)) {
					// Blink the current time while paused
					if (activity.progressTimer != null) {
						activity.progressTimer.start();
					}
				}
			}
		} else if ("com.zenbetro.mp3.Audio69262.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
			// Try to load the remote playlist, since we haven't loaded it before
			activity.expandPlaylist();
		} else if ("com.zenbetro.mp3.Audio69262.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
			boolean updateService = false;
			if ((activity.audioService != null) &&
				((activity.audioService.getPlaylist() == null) ||
				 (activity.audioService.getPlaylist().isSamePlaylist(activity.playlist)))) {
				updateService = true;
			}

			RepeatMode repeatMode = activity.getRepeatMode();
			PlaylistMode shuffleMode = activity.getShuffleMode();
			Playlist newPlaylist = Audio69262_PlaylistManager.getCurrentPlaylist();
				
			if (newPlaylist != null) {
				activity.playlist = newPlaylist;
				activity.playlist.setRepeatMode(repeatMode);
				activity.playlist.setPlaylistMode(shuffleMode);
				activity.updateServicePlaylist(activity.playlist);
				
				// Restore the list state from the last progress/scroll position
				// on the list view
				ListView listView = activity.getListView();
				activity.restoreListState(listView);
				activity.updateShuffleIndicator(activity.getShuffleMode());
				activity.updateRepeatIndicator(activity.getRepeatMode());
				
				if (updateService) {
					activity.audioService.setPlaylist(activity.playlist);
					activity.audioService.clearPendingState();
				}
			}
			
			// Hide the refresh progress UI if it was showing
			activity.hideRefreshProgress();
		} else if ("com.zenbetro.mp3.Audio69262.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			// Nothing to do once the playlist is saved
		} else if ("com.zenbetro.mp3.Audio69262.PlaylistManager.broadcast.ERROR".equals(action)) {
			String statusString = broadcastIntent.getStringExtra("com.zenbetro.mp3.PlaylistManager.extra.STATUS");
			if (statusString != null) {
				// An unknown status name makes valueOf throw.
				PlaylistStatus status = PlaylistStatus.valueOf(statusString);
				
				switch (status) {
				case ERROR_EXPANDING:
					// Hide the refresh progress UI if it was showing
					activity.hideRefreshProgress();
					break;

				default:
					break;
				}
			}
		}
	}
}
