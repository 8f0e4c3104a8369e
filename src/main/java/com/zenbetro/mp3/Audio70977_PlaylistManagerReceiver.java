/*
 * Applies the playlist manager's broadcasts to Audio70977. Loaded and expanded playlists are taken
 * from the manager's static current playlist, given the stored repeat and shuffle modes, synced
 * with the service and shown; not-loaded triggers a fresh expansion, and an expanding error hides
 * the spinner.
 */
package com.zenbetro.mp3;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Audio70977_PlaylistManagerReceiver extends BroadcastReceiver
{
    final Audio70977 activity;

    public Audio70977_PlaylistManagerReceiver(Audio70977 activity)
    {
        this.activity = activity;
    }

    @Override
    public void onReceive(Context context, Intent intent)
    {
        String action = intent.getAction();

        if ("com.zenbetro.mp3.Audio70977.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
        {
            // Computed before activity.playlist is replaced: true when the service has no playlist
            // or holds the activity's old one, so only then is the service moved onto the new
            // playlist below.
            boolean playlistInUse =
                activity.audioService != null ?
                (activity.audioService.getPlaylist()
                == null || activity.audioService.getPlaylist().isSamePlaylist(
                activity.playlist)) : false;

            // Modes come from the preferences so the stored user choices override whatever the
            // loaded playlist carried.
            final RepeatMode repeatMode = activity.getRepeatMode();
            final PlaylistMode playlistMode =
                activity.getPlaylistMode();

            final Playlist theNewPlaylist =
                Audio70977_PlaylistManager.getCurrentPlaylist();

            if (theNewPlaylist != null)
            {
                activity.playlist = theNewPlaylist;
                activity.playlist.setRepeatMode(repeatMode);
                activity.playlist.setPlaylistMode(playlistMode);

                // Make sure the service's play position matches the reloaded playlist.
                activity.syncServicePlaylist(activity.playlist);

                activity.updatePlaylistView(activity.getListView());
                activity.updateShuffleIndicator(activity.getPlaylistMode());
                activity.updateRepeatIndicator(activity.getRepeatMode());
                // The loaded playlist is saved back through the manager right away.
                activity.savePlaylist();

                if (playlistInUse)
                {
                    activity.audioService.setPlaylist(activity.playlist);
                    activity.audioService.clearPendingState();
                }

                activity.updateSeekBar();

                // A service paused on this playlist gets the progress ticker started, as the
                // service receiver does on Paused.
                if (activity.audioService != null && 
                    activity.isPlayingPlaylist())
                {
                    if (activity.audioService.getState() ==
                        PlayerState.Paused)
                    {
                        if (activity.progressController != null)
                        {
                            activity.progressController.start();
                        }
                    }
                }
            }
        }
        else if ("com.zenbetro.mp3.Audio70977.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
        {
            // No saved playlist was loaded, so expand it again.
            activity.refreshPlaylist();
        }
        else if ("com.zenbetro.mp3.Audio70977.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
        {
            // Same steps as the loaded case without saving here, since refreshPlaylist asked the
            // manager to save after expanding; the spinner is hidden even when no playlist came
            // back.
            boolean playlistInUse =
                activity.audioService != null ?
                (activity.audioService.getPlaylist()
                == null || activity.audioService.getPlaylist().isSamePlaylist(
                activity.playlist)) : false;

            final RepeatMode repeatMode = activity.getRepeatMode();
            final PlaylistMode playlistMode =
                activity.getPlaylistMode();

            final Playlist theNewPlaylist =
                Audio70977_PlaylistManager.getCurrentPlaylist();

            if (theNewPlaylist != null)
            {
                activity.playlist = theNewPlaylist;
                activity.playlist.setRepeatMode(repeatMode);
                activity.playlist.setPlaylistMode(playlistMode);

                // Make sure the service's play position matches the reloaded playlist.
                activity.syncServicePlaylist(activity.playlist);

                activity.updatePlaylistView(activity.getListView());
                activity.updateShuffleIndicator(activity.getPlaylistMode());
                activity.updateRepeatIndicator(activity.getRepeatMode());

                if (playlistInUse)
                {
                    activity.audioService.setPlaylist(activity.playlist);
                    activity.audioService.clearPendingState();
                }
            }

            activity.hideRefreshProgress();
        }
        else if ("com.zenbetro.mp3.Audio70977.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
        {
        }
        else if ("com.zenbetro.mp3.Audio70977.PlaylistManager.broadcast.ERROR".equals(action))
        {
            final String statusName =
                intent.getStringExtra("com.zenbetro.mp3.PlaylistManager.extra.STATUS");

            if (statusName != null)
            {
                // Only ERROR_EXPANDING is acted on; other statuses are ignored, and a name
                // matching no constant makes valueOf throw.
                PlaylistStatus status = PlaylistStatus.valueOf(statusName);

                switch (status)
                {
                    case ERROR_EXPANDING:
                        activity.hideRefreshProgress();
                        break;
                }
            }
        }
    }
}
