/*
 * Applies the playlist manager's replies to the list activity. A loaded or expanded playlist is
 * taken from the manager's static slot, given the repeat and shuffle modes from preferences,
 * merged into the audio service and shown in the list; a not-loaded reply starts an expansion, and
 * an expansion error hides the refresh indicator. Saved replies and other actions change nothing.
 */
package com.zenbetro.mp3;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * BroadcastReceiver that handles updates from the Audio68415_PlaylistManager
 */
public class Audio68415$PlaylistManagerReceiver 
	extends BroadcastReceiver
	{
	final Audio68415 activity;
	
	public Audio68415$PlaylistManagerReceiver(final Audio68415 activity)
		{
		this.activity = activity;
		}

	@Override
	public void onReceive(Context context, Intent intent)
		{
		String action = intent.getAction();
		if ("com.zenbetro.mp3.Audio68415.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
			// Computed before activity.playlist is replaced, because it compares the service's
			// list with the old one; true when the service has no list or is playing this screen's
			// list.
			boolean refreshMediaService = (activity.audioService != null)
				&&	(activity.audioService.getPlaylist() == null || activity.audioService.getPlaylist().isSamePlaylist(activity.playlist));
			// Modes are read from preferences before the swap so the new list carries the user's
			// current choices.
			RepeatMode repeatMode = activity.getRepeatMode();
			PlaylistMode shuffleMode = activity.getShuffleMode();
			Playlist newList = Audio68415_PlaylistManager.getPlaylist();
			if (newList != null)
				{
				activity.playlist = newList;
				activity.playlist.setRepeatMode(repeatMode);
				activity.playlist.setPlaylistMode(shuffleMode);
				activity.mergePlaylist(activity.playlist);
				activity.updateListView(activity.getListView());
				activity.updateShuffleIndicator(activity.getShuffleMode());
				activity.updateRepeatIndicator(activity.getRepeatMode());
				// Only a loaded list is written back here; the expansion request already asks the
				// manager to save after expanding.
				activity.savePlaylist();
				if (refreshMediaService)
					{
					activity.audioService.setPlaylist(activity.playlist);
					activity.audioService.clearPendingState();
					}
				activity.refreshPlaybackUi();
				if ((activity.audioService != null) && activity.isPlayingPlaylist())
					{
					// A paused track gets the progress ticker restarted, matching the Paused
					// handling in the audio receiver.
					if (activity.audioService.getState() == PlayerState.Paused)
						{
						if (activity.progressTicker != null)
							{
							activity.progressTicker.start();
							}
						}
					}
				}
			}
		
		// Run the task to expand the list
		else if ("com.zenbetro.mp3.Audio68415.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
			{
			// No usable saved list: ask the manager to expand the playlist from the resource
			// arrays.
			activity.expandPlaylist();
			}
		
		// Expansion complete: use the expanded playlist
		else if ("com.zenbetro.mp3.Audio68415.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
			{
			boolean refreshMediaService = (activity.audioService != null)
				&&	(activity.audioService.getPlaylist() == null || activity.audioService.getPlaylist().isSamePlaylist(activity.playlist));
			RepeatMode repeatMode = activity.getRepeatMode();
			PlaylistMode shuffleMode = activity.getShuffleMode();
			Playlist newList = Audio68415_PlaylistManager.getPlaylist(); // may be null
			if (newList != null)
				{
				activity.playlist = newList;
				activity.playlist.setRepeatMode(repeatMode);
				activity.playlist.setPlaylistMode(shuffleMode);
				activity.mergePlaylist(activity.playlist);
				activity.updateListView(activity.getListView());
				activity.updateShuffleIndicator(activity.getShuffleMode());
				activity.updateRepeatIndicator(activity.getRepeatMode());
				if (refreshMediaService)
					{
					activity.audioService.setPlaylist(activity.playlist);
					activity.audioService.clearPendingState();
					}
				}
			// Runs even when no list came back, so the refresh indicator stops in both cases.
			activity.hideRefreshIndicator();
			}
		
		// General error handler
		else if (!"com.zenbetro.mp3.Audio68415.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
			&&	"com.zenbetro.mp3.Audio68415.PlaylistManager.broadcast.ERROR".equals(action))
			{
			String statusText = intent.getStringExtra("com.zenbetro.mp3.PlaylistManager.extra.STATUS");
			if (statusText != null)
				{
				// The STATUS extra must name a PlaylistStatus constant or valueOf throws; only
				// ERROR_EXPANDING has an effect.
				PlaylistStatus status = PlaylistStatus.valueOf(statusText);
				switch (status)
					{
					case ERROR_EXPANDING:
						activity.hideRefreshIndicator();
						break;
					default:
						break;
					}
				}
			}
				
		}
	}
