package com.zenbetro.mp3;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class PlayerServiceConnection implements ServiceConnection
{
	final Audio71203 audio;
	
	PlayerServiceConnection(Audio71203 audio)
	{
		this.audio = audio;
	}
	
	/**
	 * Caches the bound service, syncs the seek bar and paused state, then reconciles playlists.
	 */
	public final void onServiceConnected(ComponentName name, IBinder binder)
	{
		// We have a new service
		
		audio.audioService = (AudioService) ((ServiceBinder) binder).getService();
		audio.serviceBound = true;
		
		// Update the seek bar
		
		audio.updateSeekBar();
		
		// Refresh the playback state
		
		Audio71203.refreshPlaybackState();
		
		// Check if we are paused after update
		
		if (audio.audioService.getState() == PlayerState.Paused)
			Audio71203.showPausedState(audio);
		
		// If the service has no playlist yet, hand ours over; otherwise adopt the service's playlist when it
		// is the same one
		
		if (audio.playlist != null && audio.audioService != null)
		{
			final Playlist servicePlaylist = audio.audioService.getPlaylist();
			
			if (servicePlaylist != null && servicePlaylist.size() != 0)
			{
				// A different non-empty playlist on the service is left alone and ours is kept.
				if (audio.playlist.isSame(servicePlaylist))
				{
					// The service's object is adopted so that the activity and the service share
					// one playlist instance.
					audio.playlist = servicePlaylist;
					
					audio.audioService.refresh();
					audio.audioService.setPlayMode(Audio71203.getPlayMode());
					
					Audio71203.getPlayMode();
					
					// Update the playlist view using the new playlist object
					
					final PlaylistAdapter adapter = (PlaylistAdapter) audio.getListAdapter();
					
					if (adapter != null)
						adapter.setPlaylist(servicePlaylist);
				}
			}
			else
			{
				audio.audioService.setPlaylist(audio.playlist);
				
				audio.audioService.refresh();
				audio.audioService.setPlayMode(Audio71203.getPlayMode());
			}
			
			Audio71203.getPlayMode();
			
			// Reload the playlist view and playback when requested
			
			if (audio.reloadPending)
			{
				Audio71203.reloadPlaylistView(audio);
				Audio71203.reloadPlayback(audio);
			}
		}
		
		// Track that the service is now ready
		
		Audio71203.onServiceReady(audio);
	}
	
	public final void onServiceDisconnected(ComponentName name)
	{
		audio.serviceBound = false;
	}
	
}
