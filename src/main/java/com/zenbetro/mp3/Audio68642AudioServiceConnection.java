/*
 * Runs when the activity binds to the audio service. It stores the service, marks it bound,
 * refreshes the playback UI and starts the progress updates. It then reconciles the activity's
 * playlist with the one the service holds, so that both end up using the same playlist. The only
 * thing a disconnect changes is the bound flag.
 */
package com.zenbetro.mp3;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class Audio68642AudioServiceConnection implements ServiceConnection {
    final Audio68642 audio;

    Audio68642AudioServiceConnection(Audio68642 activity) {
        audio = activity;
    }

    @Override
    public void onServiceConnected(ComponentName className, IBinder service) {
        // The binder is cast to ServiceBinder, so the bound service must return that type from
        // onBind, or this line throws ClassCastException.
        audio.audioService = (AudioService)((ServiceBinder)service).getService();
        audio.serviceBound = true;

        audio.refreshPlaybackUi();

        audio.scheduleProgressUpdater();

        // A paused service posts no progress updates of its own, so the paused look is applied
        // here, after the UI refresh above.
        if (audio.audioService.getState() == PlayerState.Paused) {
            audio.showPausedState();
        }

        if (audio.playlist != null && audio.audioService != null) {
            Playlist playlist = audio.audioService.getPlaylist();

            // There are three outcomes. If the service has no playlist or an empty one, the
            // activity's playlist is pushed into it. If the playlists match, the service's
            // instance replaces the activity's and the adapter is pointed at it, so both sides
            // share one object. Otherwise nothing is swapped.
            if (playlist == null || playlist.size() == 0) {
                audio.audioService.setPlaylist(audio.playlist);
                audio.audioService.refreshPlaylist();

                audio.audioService.setPlaylistTitle(audio.getDefaultPlaylistTitle());
            }
            else if (audio.playlist.matches(playlist)) {
                audio.playlist = playlist;

                audio.audioService.refreshPlaylist();

                audio.audioService.setPlaylistTitle(audio.getDefaultPlaylistTitle());
                audio.getDefaultPlaylistTitle();

                PlaylistAdapter adapter = (PlaylistAdapter)audio.getListAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }
            audio.getDefaultPlaylistTitle();
            // The list is only synced, and a cache refresh only scheduled, when the activity
            // flagged that the playlist changed while unbound.
            if (audio.playlistNeedsSync) {
                audio.syncPlaylist();
                audio.scheduleCacheRefresh();
            }
        }

        audio.resolveAndSetCropValues();
    }

    @Override
    public void onServiceDisconnected(ComponentName className) {
        // Only the flag is cleared here. The audioService field keeps its last reference.
        audio.serviceBound = false;
    }
}
