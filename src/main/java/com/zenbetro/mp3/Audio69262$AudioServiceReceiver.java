/*
 * Keeps the owning activity's player controls in step with the audio service's broadcasts. State
 * changes reset or refresh the seek bar, the time text, the play and pause buttons and the
 * progress ticker. Position broadcasts move the seek bar, and text or error broadcasts replace the
 * track title. Nothing is touched unless the activity's playlist is the one the service holds, so
 * a service busy with another playlist leaves this screen alone. The receiver writes directly into
 * the activity's package-private fields and helpers, and after every state change it makes the
 * list adapter redraw its rows.
 */
package com.zenbetro.mp3;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.SeekBar;

public class Audio69262$AudioServiceReceiver extends BroadcastReceiver {
	final Audio69262 activity;
	
	public Audio69262$AudioServiceReceiver(Audio69262 activity) {
		this.activity = activity;
	}
	
	@Override public void onReceive(Context context, Intent broadcastIntent) {
		String action = broadcastIntent.getAction();
		
		// If we're no longer playing audio from this activity,
		// then there's nothing here of interest for us
		if (activity.isPlayingThisPlaylist()) {
			// The actions tested here match the ones the activity's onStart adds to this
			// receiver's filter; any other action falls through every branch.
			if ("com.zenbetro.mp3.broadcast.STATE_CHANGED".equals(action)) {
				String stateString = broadcastIntent.getStringExtra("com.zenbetro.mp3.extra.STATE");
				// valueOf needs the exact name of a PlayerState constant: an absent extra gives a
				// NullPointerException and an unknown name gives an IllegalArgumentException.
				PlayerState state = PlayerState.valueOf(stateString);
				
				switch (state) {
				case Preparing: {
					if (activity.audioService != null) {
						activity.setTrackTitle(activity.audioService.getNowPlayingText());
					}
					
					// Preparing counts as playing for the buttons, so the pause button shows while
					// the track loads; updatePlayPauseButtons still checks that this playlist is
					// the service's.
					activity.updatePlayPauseButtons(true);
					
					if ((activity.progressTimer != null) &&
						(activity.currentTimeView != null)) {
						// Stops the ticker that the Paused case starts and shows the time view
						// again, so the view ends up visible whatever the ticker last did to it.
						activity.progressTimer.stop();
						activity.currentTimeView.setVisibility(View.VISIBLE);
					}
					
					if (activity.seekBar != null) {
						activity.seekBar.setProgress(0);
					}

					activity.setCurrentTime("0:00");
				}
				break;
				
				case Stopped:
					// onStop clears seekBar, so a stop that arrives after a restart looks the bar
					// up again before resetting it.
					if (activity.seekBar == null) {
						activity.seekBar = (SeekBar)activity.findViewById(R.id.seekbar);
					}
					
					if (activity.seekBar != null) {
						activity.seekBar.setProgress(0);
					}

					activity.setCurrentTime("0:00");
					activity.updatePlayPauseButtons(false);
					
					if ((activity.progressTimer != null) &&
							(activity.currentTimeView != null)) {
							activity.progressTimer.stop();
							activity.currentTimeView.setVisibility(View.VISIBLE);
					}
					
					// If a status message other than the usual "no track" text
					// is showing, then remove it
					if ((activity.statusText != null) &&
						(!activity.statusText.equals(activity.getString(R.string.no_track)))) {
						activity.setTrackTitle("");
					}
					break;
				
				case Playing: {
					// updatePlaybackUi reloads the duration, position and times from the service,
					// and schedules the seek updater while the service is playing.
					activity.updatePlaybackUi();
					activity.updatePlayPauseButtons(true);
					
					if ((activity.progressTimer != null) &&
						(activity.currentTimeView != null)) {
							activity.progressTimer.stop();
							activity.currentTimeView.setVisibility(View.VISIBLE);
					}
				}
				break;
				
				case Paused:
					activity.updatePlayPauseButtons(false);
					if (activity.progressTimer != null) {
						// Paused is the only state that starts the ticker; every other handled
						// state stops it. The buttons get false here, so the play button shows.
						activity.progressTimer.start();
					}
					break;

				default:
					break;
				}
				
				// Rows are redrawn after every state change. The cast requires the list adapter to
				// be a BaseAdapter.
				BaseAdapter adapter = ((BaseAdapter)activity.getListAdapter());
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.zenbetro.mp3.broadcast.POSITION_CHANGED".equals(action)) {
				if (activity.seekBar != null) {
					// A missing extra counts as 0, which moves the bar back to the start. The
					// value is read in the same units as the bar's max, which updatePlaybackUi
					// sets from the service duration.
					int position = broadcastIntent.getIntExtra("com.zenbetro.mp3.extra.SEEK_POSITION", 0);
					activity.seekBar.setProgress(position);
					activity.setCurrentTime(TimeFormatter.format(position));
				}
			} else if ("com.zenbetro.mp3.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String newText = broadcastIntent.getStringExtra("com.zenbetro.mp3.extra.NOW_PLAYING_TEXT");
				
				if ((newText == null) ||
					(newText.length() == 0)) {
					// Use the default text "no track" when there's no text to display
					newText = activity.getString(R.string.no_track);
				} else if ((activity.audioService != null) &&
					(activity.audioService.getState() == PlayerState.Stopped) &&
					(activity.statusText != null) &&
					(!activity.statusText.equals(activity.getString(R.string.no_track)))) {
					// If the audio service has been stopped,
					// and there's a status message (like an error)
					// instead of the usual "no track" text,
					// then clear it
					newText = "";
				}
				// setTrackTitle also stores the text in statusText, and the Stopped case and the
				// check above compare that field with the no-track string.
				activity.setTrackTitle(newText);
			} else if ("com.zenbetro.mp3.broadcast.TRACK_CHANGED".equals(action)) {
				// Nothing to do when the track changes
			} else if ("com.zenbetro.mp3.broadcast.ERROR".equals(action)) {
				String errorString = broadcastIntent.getStringExtra("com.zenbetro.mp3.extra.ERROR_MESSAGE");
				
				// A broadcast without a message leaves the current title as it is.
				if (errorString != null) {
					activity.setTrackTitle(errorString);
				}
			}
		}
	}
}
