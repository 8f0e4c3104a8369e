/*
 * Mirrors the audio service's broadcasts onto the Audio71350 screen. Play state changes drive the
 * play and pause buttons, the seek bar, the elapsed time and the progress ticker. Position updates
 * move the seek bar, and now-playing text or error messages become the track title. Every
 * broadcast is dropped unless the service currently holds the activity's playlist, so playback of
 * a different playlist does not touch this screen. The receiver reads and writes the activity's
 * package-visible fields and calls its helpers directly, so those members must stay reachable from
 * this class.
 */
package com.zenbetro.mp3;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.SeekBar;

public class Audio71350$AudioServiceReceiver
        extends BroadcastReceiver
{
    /**
     * Set once in the constructor; the activity creates and registers this receiver in onStart and
     * unregisters it in onStop.
     */
    final Audio71350 activity;
    
    public Audio71350$AudioServiceReceiver(Audio71350 activity) {
        this.activity = activity;
    }
    
    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        // isServicePlayingPlaylist is false when the service is unbound or holds another playlist,
        // and then every action below is ignored.
        if (activity.isServicePlayingPlaylist()) {
            // Actions are compared constant-first, so an intent without an action matches no
            // branch instead of throwing.
            if ("com.zenbetro.mp3.broadcast.STATE_CHANGED".equals(action)) {
                // The STATE extra must name a PlayerState constant: Enum.valueOf throws
                // NullPointerException when it is missing and IllegalArgumentException for an
                // unknown name. States without a case here skip straight to the adapter refresh
                // below.
                String playerState = intent
                        .getStringExtra("com.zenbetro.mp3.extra.STATE");
                intent.getIntExtra("com.zenbetro.mp3.extra.PLAYER_TYPE", 0);
                switch (
                        PlayerState.valueOf(playerState)
                        ) {
                    // Passing false keeps the pause button hidden and shows play, and the progress
                    // ticker is restarted while paused.
                    case Paused: {
                        activity.updatePlayPauseButtons(false);
                        if (activity.progressTicker != null) {
                            activity.progressTicker.start();
                        }
                    }
                    break;
                    // The title is taken from the service, the pause button is shown, and the seek
                    // bar and elapsed time are reset to zero before any position broadcast
                    // arrives.
                    case Preparing: {
                        if (activity.audioService != null) {
                            activity.setTrackTitle(activity.audioService.getNowPlayingText());
                        }
                        activity.updatePlayPauseButtons(true);
                        if (activity.progressTicker != null && activity.currentTimeView != null) {
                            // The ticker is stopped and the time label forced visible only when
                            // both objects exist; if either is missing, both steps are skipped.
                            activity.progressTicker.stop();
                            activity.currentTimeView.setVisibility(View.VISIBLE);
                        }
                        if (activity.seekBar != null) {
                            activity.seekBar.setProgress(0);
                        }
                        activity.setCurrentTimeText("0:00");
                    }
                    break;
                    case Playing: {
                        // updateSeekBar reads duration and position from the service and reposts
                        // the one-second refresh while it plays.
                        activity.updateSeekBar();
                        activity.updatePlayPauseButtons(true);
                        if (activity.progressTicker != null && activity.currentTimeView != null) {
                            activity.progressTicker.stop();
                            activity.currentTimeView.setVisibility(View.VISIBLE);
                        }
                    }
                    break;
                    case Stopped: {
                        // onStop nulls the cached seek bar, so it is looked up again before being
                        // reset.
                        if (activity.seekBar == null) {
                            activity.seekBar = (SeekBar) activity.findViewById(R.id.seekbar);
                        }
                        if (activity.seekBar != null) {
                            activity.seekBar.setProgress(0);
                        }
                        activity.setCurrentTimeText("0:00");
                        activity.updatePlayPauseButtons(false);
                        if (activity.progressTicker != null && activity.currentTimeView != null) {
                            activity.progressTicker.stop();
                            activity.currentTimeView.setVisibility(View.VISIBLE);
                        }
                        // The title is blanked unless it already shows the no_track text; a null
                        // title is left as it is.
                        if (activity.statusText != null &&
                                !activity.statusText.equals(
                                        activity.getString(R.string.no_track))) {
                            activity.setTrackTitle("");
                        }
                    }
                    break;
                }
                // Rows are redrawn after every state broadcast, including states that have no case
                // in the switch.
                BaseAdapter baseAdapter = (BaseAdapter) activity.getListAdapter();
                if (baseAdapter != null) {
                    baseAdapter.notifyDataSetChanged();
                }
            } else
                if ("com.zenbetro.mp3.broadcast.POSITION_CHANGED".equals(action)) {
                    if (activity.seekBar != null) {
                        // The position is in the same units as the service duration, which
                        // updateSeekBar uses as the bar's maximum; a missing extra resets the bar
                        // to 0.
                        int position = intent.getIntExtra("com.zenbetro.mp3.extra.SEEK_POSITION", 0);
                        activity.seekBar.setProgress(position);
                        activity.setCurrentTimeText(TimeFormatter.format(position));
                    }
                } else
                    if ("com.zenbetro.mp3.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                        String info = intent
                                .getStringExtra("com.zenbetro.mp3.extra.NOW_PLAYING_TEXT");
                        // Missing or empty text becomes the no_track string. Non-empty text is
                        // replaced by an empty title while the service is Stopped and the current
                        // title is set to something other than no_track, matching the blanking
                        // done for the Stopped state above.
                        if (info == null || info.length() == 0) {
                            info = activity.getString(R.string.no_track);
                        } else {
                            if (activity.audioService != null &&
                                    activity.audioService.getState() == PlayerState.Stopped &&
                                    activity.statusText != null &&
                                    !activity.statusText.equals(
                                            activity.getString(R.string.no_track))) {
                                info = "";
                            }
                        }
                        activity.setTrackTitle(info);
                    } else
                        if ("com.zenbetro.mp3.broadcast.TRACK_CHANGED".equals(action)) {
                        } else
                            if ("com.zenbetro.mp3.broadcast.ERROR".equals(action)) {
                                String info = intent
                                        .getStringExtra("com.zenbetro.mp3.extra.ERROR_MESSAGE");
                                // A broadcast without a message leaves the title unchanged.
                                if (info != null) {
                                    activity.setTrackTitle(info);
                                }
                            }
        }
    }
}
