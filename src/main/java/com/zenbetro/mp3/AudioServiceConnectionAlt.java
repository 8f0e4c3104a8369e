package com.zenbetro.mp3;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

/**
 * On binding, takes the service's playlist if it has one, otherwise gives it this activity's
 * playlist.
 */
final class AudioServiceConnectionAlt implements ServiceConnection
{
	final Audio68894 activity;
	
	AudioServiceConnectionAlt(Audio68894 activity)
	{
		this.activity = activity;
	}
	
	@Override
	public final void onServiceConnected(ComponentName cName, IBinder iBinder)
	{
		activity.audioService = (AudioService) ((ServiceBinder) iBinder).getService();
		activity.serviceBound = true;
		activity.updateSeekBar();
		Audio68894.refreshStatusText();
		
		// Paused UI is restored before the playlist sync.
		if (activity.audioService.getPlayerState() == PlayerState.Paused)
		{
			Audio68894.restorePausedState(activity);
		}
		
		if (activity.playlist != null && activity.audioService != null)
		{
			final Playlist p = activity.audioService.getPlaylist();
			
			// A missing or empty service playlist is replaced by this one, keeping the current
			// index.
			if (p == null || p.size() == 0)
			{
				activity.audioService.setPlaylist(activity.playlist);
				activity.audioService.refresh();
				activity.audioService.setCurrentIndex(Audio68894.getPlaybackIndex());
			}
			else if (activity.playlist.isDifferentFrom(p))
			{
				// A differing service playlist wins and the adapter shows it so the rows match
				// playback.
				activity.playlist = p;
				activity.audioService.refresh();
				
				activity.audioService.setCurrentIndex(Audio68894.getPlaybackIndex());
				Audio68894.getPlaybackIndex();
				
				final PlaylistAdapter adapter = (PlaylistAdapter) activity.getListAdapter();
				
				if (adapter != null)
				{
					adapter.setPlaylist(p);
				}
			}
			
			Audio68894.getPlaybackIndex();
			
			// Expands and scrolls only if a selection was requested.
			if (activity.listNeedsSelection)
			{
				Audio68894.expandPlaylistView(activity);
				Audio68894.scrollToCurrentTrack(activity);
			}
		}
		
		Audio68894.onServiceReady(activity);
	}
	
	@Override
	public final void onServiceDisconnected(ComponentName cName)
	{
		activity.serviceBound = false;
	}
}
