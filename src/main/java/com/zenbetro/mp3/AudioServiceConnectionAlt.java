/*
 * Keeps the activity in step with the audio service once it binds. On connect it stores the
 * service, sets the bound flag, updates the seek bar and reconciles the two playlists, then
 * refreshes the mode indicators. Disconnect only clears the bound flag and leaves the audioService
 * reference in place.
 */
package com.zenbetro.mp3;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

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
		
		// A paused player makes the current-time text blink. A playing or stopped player gets no
		// blink here.
		if (activity.audioService.getState() == PlayerState.Paused)
		{
			activity.blinkCurrentTime();
		}
		
		if (activity.playlist != null && activity.audioService != null)
		{
			final Playlist p = activity.audioService.getPlaylist();
			
			// An absent or empty service playlist takes the activity's playlist, and playback is
			// placed at its current index. A different, non-empty playlist is left untouched.
			if (p == null || p.size() == 0)
			{
				activity.audioService.setPlaylist(activity.playlist);
				activity.audioService.clearPendingState();
				activity.audioService.setCurrentTrack(activity.playlist.getCurrentIndex());
			}
			else if (activity.playlist.isSamePlaylist(p))
			{
				// The service's copy of this playlist wins and the adapter shows it so the rows match
				// playback.
				activity.playlist = p;
				activity.audioService.clearPendingState();
				
				activity.audioService.setCurrentTrack(activity.playlist.getCurrentIndex());
				
				final PlaylistAdapter adapter = (PlaylistAdapter) activity.getListAdapter();
				
				if (adapter != null)
				{
					adapter.setPlaylist(p);
				}
			}
			
			// The list is redrawn and its selection made only if a selection was requested.
			if (activity.listNeedsSelection)
			{
				activity.refreshListView(activity.getListView());
			}
		}
		
		activity.updateModeIndicators();
	}
	
	@Override
	public final void onServiceDisconnected(ComponentName cName)
	{
		activity.serviceBound = false;
	}
}
