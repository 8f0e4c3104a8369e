/*
 * Turns AudioService broadcasts into updates of the Audio70977 screen: seek bar, time label, play
 * and pause buttons, progress ticker, title and list rows. It reads and writes the activity's
 * package-visible fields directly, and onStart registers it for the five actions it checks.
 */
package com.zenbetro.mp3;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.SeekBar;

public class Audio70977_AudioServiceReceiver extends BroadcastReceiver
{
    final Audio70977 activity;

    public Audio70977_AudioServiceReceiver(Audio70977 activity)
    {
        this.activity = activity;
    }

    @Override
    public void onReceive(Context context, Intent intent)
    {
        String action = intent.getAction();

        // Ignore updates that are not for the current playlist.
        if (!activity.isPlayingPlaylist())
        {
            return;
        }

        if ("com.zenbetro.mp3.broadcast.STATE_CHANGED".equals(action))
        {
            final String stateName =
                intent.getStringExtra("com.zenbetro.mp3.extra.STATE");

            // The state name must match a PlayerState constant; valueOf throws otherwise.
            final PlayerState state = PlayerState.valueOf(stateName);

            switch (state)
            {
                // Stopped resets bar and time to zero, shows play, stops the ticker with the time
                // label visible, and blanks the title unless it already shows the no-track text.
                case Stopped:
                    if (activity.seekBar == null)
                    {
                        activity.seekBar =
                            (SeekBar) activity.findViewById(R.id.seekbar);
                    }

                    if (activity.seekBar != null)
                    {
                        activity.seekBar.setProgress(0);
                    }

                    activity.setCurrentTime("0:00");

                    activity.updatePlayPauseButtons(false);

                    // The ticker is stopped only when the time view is known, since the same step
                    // makes that view visible again.
                    if (activity.progressController != null &&
                        activity.currentTimeView != null)
                    {
                        activity.progressController.stop();
                        activity.currentTimeView.setVisibility(View.VISIBLE);
                    }

                    if (activity.statusText != null)
                    {
                        final String noTrack =
                            activity.getString(R.string.no_track);

                        if (!activity.statusText.equals(noTrack))
                        {
                            activity.setTrackTitle("");
                        }
                    }
                    break;

                // Playing rereads position and duration through updateSeekBar, which also
                // reschedules the one-second updater.
                case Playing:
                    activity.updateSeekBar();
                    activity.updatePlayPauseButtons(true);

                    if (activity.progressController != null &&
                        activity.currentTimeView != null)
                    {
                        activity.progressController.stop();
                        activity.currentTimeView.setVisibility(View.VISIBLE);
                    }
                    break;

                // Paused shows play and starts the progress ticker that the other states stop.
                case Paused:
                    activity.updatePlayPauseButtons(false);

                    if (activity.progressController != null)
                    {
                        activity.progressController.start();
                    }
                    break;

                // Preparing shows the new title and the pause button and resets the position to
                // zero before playback starts.
                case Preparing:
                    if (activity.audioService != null)
                    {
                        activity.setTrackTitle(
                            activity.audioService.getNowPlayingText());
                    }

                    activity.updatePlayPauseButtons(true);

                    if (activity.progressController != null &&
                        activity.currentTimeView != null)
                    {
                        activity.progressController.stop();
                        activity.currentTimeView.setVisibility(View.VISIBLE);
                    }

                    if (activity.seekBar != null)
                    {
                        activity.seekBar.setProgress(0);
                    }

                    activity.setCurrentTime("0:00");
                    break;
            }

            // Rows are redrawn after every state change so the list matches the new state.
            final BaseAdapter adapter =
                (BaseAdapter) activity.getListAdapter();

            if (adapter != null)
            {
                adapter.notifyDataSetChanged();
            }
        }
        else if ("com.zenbetro.mp3.broadcast.POSITION_CHANGED".equals(action))
        {
            // Positions are applied only when the activity has already cached its seek bar.
            if (activity.seekBar != null)
            {
                final int seekPosition =
                    intent.getIntExtra("com.zenbetro.mp3.extra.SEEK_POSITION", 0);

                activity.seekBar.setProgress(seekPosition);
                activity.setCurrentTime(TimeFormatter.format(seekPosition));
            }
        }
        else if ("com.zenbetro.mp3.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
        {
            String trackTitle = intent.getStringExtra(
                "com.zenbetro.mp3.extra.NOW_PLAYING_TEXT");

            // An empty text becomes the no-track string; while the service is stopped, any title
            // other than that string is blanked instead.
            if (trackTitle == null || trackTitle.length() == 0)
            {
                trackTitle = activity.getString(R.string.no_track);
            }
            else if (activity.audioService != null)
            {
                if (activity.audioService.getState() ==
                    PlayerState.Stopped)
                {
                    final String noTrack =
                        activity.getString(R.string.no_track);

                    if (activity.statusText != null &&
                        !activity.statusText.equals(noTrack))
                    {
                        trackTitle = "";
                    }
                }
            }

            activity.setTrackTitle(trackTitle);
        }
        else if ("com.zenbetro.mp3.broadcast.TRACK_CHANGED".equals(action))
        {
        }
        else if ("com.zenbetro.mp3.broadcast.ERROR".equals(action))
        {
            // An error message replaces the title; a null message changes nothing.
            final String message =
                    intent.getStringExtra("com.zenbetro.mp3.extra.ERROR_MESSAGE");

            if (message != null)
            {
                activity.setTrackTitle(message);
            }
        }
    }
}
