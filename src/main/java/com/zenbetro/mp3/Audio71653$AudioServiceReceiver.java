/*
 * Updates an Audio71653 player screen from broadcasts sent by the playback service. Every action
 * is ignored unless the activity's playlist is the one the service holds, so a service busy with
 * another playlist never moves this screen's seek bar, buttons or title. State changes drive the
 * play and pause buttons, the blinking progress ticker, the seek bar and the title, then redraw
 * the list. Position, now-playing text and error broadcasts each touch a single view. The receiver
 * reads and writes the activity's package-visible fields directly, so those fields are state it
 * shares with the activity.
 */
package com.zenbetro.mp3;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.SeekBar;

/**
 * Handles messages sent by AudioService.
 */
public class Audio71653$AudioServiceReceiver extends BroadcastReceiver {
	/**
	 * Set once in the constructor; the activity registers this receiver in onStart and unregisters
	 * it in onStop.
	 */
	final Audio71653 activity;

	public Audio71653$AudioServiceReceiver(Audio71653 activity) {
		super();
		this.activity = activity;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();

		// isPlaylistPlaying is true only with a non-null service whose playlist matches the
		// activity's, so audioService can be used without a check inside this block.
		if (this.activity.isPlaylistPlaying()) {
			if ("com.zenbetro.mp3.broadcast.STATE_CHANGED".equals(action)) {
				String stateName = intent.getStringExtra("com.zenbetro.mp3.extra.STATE");
				intent.getIntExtra("com.zenbetro.mp3.extra.PLAYER_TYPE", 0);
				// valueOf throws IllegalArgumentException for a name that is not a PlayerState
				// constant, and NullPointerException when the STATE extra is missing.
				PlayerState state = PlayerState.valueOf(stateName);

				switch (state) {
					case Preparing:
						if (this.activity.audioService != null) {
							this.activity.setTrackTitle(this.activity.audioService.getNowPlayingText());
						}
						this.activity.updatePlayButtons(true);

						// Stopping the ticker and forcing the time visible ends any pause blink,
						// so the time is never left hidden halfway through a blink.
						if (this.activity.progressTimer != null && this.activity.currentTimeView != null) {
							this.activity.progressTimer.stop();
							this.activity.currentTimeView.setVisibility(View.VISIBLE);
						}

						if (this.activity.seekBar != null) {
							this.activity.seekBar.setProgress(0);
						}
						this.activity.setCurrentTimeText("0:00");
						break;
					case Playing:
						this.activity.updateSeekBar();
						this.activity.updatePlayButtons(true);

						if (this.activity.progressTimer != null && this.activity.currentTimeView != null) {
							this.activity.progressTimer.stop();
							this.activity.currentTimeView.setVisibility(View.VISIBLE);
						}

						break;
					case Paused:
						this.activity.updatePlayButtons(false);
						if (this.activity.progressTimer != null) {
							// Paused is the only state that starts the ticker, which makes the
							// current time blink while playback waits.
							this.activity.progressTimer.start();
						}

						break;
					case Stopped:
						// The activity's onStop sets seekBar to null, so the view is looked up
						// again before it is reset to 0.
						if (this.activity.seekBar == null) {
							this.activity.seekBar = (SeekBar) this.activity.findViewById(R.id.seekbar);
						}
						if (this.activity.seekBar != null) {
							this.activity.seekBar.setProgress(0);
						}

						this.activity.setCurrentTimeText("0:00");
						this.activity.updatePlayButtons(false);
						if (this.activity.progressTimer != null && this.activity.currentTimeView != null) {
							this.activity.progressTimer.stop();
							this.activity.currentTimeView.setVisibility(View.VISIBLE);
						}
						// The title is blanked on stop unless it already shows the no-track text,
						// so that placeholder survives a stop.
						if (this.activity.statusText != null && !this.activity.statusText.equals(this.activity.getString(R.string.no_track))) {
							this.activity.setTrackTitle("");
						}
						break;
					default:
						break;
				}

				// The list is redrawn after every state change so its rows can reflect the new
				// state.
				BaseAdapter adapter = (BaseAdapter) this.activity.getListAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.zenbetro.mp3.broadcast.POSITION_CHANGED".equals(action)) {
				if (this.activity.seekBar != null) {
					// A missing position extra reads as 0, which resets both the bar and the time
					// text to the start.
					int mark = intent.getIntExtra("com.zenbetro.mp3.extra.SEEK_POSITION", 0);
					this.activity.seekBar.setProgress(mark);
					this.activity.setCurrentTimeText(TimeFormatter.format(mark));
				}
			} else if ("com.zenbetro.mp3.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String trackText = intent.getStringExtra("com.zenbetro.mp3.extra.NOW_PLAYING_TEXT");

				// An empty text becomes the no-track string. Otherwise, while the service is
				// stopped, the title is blanked unless the no-track text is showing, which matches
				// the Stopped case above.
				if (trackText == null || trackText.length() == 0) {
					trackText = this.activity.getString(R.string.no_track);
				} else if (this.activity.audioService != null && this.activity.audioService.getState() == PlayerState.Stopped && this.activity.statusText != null
					&& !this.activity.statusText.equals(this.activity.getString(R.string.no_track))) {

					trackText = "";
				}

				this.activity.setTrackTitle(trackText);
			} else if ("com.zenbetro.mp3.broadcast.TRACK_CHANGED".equals(action)) {
				// Nothing to update on a track change.
			} else if ("com.zenbetro.mp3.broadcast.ERROR".equals(action)) {
				// Error broadcasts without a message leave the current title unchanged.
				String errorMessage = intent.getStringExtra("com.zenbetro.mp3.extra.ERROR_MESSAGE");
				if (errorMessage != null) {
					this.activity.setTrackTitle(errorMessage);
				}
			}
		}
	}
}
