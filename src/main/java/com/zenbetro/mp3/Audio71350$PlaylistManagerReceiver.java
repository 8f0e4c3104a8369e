/*
 * Applies the playlist manager service's results to Audio71350. A loaded or expanded playlist
 * replaces the activity's list and takes the repeat and shuffle modes stored in preferences. It is
 * then synced to the audio service and redrawn. A failed load falls back to expanding from
 * resources. An expansion result or expansion error hides the progress spinner.
 */
package com.zenbetro.mp3;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Audio71350$PlaylistManagerReceiver
        extends BroadcastReceiver
{
    final Audio71350 activity;
    
    public Audio71350$PlaylistManagerReceiver(Audio71350 activity) {
        this.activity = activity;
    }
    
    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        // localIsPlaying must be computed before activity.playlist is replaced. It is true when
        // the service is bound and either has no playlist or holds the same playlist as the old
        // local one.
        if ("com.zenbetro.mp3.Audio71350.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
            boolean localIsPlaying = activity.audioService != null &&
                        (activity.audioService.getPlaylist() == null || activity.audioService.getPlaylist().isSamePlaylist(
                                activity.playlist));
            // Modes come from preferences first, so the user's stored shuffle and repeat choice
            // overrides whatever the loaded file held.
            RepeatMode repeatMode = activity.getRepeatMode();
            PlaylistMode playlistMode = activity.getPlaylistMode();
            Playlist fromManager = Audio71350_PlaylistManager.getPlaylist();
            // A null playlist from the manager leaves the screen and the service untouched.
            if (fromManager != null) {
                activity.playlist = fromManager;
                activity.playlist
                        .setRepeatMode(repeatMode);
                activity.playlist
                        .setPlaylistMode(playlistMode);
                // syncServicePlaylist returns without handing the list over when the service holds
                // a different playlist, and the localIsPlaying branch below still hands it over.
                // Example: the service holds old list A and the loaded list B is not the same
                // playlist. Sync returns early, but localIsPlaying was true, so B is set on the
                // service below.
                activity.syncServicePlaylist(activity.playlist);
                activity.refreshList(activity.getListView());
                activity.updateShuffleIndicator(activity.getPlaylistMode());
                activity.updateRepeatIndicator(activity.getRepeatMode());
                // savePlaylist publishes this list as the manager's static playlist and starts a
                // SAVE request for the JSON file.
                activity.savePlaylist();
                if (localIsPlaying) {
                    activity.audioService
                            .setPlaylist(activity.playlist);
                    activity.audioService.clearPendingState();
                }
                activity.updateSeekBar();
                // When the service sits paused on this playlist, the ticker is restarted, as the
                // Paused state broadcast does.
                if (activity.audioService != null && activity.isServicePlayingPlaylist() &&
                        activity.audioService.getState() == PlayerState.Paused) {
                    if (activity.progressTicker != null) {
                        activity.progressTicker.start();
                    }
                }
            }
        } else
            if ("com.zenbetro.mp3.Audio71350.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // Builds a fresh playlist and sends it for expansion from the resource arrays; the
                // outcome comes back through this receiver as PLAYLIST_EXPANDED or ERROR.
                activity.expandPlaylist();
            } else
                if ("com.zenbetro.mp3.Audio71350.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                    // Same steps as PLAYLIST_LOADED, but no save is started here, because
                    // expandPlaylist already asks the manager to save after expanding, and the
                    // seek bar is left as it is.
                    boolean localIsPlaying = activity.audioService != null &&
                            (activity.audioService.getPlaylist() == null || activity.audioService.getPlaylist()
                                    .isSamePlaylist(
                                            activity.playlist));
                    RepeatMode repeatMode = activity.getRepeatMode();
                    PlaylistMode playlistMode = activity.getPlaylistMode();
                    Playlist fromManager = Audio71350_PlaylistManager.getPlaylist();
                    if (fromManager != null) {
                        activity.playlist = fromManager;
                        activity.playlist.setRepeatMode(repeatMode);
                        activity.playlist.setPlaylistMode(playlistMode);
                        activity.syncServicePlaylist(activity.playlist);
                        activity.refreshList(activity.getListView());
                        activity.updateShuffleIndicator(activity.getPlaylistMode());
                        activity.updateRepeatIndicator(activity.getRepeatMode());
                        if (localIsPlaying) {
                            activity.audioService
                                    .setPlaylist(activity.playlist);
                            activity.audioService.clearPendingState();
                        }
                    }
                    // Runs even when the manager returns no playlist, so the spinner started by
                    // expandPlaylist is cleared either way.
                    activity.hideProgressIndicator();
                } else
                    if ("com.zenbetro.mp3.Audio71350.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                    } else
                        if ("com.zenbetro.mp3.Audio71350.PlaylistManager.broadcast.ERROR".equals(action)) {
                            String statusText = intent
                                    .getStringExtra("com.zenbetro.mp3.PlaylistManager.extra.STATUS");
                            if (statusText != null) {
                                // The STATUS extra must name a PlaylistStatus constant or valueOf
                                // throws IllegalArgumentException; ERROR_EXPANDING is the one
                                // status acted on, to stop the spinner.
                                PlaylistStatus status = PlaylistStatus.valueOf(statusText);
                                switch (status) {
                                    case ERROR_EXPANDING: {
                                        activity.hideProgressIndicator();
                                    }
                                    break;
                                    default:
                                    break;
                                }
                            }
                        }
    }
}
