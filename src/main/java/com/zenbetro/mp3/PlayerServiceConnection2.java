package com.zenbetro.mp3;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class PlayerServiceConnection2 implements ServiceConnection
{
	final Audio71203 audio;
	
	PlayerServiceConnection2(Audio71203 audio)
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
		// Set only after audioService is assigned, so a true flag always comes with a service.
		audio.serviceBound = true;
		
		// Update the seek bar
		
		audio.updateSeekBar();
		
		// Check if we are paused after update
		
		if (audio.audioService.getState() == PlayerState.Paused)
			audio.progressHelper.start();
		
		// If the service has no playlist yet, hand ours over; otherwise adopt the service's playlist when it
		// is the same one
		
		if (audio.playlist != null && audio.audioService != null)
		{
			// A null or empty playlist on the service takes the else branch, where ours is handed
			// over.
			final Playlist servicePlaylist = audio.audioService.getPlaylist();
			
			if (servicePlaylist != null && servicePlaylist.size() != 0)
			{
				// A different non-empty playlist on the service is left alone and ours is kept.
				if (audio.playlist.isSamePlaylist(servicePlaylist))
				{
					// The service's object is adopted so that the activity and the service share
					// one playlist instance.
					audio.playlist = servicePlaylist;
					
					// Both branches clear pending state before setting the current track, in this
					// same order.
					audio.audioService.clearPendingState();
					audio.audioService.setCurrentTrack(audio.playlist.getCurrentIndex());
					
					// Update the playlist view using the new playlist object
					
					final PlaylistAdapter adapter = (PlaylistAdapter) audio.getListAdapter();
					
					// The list may have no adapter yet. The adopted playlist is then shown only
					// once one is set.
					if (adapter != null)
						adapter.setPlaylist(servicePlaylist);
				}
			}
			else
			{
				audio.audioService.setPlaylist(audio.playlist);
				
				audio.audioService.clearPendingState();
				audio.audioService.setCurrentTrack(audio.playlist.getCurrentIndex());
			}
			
			// Reload the playlist view and playback when requested
			
			if (audio.reloadPending)
			{
				// reloadPending is only read here, not cleared.
				audio.updateList(audio.getListView());
			}
		}
		
		// Track that the service is now ready
		
		audio.updateShuffleIndicator(audio.getShuffleMode());
		// The indicators are updated whether or not a playlist was reconciled.
		audio.updateRepeatIndicator(audio.getRepeatMode());
	}
	
	public final void onServiceDisconnected(ComponentName name)
	{
		// audioService keeps its last value. Only this flag says the service is gone.
		audio.serviceBound = false;
	}
	
}
