package com.zenbetro.mp3;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Receives broadcast intents from the PlaylistManager.
 */
public class Audio71481$PlaylistManagerReceiver extends BroadcastReceiver 
{ 
    final Audio71481 activity;
    
    public Audio71481$PlaylistManagerReceiver(Audio71481 activity) 
    {
        super(); 
        this.activity = activity; 
    }

	@Override
	public void onReceive(Context context, Intent intent) 
	{
		String action = intent.getAction();
		if("com.zenbetro.mp3.Audio71481.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
		{
			// Worked out before the switch, since activity.playlist is about to be replaced. A
			// service with no playlist counts as playing here.
			boolean wasPlayingHere = activity.audioService != null && (activity.audioService.getPlaylist() == null || activity.audioService.getPlaylist().isSamePlaylist(activity.playlist));
			
			// Make sure we keep the repeat and shuffle settings from the old playlist.
			RepeatMode repeatMode = activity.getRepeatMode();
			PlaylistMode shuffleMode = activity.getShuffleMode();
			
			// New playlist has been loaded by the playlist manager. Switch to the new
			// playlist.
			Playlist playlist = Audio71481_PlaylistManager.getPlaylist();
			if(playlist != null)
			{
				activity.playlist = playlist;
				activity.playlist.setRepeatMode(repeatMode);
				activity.playlist.setPlaylistMode(shuffleMode);
				
				Audio71481.installPlaylist(activity, activity.playlist);
			
				Audio71481.updateListAdapter(activity, activity.getListView());
				
				// Reflect the playlist mode in the shuffle and repeat indicators.
				Audio71481.updateModeIndicators(activity);
				
				// Save for quick loading next time.
				activity.savePlaylist();
				
				if(wasPlayingHere)
				{
					activity.audioService.setPlaylist(activity.playlist);
					activity.audioService.clearPendingState();
				}
				
				activity.refreshSeekBar();
				
				if(activity.audioService != null && activity.isPlayingHere() && activity.audioService.getState() == PlayerState.Paused)
				{
					Audio71481.startBlinking(activity);
				}
			}
		}
		else if("com.zenbetro.mp3.Audio71481.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
		{
			// Saved playlist could not be loaded. Expand a fresh playlist instead.
			activity.expandPlaylist();
		}
		else if("com.zenbetro.mp3.Audio71481.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
		{
			boolean wasPlayingHere = activity.audioService != null && (activity.audioService.getPlaylist() == null || activity.audioService.getPlaylist().isSamePlaylist(activity.playlist));

			// Make sure we keep the repeat and shuffle settings from the old playlist.
			RepeatMode repeatMode = activity.getRepeatMode();
			PlaylistMode shuffleMode = activity.getShuffleMode();

			// New playlist has been expanded by the playlist manager. Switch to the new
			// playlist.
			Playlist playlist = Audio71481_PlaylistManager.getPlaylist();
			if(playlist != null)
			{
				activity.playlist = playlist;
				activity.playlist.setRepeatMode(repeatMode);
				activity.playlist.setPlaylistMode(shuffleMode);
				
				Audio71481.installPlaylist(activity, activity.playlist);
			
				Audio71481.updateListAdapter(activity, activity.getListView());

				// Reflect the playlist mode in the shuffle and repeat indicators.
				Audio71481.updateModeIndicators(activity);
				
				if(wasPlayingHere)
				{
					activity.audioService.setPlaylist(activity.playlist);
					activity.audioService.clearPendingState();
				}
			}
			
			activity.hideRefreshProgress();
		}
		else if("com.zenbetro.mp3.Audio71481.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
		{
			// Nothing to do when the playlist has been saved.
		}
		else if("com.zenbetro.mp3.Audio71481.PlaylistManager.broadcast.ERROR".equals(action))
		{
			String statusExtra = intent.getStringExtra("com.zenbetro.mp3.PlaylistManager.extra.STATUS");
			if(statusExtra != null)
			{
				// A STATUS value that is not a PlaylistStatus constant makes valueOf throw. Only
				// an expand failure needs the spinner hidden.
				PlaylistStatus status = PlaylistStatus.valueOf(statusExtra);
				switch(status)
				{
				case ERROR_EXPANDING:
					activity.hideRefreshProgress();
					break;
				}
			}
		}
	}
}
