/*
 * Connects Audio69262 to the playback service. On connect it stores the service, updates the
 * playback UI and starts the progress timer for a paused player. It then reconciles playlists: an
 * empty service receives the activity's playlist, while a service holding the same playlist has
 * its instance adopted by the activity and the adapter. In both cases the service is set to the
 * activity's current index. The shuffle and repeat indicators are refreshed last on every connect.
 * Disconnect only clears serviceBound.
 */
package com.zenbetro.mp3;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class PlayerServiceConnection implements ServiceConnection {
    final Audio69262 activity;

    PlayerServiceConnection(Audio69262 activity) {
        this.activity = activity;
    }

    @Override
    public final void onServiceConnected(ComponentName name, IBinder binder) {
        activity.audioService = (AudioService) ((ServiceBinder) binder).getService();
        activity.serviceBound = true;

        // The UI is updated before the playlist checks, so it reflects the service's existing
        // state.
        activity.updatePlaybackUi();

        if (activity.audioService.getState() == PlayerState.Paused) {
            // Only a paused player starts the timer here.
            activity.progressTimer.start();
        }

        if (activity.playlist != null && activity.audioService != null) {
            Playlist svcPlaylist = activity.audioService.getPlaylist();
            // A null or empty playlist means the service has nothing loaded, so the activity's
            // list is handed over together with its current index.
            if (svcPlaylist == null || svcPlaylist.size() == 0) {
                activity.audioService.setPlaylist(activity.playlist);
                activity.audioService.clearPendingState();
                activity.audioService.setCurrentTrack(activity.playlist.getCurrentIndex());
            } else if (activity.playlist.isSamePlaylist(svcPlaylist)) {
                activity.playlist = svcPlaylist;
                activity.audioService.clearPendingState();
                activity.audioService.setCurrentTrack(activity.playlist.getCurrentIndex());

                PlaylistAdapter adapter = (PlaylistAdapter) activity.getListAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(svcPlaylist);
                }
            }

            // The list state is restored again only while a sync is pending.
            if (activity.playlistNeedsSync) {
                activity.restoreListState(activity.getListView());
            }
        }

        // The indicators are refreshed on every connect, whether or not a playlist was present.
        activity.updateShuffleIndicator(activity.getShuffleMode());
        activity.updateRepeatIndicator(activity.getRepeatMode());
    }

    @Override
    public final void onServiceDisconnected(ComponentName name) {
        activity.serviceBound = false;
    }
}
