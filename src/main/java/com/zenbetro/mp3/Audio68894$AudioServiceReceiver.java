/*
 * Receives playback broadcasts from the audio service and mirrors them onto the Audio68894 screen:
 * play and pause buttons, seek bar, elapsed time, track title and list highlighting. Every action
 * is ignored unless the activity's playlist is the one the service is playing, so events about
 * another playlist never touch this screen. The receiver keeps no state of its own; it reads and
 * updates the activity's package fields and helpers.
 */
package com.zenbetro.mp3;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.BaseAdapter;

public class Audio68894$AudioServiceReceiver extends BroadcastReceiver
{
	final Audio68894	activity;

	public Audio68894$AudioServiceReceiver( final Audio68894 activity )
	{
		super();
		this.activity = activity;
	}

	@Override
	public void onReceive( Context context, Intent intent )
	{
		String action = intent.getAction();
		// isPlayingPlaylist is false while the service is unbound, so broadcasts that arrive
		// before binding are dropped.
		if (this.activity.isPlayingPlaylist())
		{
			if ("com.zenbetro.mp3.broadcast.STATE_CHANGED".equals( action ))
			{
				String extra = intent.getStringExtra( "com.zenbetro.mp3.extra.STATE" );
				intent.getIntExtra( "com.zenbetro.mp3.extra.PLAYER_TYPE", 0 );
				// The state extra must hold an exact PlayerState constant name; enum valueOf
				// throws on a null or unknown name.
				PlayerState state = PlayerState.valueOf( extra );
				switch (state)
				{
					// A new track is starting: the title is refreshed from the service and the
					// seek bar and clock are zeroed before any position arrives.
					case Preparing:
					{
						if (this.activity.audioService != null)
						{
							this.activity.setTrackTitle( this.activity.audioService.getNowPlayingText() );
						}
						this.activity.updatePlayPauseButtons( true );
						this.activity.showCurrentTime();
						if (this.activity.seekBar != null)
						{
							this.activity.seekBar.setProgress( 0 );
						}
						this.activity.setCurrentTime( "0:00" );
						break;
					}
					case Playing:
					{
						this.activity.updateSeekBar();
						this.activity.updatePlayPauseButtons( true );
						this.activity.showCurrentTime();
						break;
					}
					case Paused:
					{
						this.activity.updatePlayPauseButtons( false );
						// While paused the elapsed time blinks; Preparing, Playing and Stopped
						// call showCurrentTime, which stops the blink and leaves the time visible.
						this.activity.blinkCurrentTime();
						break;
					}
					case Stopped:
					{
						this.activity.resetProgress();
						this.activity.updatePlayPauseButtons( false );
						this.activity.showCurrentTime();
						// The title is blanked on stop, except when it already shows the no_track
						// text, which is left in place.
						if (this.activity.statusText != null
								&& !this.activity.statusText.equals( this.activity.getString( R.string.no_track ) ))
						{
							this.activity.setTrackTitle( "" );
						}
						break;
					}
					default:
					{
						break;
					}
				}
				// Refresh the list view to show the highlighting effect for the current track.
				BaseAdapter adapter = (BaseAdapter) this.activity.getListAdapter();
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
			else if ("com.zenbetro.mp3.broadcast.POSITION_CHANGED".equals( action ))
			{
				if (activity.seekBar != null)
				{
					// The position extra is in the same units as the seek bar's max; with no extra
					// the bar and clock drop to 0.
					int position = intent.getIntExtra( "com.zenbetro.mp3.extra.SEEK_POSITION", 0 );
					activity.seekBar.setProgress( position );
					activity.setCurrentTime( TimeFormatter.format( position ) );
				}
			}
			else if ("com.zenbetro.mp3.broadcast.NOW_PLAYING_TEXT_CHANGED".equals( action ))
			{
				String text = intent.getStringExtra( "com.zenbetro.mp3.extra.NOW_PLAYING_TEXT" );
				// An empty or missing text shows no_track. A real text is replaced by an empty
				// title while the service is stopped, unless the title currently reads no_track.
				if (text != null && text.length() != 0)
				{
					if (activity.audioService != null && activity.audioService.getState() == PlayerState.Stopped
							&& activity.statusText != null && !activity.statusText.equals( activity.getString( R.string.no_track ) ))
					{
						text = "";
					}
				}
				else
				{
					text = activity.getString( R.string.no_track );
				}
				activity.setTrackTitle( text );
			}
			else if ("com.zenbetro.mp3.broadcast.TRACK_CHANGED".equals( action ))
			{
				// Track changes need no handling here
			}
			else if ("com.zenbetro.mp3.broadcast.ERROR".equals( action ))
			{
				// A missing error message leaves the title unchanged.
				String errorMessage = intent.getStringExtra( "com.zenbetro.mp3.extra.ERROR_MESSAGE" );
				if (errorMessage != null)
				{
					this.activity.setTrackTitle( errorMessage );
				}
			}
		}
	}
}
