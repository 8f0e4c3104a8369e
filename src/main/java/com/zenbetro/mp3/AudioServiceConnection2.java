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
		
		// Checked before any playlist sync so a paused player's UI is restored first.
		if (activity.audioService.getState() == PlayerState.Paused)
		{
			activity.progressUpdater.start();
		}
		
		if (activity.playlist != null && activity.audioService != null)
		{
			final Playlist p = activity.audioService.getPlaylist();
			
			// An empty or missing service playlist is replaced by the activity's own, keeping the
			// current index.
			if (p == null || p.size() == 0)
			{
				activity.audioService.setPlaylist(activity.playlist);
				activity.audioService.clearPendingState();
				activity.audioService.setCurrentTrack(activity.playlist.getCurrentIndex());
			}
			else if (activity.playlist.isSamePlaylist(p))
			{
				// The service's copy of this playlist wins and the adapter is pointed at it so the rows
				// match what plays.
				activity.playlist = p;
				activity.audioService.clearPendingState();
				
				activity.audioService.setCurrentTrack(activity.playlist.getCurrentIndex());
				
				final PlaylistAdapter adapter = (PlaylistAdapter) activity.getListAdapter();
				
				if (adapter != null)
				{
					adapter.setPlaylist(p);
				}
			}
			
			
			// The list is updated again only while a sync is pending, so it can start the first track.
			if (activity.playlistNeedsSync)
			{
				activity.updateListAdapter(activity.getListView());
			}
		}
		
		activity.updateShuffleIndicator(activity.getShuffleMode());
		activity.updateRepeatIndicator(activity.getRepeatMode());
	}
	
	@Override
	public final void onServiceDisconnected(ComponentName cName)
	{
		activity.serviceBound = false;
	}
}
