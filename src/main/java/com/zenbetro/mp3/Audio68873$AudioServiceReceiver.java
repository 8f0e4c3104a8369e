package com.zenbetro.mp3;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.SeekBar;

/**
 * Receives broadcast messages from the AudioService.
 */
public class Audio68873$AudioServiceReceiver extends BroadcastReceiver {
    
    /**
     * Activity whose views and service fields this receiver updates.
     */
    final Audio68873 activity;

     /**
     * @param _activity
     */
    public Audio68873$AudioServiceReceiver (final Audio68873 _activity) {
        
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
        
    	// Broadcasts about another playlist are ignored completely.
    	if (activity.isPlaylistActive()) {
            if ("com.zenbetro.mp3.broadcast.STATE_CHANGED".equals(action)) {
	            // Get state from intent and convert back.
				String state = _intent.getStringExtra("com.zenbetro.mp3.extra.STATE");
				// valueOf throws for a missing or unknown state name.
				PlayerState playerState = PlayerState.valueOf(state);

	            // Switch on state.
				switch (playerState) {
	                case Playing:
	                    
	                    // Update snippet view.
	                    activity.refreshPlaybackUi();
	                    activity.updatePlayPauseButtons(true);
						
						// Start timer.
						if (activity.progressUpdater != null && activity.currentTimeView != null) {
							activity.progressUpdater.start();
							activity.currentTimeView.setVisibility(View.VISIBLE);
						}
	                    
	                    break;
	                case Paused:
	                    
	                    // Update snippet view.
	                    activity.updatePlayPauseButtons(false);

						// Stop timer.
						if (activity.progressUpdater != null) {
							activity.progressUpdater.stop();
						}
	                    
	                    break;
	                case Stopped:
	                    
						// Reset the seek bar.
						if (activity.seekBar == null) {
							activity.seekBar = (SeekBar) activity.findViewById(R.id.seekbar);
						}
						if (activity.seekBar != null) {
							activity.seekBar.setProgress(0);
						}
						activity.setCurrentTimeText("0:00");
	                    activity.updatePlayPauseButtons(false);

						// Stop the timer.
						if (activity.progressUpdater != null && activity.currentTimeView != null) {
							activity.progressUpdater.stop();
							activity.currentTimeView.setVisibility(View.VISIBLE);
						}
	                    
	                    // Clear the title unless it says "no track".
	                    if (activity.statusText != null) {
							// The "no track" text stays; any other title is cleared on stop.
							if (!activity.statusText.equals(activity.getString(R.string.no_track))) {
								activity.setTrackTitle("");
							}
	                    }
						
	                    break;
					// Preparing shows as playing so Pause appears before audio starts.
					case Preparing:
						// Show the title being prepared.
						if (activity.audioService != null) {
							activity.setTrackTitle(activity.audioService.getNowPlayingText());
						}
						// Show action just like a Playing case.
	                    activity.updatePlayPauseButtons(true);

						// Start timer.
						if (activity.progressUpdater != null && activity.currentTimeView != null) {
							activity.progressUpdater.start();
							activity.currentTimeView.setVisibility(View.VISIBLE);
						}
	                    
	                    // Reset the seek bar and current position.
						if (activity.seekBar != null) {
							activity.seekBar.setProgress(0);
						}
						activity.setCurrentTimeText("0:00");
						break;
					default:
						break;
				}
	            
	            // Tell the list Adapter that the data it shows will change.
	            BaseAdapter adapt = (BaseAdapter) activity.getListAdapter();
	            if (adapt != null) {
	            	// Rows redraw to reflect the current track state.
	            	adapt.notifyDataSetChanged();
				}
            } else if ("com.zenbetro.mp3.broadcast.POSITION_CHANGED".equals(action)) {
				if (activity.seekBar != null) {
					// Get seek position from intent.
					int seekPosition = _intent.getIntExtra(
							"com.zenbetro.mp3.extra.SEEK_POSITION", 0);
					
					// Update the seek bar.
					activity.seekBar.setProgress(seekPosition);
	                activity.setCurrentTimeText(TimeFormatter.format(seekPosition));
	            }
            } else if ("com.zenbetro.mp3.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String message;

				// Did we get a title?
				message = _intent.getStringExtra("com.zenbetro.mp3.extra.NOW_PLAYING_TEXT");

				// Non-empty title?
				if (message == null || message.length() == 0) {
					message = activity.getString(R.string.no_track);
				} else if (activity.audioService != null &&
						   activity.audioService.getState() == PlayerState.Stopped) {
					// Mute our status?
					if (activity.statusText != null) {
						if (!activity.statusText.equals(activity.getString(R.string.no_track))) {
							// While stopped the title is blanked unless it already reads "no
							// track".
							message = "";
						}
					}
				}

				// Update status view.
				activity.setTrackTitle(message);
            } else if ("com.zenbetro.mp3.broadcast.TRACK_CHANGED".equals(action)) {
                // Nothing to do.
            } else if ("com.zenbetro.mp3.broadcast.ERROR".equals(action)) {
                String message;
                
                // Get the error message.
				message = _intent.getStringExtra("com.zenbetro.mp3.extra.ERROR_MESSAGE");
                
                // Set up display text.
                if (message != null) {
					activity.setTrackTitle(message);
                }
                
            }
		}
    }
}
