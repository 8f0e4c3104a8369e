/*
 * Runs when the playback service binds. It stores the service, lets the activity finish its setup,
 * and then reconciles the playlists held by the activity and the service before refreshing the
 * controls. If the service has no playlist, or an empty one, it takes the activity's playlist. If
 * the service's playlist matches the activity's, the activity and its list adapter adopt the
 * service's copy. Otherwise the service keeps its own playlist. Disconnect only clears
 * serviceBound.
 */
package com.zenbetro.mp3;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class PlaybackServiceConnection3 implements ServiceConnection {
    final Audio71682 activity;

    PlaybackServiceConnection3(Audio71682 activity) {
        this.activity = activity;
    }

    @Override
    public final void onServiceConnected(ComponentName componentName, IBinder iBinder) {
        this.activity.service = (AudioService) ((ServiceBinder) iBinder).getService();
        this.activity.serviceBound = true;
        this.activity.onServiceReady();
        Audio71682.refreshPlayerState();
        // Only a Paused state triggers resumeUi here; other states leave the UI as onServiceReady
        // set it.
        if (this.activity.service.getState() == PlayerState.Paused) {
            Audio71682.resumeUi(this.activity);
        }
        if (this.activity.playlist != null && this.activity.service != null) {
            Playlist servicePlaylist = this.activity.service.getPlaylist();
            if (servicePlaylist == null || servicePlaylist.size() == 0) {
                this.activity.service.setPlaylist(this.activity.playlist);
                this.activity.service.preparePlaylist();
                this.activity.service.setPlaybackMode(Audio71682.getPlaybackMode());
            } else if (this.activity.playlist.matches(servicePlaylist)) {
                this.activity.playlist = servicePlaylist;
                this.activity.service.preparePlaylist();
                this.activity.service.setPlaybackMode(Audio71682.getPlaybackMode());
                Audio71682.getPlaybackMode();
                PlaylistAdapter playlistAdapter = (PlaylistAdapter) this.activity.getListAdapter();
                if (playlistAdapter != null) {
                    playlistAdapter.setPlaylist(servicePlaylist);
                }
            }
            Audio71682.getPlaybackMode();
            // Selection and progress updates are restored only when a resume was pending and the
            // activity holds a playlist.
            if (this.activity.resumePending) {
                Audio71682.restoreSelection(this.activity);
                Audio71682.startProgressUpdates(this.activity);
            }
        }
        Audio71682.updateControls(this.activity);
    }

    @Override
    public final void onServiceDisconnected(ComponentName componentName) {
        this.activity.serviceBound = false;
    }
}
