package com.zenbetro.mp3;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

/**
 * Links the activity to the player service and brings its playlist in line with the service.
 */
final class PlayerServiceConnection implements ServiceConnection {
    final Audio69262 activity;

    PlayerServiceConnection(Audio69262 activity) {
        this.activity = activity;
    }

    @Override
    public final void onServiceConnected(ComponentName name, IBinder binder) {
        activity.audioService = (AudioService) ((ServiceBinder) binder).getService();
        activity.serviceBound = true;

        // The UI is refreshed before any playlist change, using the service's current state.
        activity.updatePlaybackUi();
        Audio69262.refreshPlaybackState();

        if (activity.audioService.getState() == PlayerState.Paused) {
            Audio69262.handlePausedState(activity);
        }

        if (activity.playlist != null && activity.audioService != null) {
            Playlist svcPlaylist = activity.audioService.getPlaylist();
            // An empty service takes the activity's playlist and starts at the current index.
            if (svcPlaylist == null || svcPlaylist.size() == 0) {
                activity.audioService.setPlaylist(activity.playlist);
                activity.audioService.reloadPlaylist();
                activity.audioService.playIndex(Audio69262.currentTrackIndex());
            } else if (activity.playlist.differsFrom(svcPlaylist)) {
                activity.playlist = svcPlaylist;
                activity.audioService.reloadPlaylist();
                activity.audioService.playIndex(Audio69262.currentTrackIndex());

                Audio69262.currentTrackIndex();

                PlaylistAdapter adapter = (PlaylistAdapter) activity.getListAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(svcPlaylist);
                }
            }

            Audio69262.currentTrackIndex();

            // List position is restored only when a restore was flagged.
            if (activity.scrollRestorePending) {
                Audio69262.restorePlaylistState(activity);
                Audio69262.restoreListOffset(activity);
            }
        }

        Audio69262.finishServiceConnect(activity);
    }

    @Override
    public final void onServiceDisconnected(ComponentName name) {
        // Only the flag is cleared; audioService keeps its old reference.
        activity.serviceBound = false;
    }
}
