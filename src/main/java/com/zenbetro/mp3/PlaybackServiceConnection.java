/*
 * Connects Audio70958 to the playback service. On connect it stores the service, refreshes the
 * seek bar and playback state, and handles a paused player. It then either gives an empty service
 * the activity's playlist, or adopts the service's playlist when the two differ; in both cases the
 * service is pointed at the current track index. A pending sync restores list state and offset,
 * and finishServiceConnect runs last on every connect. Disconnect only clears serviceBound.
 */
package com.zenbetro.mp3;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class PlaybackServiceConnection implements ServiceConnection {
    final Audio70958 activity;

    PlaybackServiceConnection(Audio70958 activity) {
        this.activity = activity;
    }

    @Override
    public final void onServiceConnected(ComponentName name, IBinder binder) {
        activity.audioService = (AudioService) ((ServiceBinder) binder).getService();
        activity.serviceBound = true;

        // Seek bar and state are refreshed before the playlist checks, so they show what the
        // service was already doing.
        activity.updateSeekBar();
        Audio70958.refreshPlaybackState();

        if (activity.audioService.getState() == PlayerState.Paused) {
            Audio70958.handlePausedState(activity);
        }

        if (activity.playlist != null && activity.audioService != null) {
            Playlist svcPlaylist = activity.audioService.getPlaylist();
            // A null or empty service playlist means nothing is loaded. The activity's list is
            // handed over and its pending state cleared before playIndex.
            if (svcPlaylist == null || svcPlaylist.size() == 0) {
                activity.audioService.setPlaylist(activity.playlist);
                activity.audioService.clearPendingState();
                activity.audioService.playIndex(Audio70958.currentTrackIndex());
            } else if (activity.playlist.differsFrom(svcPlaylist)) {
                activity.playlist = svcPlaylist;
                activity.audioService.clearPendingState();
                activity.audioService.playIndex(Audio70958.currentTrackIndex());

                Audio70958.currentTrackIndex();

                PlaylistAdapter adapter = (PlaylistAdapter) activity.getListAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(svcPlaylist);
                }
            }

            Audio70958.currentTrackIndex();

            // The list position is restored only while a sync is pending, and only after the
            // playlist has been settled.
            if (activity.needsPlaylistSync) {
                Audio70958.restorePlaylistState(activity);
                Audio70958.restoreListOffset(activity);
            }
        }

        // Called on every connect, even when the activity has no playlist.
        Audio70958.finishServiceConnect(activity);
    }

    @Override
    public final void onServiceDisconnected(ComponentName name) {
        activity.serviceBound = false;
    }
}
