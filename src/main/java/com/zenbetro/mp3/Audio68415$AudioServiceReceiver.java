/*
 * Turns the audio service's broadcasts into updates of the list activity's playback controls,
 * title text and rows. onReceive reads the action and, only while the service is playing the
 * activity's own playlist, handles state changes, seek positions, now-playing text and error
 * messages; every other broadcast is dropped. It writes straight into the activity's
 * package-visible fields (seek bar, current-time view, progress ticker, status text) and calls its
 * update methods, so it must run on the main thread while the activity is alive.
 */
package com.zenbetro.mp3;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.SeekBar;

/**
 * BroadcastReceiver that handles updates from the AudioService
 */
public class Audio68415$AudioServiceReceiver
	extends BroadcastReceiver
	{
	final Audio68415 activity;
	
	public Audio68415$AudioServiceReceiver(final Audio68415 activity)
		{
		this.activity = activity;
		}

	@Override
	public void onReceive(Context context, Intent intent)
		{
		String action = intent.getAction();
		// Broadcasts about some other playlist are ignored so they cannot overwrite this screen's
		// controls.
		if (activity.isPlayingPlaylist())
			{
			// State changed (playing, paused, stopped, etc.)
			if ("com.zenbetro.mp3.broadcast.STATE_CHANGED".equals(action))
				{
				String stateName = intent.getStringExtra("com.zenbetro.mp3.extra.STATE");
				intent.getIntExtra("com.zenbetro.mp3.extra.PLAYER_TYPE", 0);
				// The STATE extra must hold the exact name of a PlayerState constant; valueOf
				// throws for a missing or unknown name.
				PlayerState state = PlayerState.valueOf(stateName);
				switch (state)
					{
					case Preparing:
						if (activity.audioService != null)
							{
							activity.setTrackTitle(activity.audioService.getNowPlayingText());
							}
						activity.updatePlayPauseButtons(true);
						if ((activity.progressTicker != null)
							&&	(activity.currentTimeView != null))
							{
							activity.progressTicker.stop();
							// Stopping the ticker and then forcing the current-time view visible
							// leaves the time shown, whatever state the ticker left it in; Paused
							// is the only case here that starts the ticker instead.
							activity.currentTimeView.setVisibility(View.VISIBLE);
							}
						// Update the seek bar
						if (activity.seekBar != null)
							{
							activity.seekBar.setProgress(0);
							}
						activity.setCurrentTime("0:00");
			            break;
						
					case Playing:
						{
						// Update track duration, position, etc.
						activity.refreshPlaybackUi();
						activity.updatePlayPauseButtons(true);
						if ((activity.progressTicker != null)
							&&	(activity.currentTimeView != null))
							{
							activity.progressTicker.stop();
							activity.currentTimeView.setVisibility(View.VISIBLE);
							}
						} break;
					
					case Paused:
						activity.updatePlayPauseButtons(false);
			            if (activity.progressTicker != null)
							{
							activity.progressTicker.start();
							}
			            break;
					
					case Stopped:
						// Update the seek bar & current playback time
						if (activity.seekBar == null)
							{
							// onStop clears the cached seek bar, so it is looked up again before
							// being reset.
							activity.seekBar = (SeekBar) activity.findViewById(R.id.seekbar);
							}
						if (activity.seekBar != null)
							{
							activity.seekBar.setProgress(0);
							}
						activity.setCurrentTime("0:00");
						activity.updatePlayPauseButtons(false);
			            if ((activity.progressTicker != null)
								&&	(activity.currentTimeView != null))
								{
								activity.progressTicker.stop();
								activity.currentTimeView.setVisibility(View.VISIBLE);
								}
						// The title is blanked only when it is not already the no-track text; with
						// statusText null it is left alone.
						if ((activity.statusText != null)
							&&	!activity.statusText.equals(activity.getString(R.string.no_track)))
							{
							activity.setTrackTitle("");
							}
						break;
					
					default:
						break;
					}
				
				// Refresh the list
				BaseAdapter adapter = (BaseAdapter) activity.getListAdapter();
				// Rows are redrawn after every state change, whichever case ran above.
				if (adapter != null)
					adapter.notifyDataSetChanged();
				}
			
			// Position changed
			else if ("com.zenbetro.mp3.broadcast.POSITION_CHANGED".equals(action))
				{
				if (activity.seekBar != null)
					{
					int seekPosition = intent.getIntExtra("com.zenbetro.mp3.extra.SEEK_POSITION", 0);
					activity.seekBar.setProgress(seekPosition);
					activity.setCurrentTime(TimeFormatter.format(seekPosition));
					}
				}
			
			// Now-playing info changed
			else if ("com.zenbetro.mp3.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
				{
				// Text rules: null or empty becomes the no-track string; a non-empty text while
				// the service is Stopped becomes empty unless the title already shows no-track.
				// Example: Stopped, title showing a track name, text "Song" gives "".
				String text = intent.getStringExtra("com.zenbetro.mp3.extra.NOW_PLAYING_TEXT");
				if (text != null)
					{
					if (text.length() == 0)
						text = activity.getString(R.string.no_track);
					else if ((activity.audioService != null)
						&&	(activity.audioService.getState() == PlayerState.Stopped)
						&&	(activity.statusText != null)
						&&	!activity.statusText.equals(activity.getString(R.string.no_track)))
						{
						text = "";
						}
					}
				else
					{
					text = activity.getString(R.string.no_track);
					}
				activity.setTrackTitle(text);
				}
			
			// Player encountered an error: show the message
			else if (!"com.zenbetro.mp3.broadcast.TRACK_CHANGED".equals(action)
				&&	"com.zenbetro.mp3.broadcast.ERROR".equals(action))
				{
				// TRACK_CHANGED is registered by the activity but falls through every branch here,
				// so only ERROR reaches this block.
				String errorMessage = intent.getStringExtra("com.zenbetro.mp3.extra.ERROR_MESSAGE");
				if (errorMessage != null)
					{
					activity.setTrackTitle(errorMessage);
					}
				}
			}
		}
	}
