package com.zenbetro.mp3;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

/**
 * On binding, adopts the service's playlist if it has one, otherwise hands it this activity's
 * playlist.
 */
final class AudioServiceConnection2 implements ServiceConnection
{
	final Audio68873 activity;
	
	AudioServiceConnection2(Audio68873 activity)
	{
		this.activity = activity;
	}
	
	@Override
	public final void onServiceConnected(ComponentName cName, IBinder iBinder)
	{
		activity.audioService = (AudioService) ((ServiceBinder) iBinder).getService();
		activity.serviceBound = true;
		activity.refreshPlaybackUi();
		Audio68873.refreshStatusText();
		
		// Checked before any playlist sync so a paused player's UI is restored first.
		if (activity.audioService.getPlayerState() == PlayerState.Paused)
		{
			Audio68873.restorePausedState(activity);
		}
		
		if (activity.playlist != null && activity.audioService != null)
		{
			final Playlist p = activity.audioService.getPlaylist();
			
			// An empty or missing service playlist is replaced by the activity's own, keeping the
			// current index.
			if (p == null || p.size() == 0)
			{
				activity.audioService.setPlaylist(activity.playlist);
				activity.audioService.refresh();
				activity.audioService.setCurrentIndex(Audio68873.getPlaybackIndex());
			}
			else if (activity.playlist.isDifferentFrom(p))
			{
				// A differing service playlist wins and the adapter is pointed at it so the rows
				// match what plays.
				activity.playlist = p;
				activity.audioService.refresh();
				
				activity.audioService.setCurrentIndex(Audio68873.getPlaybackIndex());
				Audio68873.getPlaybackIndex();
				
				final PlaylistAdapter adapter = (PlaylistAdapter) activity.getListAdapter();
				
				if (adapter != null)
				{
					adapter.setPlaylist(p);
				}
			}
			
			Audio68873.getPlaybackIndex();
			
			// Expands and scrolls only when a selection was requested earlier.
			if (activity.listNeedsSelection)
			{
				Audio68873.expandPlaylistView(activity);
				Audio68873.scrollToCurrentTrack(activity);
			}
		}
		
		Audio68873.onServiceReady(activity);
	}
	
	@Override
	public final void onServiceDisconnected(ComponentName cName)
	{
		activity.serviceBound = false;
	}
}
