package com.zenbetro.mp3;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Receives broadcast messages from the PlaylistManager.
 */
public class Audio68873$PlaylistManagerReceiver extends BroadcastReceiver {
    
    /**
     * Activity whose playlist and views this receiver replaces.
     */
    final Audio68873 activity;
    
    /**
     * @param _activity
     */
    public Audio68873$PlaylistManagerReceiver (final Audio68873 _activity) {
        
        // Pass through.
        super();
        
        activity = _activity;
    }
    
    /*
     * (non-Javadoc)
     * 
     * @see android.content.BroadcastReceiver#onReceive(android.content.Context,
     * android.content.Intent)
     */
    @Override
    public void onReceive (final Context _context, final Intent _intent) {
        // Get action.
        String action = _intent.getAction();
        
        if ("com.zenbetro.mp3.Audio68873.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
			// Update the service playlist if the service uses none or the old one.
			boolean updateService = activity.audioService != null
					&& (activity.audioService.getPlaylist() == null
						|| activity.audioService.getPlaylist().isSamePlaylist(activity.playlist));
			// Save modes before replacing the playlist.
            RepeatMode repeatMode = activity.getRepeatMode();
            // Read before replacing so the saved modes carry over to the new list.
            PlaylistMode playlistMode = activity.getShuffleMode();
            
            // Get the current playlist.
            Playlist manPlaylist = Audio68873_PlaylistManager.getCurrentPlaylist();
            
            if (manPlaylist != null) {
                activity.playlist = manPlaylist;
				activity.playlist.setRepeatMode(repeatMode);
				activity.playlist.setPlaylistMode(playlistMode);
                activity.attachPlaylist (activity.playlist);
				activity.updateListAdapter (activity.getListView());
				activity.updateShuffleIndicator(activity.getShuffleMode());
				activity.updateRepeatIndicator(activity.getRepeatMode());
				// Saves the loaded list again under the shared file name.
				activity.savePlaylist();
                
                // Hand the playlist to the service?
				if (updateService) {
					activity.audioService.setPlaylist(activity.playlist);
					activity.audioService.clearPendingState();
				}

                // Update the playback controls.
                activity.refreshPlaybackUi();
                
                // Should the progress updates stop?
                if (activity.audioService != null) {
                	// Is it paused?
                	if (activity.isPlaylistActive()) {
                		// A paused player stops the progress updates that refreshPlaybackUi() may
                		// start.
                		if (activity.audioService.getState() == PlayerState.Paused) {
                			if (activity.progressUpdater != null) {
	                			activity.progressUpdater.stop();
                			}
                		}
                	}
                }
            }
        } else if ("com.zenbetro.mp3.Audio68873.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(
        		action)) {
        	// Expand playlist.
            activity.expandPlaylist();
        } else if ("com.zenbetro.mp3.Audio68873.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(
                action)) {
        	// Update the service playlist if the service uses none or the old one.
            boolean updateService = activity.audioService != null
            		&& (activity.audioService.getPlaylist() == null
            			|| activity.audioService.getPlaylist().isSamePlaylist(activity.playlist));
            // Save modes before replacing the playlist.
            RepeatMode repeatMode = activity.getRepeatMode();
            PlaylistMode playlistMode = activity.getShuffleMode();
        	// Modes are read before the swap so the expanded list keeps the user's choices.
        	Playlist manPlaylist = Audio68873_PlaylistManager.getCurrentPlaylist();
        	
        	// Did we get a playlist?
        	if (manPlaylist != null) {
                // Yes, so use it.
        		activity.playlist = manPlaylist;
				activity.playlist.setRepeatMode(repeatMode);
				activity.playlist.setPlaylistMode(playlistMode);
				activity.attachPlaylist (activity.playlist);
				activity.updateListAdapter (activity.getListView());
				activity.updateShuffleIndicator(activity.getShuffleMode());
				activity.updateRepeatIndicator(activity.getRepeatMode());
                
                // Should current playlist be attached to the service?
                if (updateService) {
                    activity.audioService.setPlaylist(activity.playlist);
                    activity.audioService.clearPendingState();
                }
        	}

        	// Hide the progress indicator.
        	activity.hideRefreshProgress();
        } else if ("com.zenbetro.mp3.Audio68873.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(
                action)) {
			// Nothing to do.
		} else if ("com.zenbetro.mp3.Audio68873.PlaylistManager.broadcast.ERROR".equals(action)) {
			// Get status.
			String statusString = _intent.getStringExtra("com.zenbetro.mp3.PlaylistManager.extra.STATUS");
			if (statusString != null) {
				// valueOf throws for an unknown status name; only ERROR_EXPANDING hides the
				// spinner.
				PlaylistStatus status = PlaylistStatus.valueOf(statusString);
				
				// Tailor response.
				switch (status) {
					case ERROR_EXPANDING:
						activity.hideRefreshProgress();
						break;
				}
			}
		}
	}
}
