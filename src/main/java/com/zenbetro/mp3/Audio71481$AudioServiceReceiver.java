/*
 * Mirrors AudioService broadcasts into the activity's title, play and pause buttons, seek bar,
 * elapsed time and blinking, reaching the activity's private parts through its static helpers.
 * Every broadcast is ignored unless isPlayingHere says the service is playing the activity's own
 * playlist.
 */
package com.zenbetro.mp3;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.BaseAdapter;

/**
 * Receives broadcast intents from the AudioService.
 */
public class Audio71481$AudioServiceReceiver extends BroadcastReceiver 
{ 
    /**
     * Activity that registers this receiver in onStart; its fields and views are read and written
     * directly.
     */
    final Audio71481 activity;
    
    public Audio71481$AudioServiceReceiver(Audio71481 activity) 
    {
        super(); 
        this.activity = activity; 
    }

	@Override
	public void onReceive(Context context, Intent intent) 
	{
		String action = intent.getAction();
		// This also drops everything while the service is unbound or the activity has no playlist.
		if(!activity.isPlayingHere())
		{
			return;
		}
		if("com.zenbetro.mp3.broadcast.STATE_CHANGED".equals(action))
		{
			// Received when the player state changes. 
			String stateName = intent.getStringExtra("com.zenbetro.mp3.extra.STATE");
			intent.getIntExtra("com.zenbetro.mp3.extra.PLAYER_TYPE", 0);
			// valueOf throws if the state extra is missing or names no PlayerState constant.
			PlayerState state = PlayerState.valueOf(stateName);
			switch(state)
			{
			case Preparing:
				if(activity.audioService != null)
				{
					activity.setTrackTitle(activity.audioService.getNowPlayingText());
				}
				Audio71481.updatePlayPauseButtons(activity, true);
				Audio71481.stopBlinking(activity);
				if(activity.seekBar != null)
				{
					activity.seekBar.setProgress(0);
				}
				Audio71481.setCurrentTime(activity, "0:00");
				break;
			case Playing:
				activity.refreshSeekBar();
				Audio71481.updatePlayPauseButtons(activity, true);
				Audio71481.stopBlinking(activity);
				break;
			case Paused:
				Audio71481.updatePlayPauseButtons(activity, false);
				Audio71481.startBlinking(activity);
				break;
			case Stopped:
				Audio71481.resetSeekBar(activity);
				Audio71481.updatePlayPauseButtons(activity, false);
				Audio71481.stopBlinking(activity);
				// A stop blanks the title unless it already shows the no-track text.
				if(activity.statusText != null && !activity.statusText.equals(activity.getString(R.string.no_track)))
				{
					activity.setTrackTitle("");
				}
				break;
			}
			// Rows are redrawn after every state change, including states the switch does not
			// list.
			BaseAdapter adapter = (BaseAdapter) activity.getListAdapter();
			if(adapter != null)
			{
				adapter.notifyDataSetChanged();
			}
		}
		else if("com.zenbetro.mp3.broadcast.POSITION_CHANGED".equals(action))
		{
			if(activity.seekBar != null)
			{
				// Received periodically with the current playback position. 
				int position = intent.getIntExtra("com.zenbetro.mp3.extra.SEEK_POSITION", 0);
				// The position is used as raw progress, so it must share the unit of the maximum
				// that refreshSeekBar takes from getDuration.
				activity.seekBar.setProgress(position);
				Audio71481.setCurrentTime(activity, Audio71481.formatTime(position));
			}
		}
		else if("com.zenbetro.mp3.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
		{
			String nowPlayingText = intent.getStringExtra("com.zenbetro.mp3.extra.NOW_PLAYING_TEXT");
			// Missing or empty text shows the no-track string; any other text is blanked while the
			// service is stopped, unless the title already reads no-track.
			if(nowPlayingText == null || nowPlayingText.length() == 0)
			{
				nowPlayingText = activity.getString(R.string.no_track);
			}
			else if(activity.audioService != null && activity.audioService.getState() == PlayerState.Stopped)
			{
				if(activity.statusText != null && !activity.statusText.equals(activity.getString(R.string.no_track)))
				{
					nowPlayingText = "";
				}
			}
			activity.setTrackTitle(nowPlayingText);
		}
		else if("com.zenbetro.mp3.broadcast.TRACK_CHANGED".equals(action))
		{
			// Nothing to do when the track changes.
		}
		else if("com.zenbetro.mp3.broadcast.ERROR".equals(action))
		{
			String errorMessage = intent.getStringExtra("com.zenbetro.mp3.extra.ERROR_MESSAGE");
			if(errorMessage != null)
			{
				activity.setTrackTitle(errorMessage);
			}
		}
	}
}
