package com.zenbetro.mp3;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class Audio71343ServiceConnection implements ServiceConnection
{
	final Audio71343 audio;
	
	Audio71343ServiceConnection(Audio71343 audio)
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
		
		Audio71343.refreshPlaybackState();
		
		// Check if we are paused after update
		
		if (audio.audioService.getState() == PlayerState.Paused)
			Audio71343.showPausedState(audio);
		
		// If the service has no playlist yet, hand ours over; otherwise adopt the service's playlist when it
		// is the same one
		
		if (audio.playlist != null && audio.audioService != null)
		{
			final Playlist servicePlaylist = audio.audioService.getPlaylist();
			
			// An empty service playlist counts as none, so ours is handed over.
			if (servicePlaylist != null && servicePlaylist.size() != 0)
			{
				// A different non-empty playlist on the service is left alone.
				if (audio.playlist.isSame(servicePlaylist))
				{
					// Adopts the service's playlist object so that both sides share one instance.
					audio.playlist = servicePlaylist;
					
					audio.audioService.refresh();
					audio.audioService.setPlayMode(Audio71343.getPlayMode());
					
					Audio71343.getPlayMode();
					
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
				audio.audioService.setPlayMode(Audio71343.getPlayMode());
			}
			
			Audio71343.getPlayMode();
			
			// Reload the playlist view and playback when requested
			
			if (audio.reloadPending)
			{
				Audio71343.reloadPlaylistView(audio);
				Audio71343.reloadPlayback(audio);
			}
		}
		
		// Track that the service is now ready
		
		Audio71343.onServiceReady(audio);
	}
	
	public final void onServiceDisconnected(ComponentName name)
	{
		audio.serviceBound = false;
	}
	
}
