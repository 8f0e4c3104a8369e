/*
 * Runs when Audio68415 binds to the audio service. It stores the service and refreshes the
 * playback UI. It then shares the playlist with the service and aligns the service's current track
 * with the activity's current index. At the end it redraws the shuffle and repeat indicators from
 * the activity's modes.
 */
package com.zenbetro.mp3;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class AudioServiceConnection implements ServiceConnection {
    final Audio68415 audio;

    AudioServiceConnection(Audio68415 activity) {
        audio = activity;
    }

    @Override
    public void onServiceConnected(ComponentName className, IBinder service) {
        audio.audioService = (AudioService)((ServiceBinder)service).getService();
        audio.serviceBound = true;

        audio.refreshPlaybackUi();

        // A paused track gets no progress updates from ProgressUpdater, so progressTicker is
        // started here instead.
        if (audio.audioService.getState() == PlayerState.Paused) {
            audio.progressTicker.start();
        }

        if (audio.playlist != null && audio.audioService != null) {
            Playlist playlist = audio.audioService.getPlaylist();

            // When the service holds no playlist or an empty one, the activity's playlist is
            // handed over. Pending state is cleared and the current track set to the playlist's
            // current index.
            if (playlist == null || playlist.size() == 0) {
                audio.audioService.setPlaylist(audio.playlist);
                audio.audioService.clearPendingState();

                audio.audioService.setCurrentTrack(audio.playlist.getCurrentIndex());
            }
            else if (audio.playlist.isSamePlaylist(playlist)) {
                audio.playlist = playlist;

                audio.audioService.clearPendingState();

                audio.audioService.setCurrentTrack(audio.playlist.getCurrentIndex());

                PlaylistAdapter adapter = (PlaylistAdapter)audio.getListAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }
            // A sync that was flagged while unbound is applied now by updating the list view and
            // scheduling a cache refresh.
            if (audio.playlistNeedsSync) {
                audio.updateListView(audio.getListView());
                audio.scheduleCacheRefresh();
            }
        }

        audio.updateShuffleIndicator(audio.getShuffleMode());
        audio.updateRepeatIndicator(audio.getRepeatMode());
    }

    @Override
    public void onServiceDisconnected(ComponentName className) {
        // Only the flag changes. The audioService reference is left as it was.
        audio.serviceBound = false;
    }
}
