/*
 * Connects the activity to the playback service and reconciles their playlists once bound. On
 * connect it keeps the service, refreshes the seek bar and starts the progress controller if
 * playback is paused. It then either hands the activity's playlist to an empty service, or adopts
 * the service's playlist when the activity's can be replaced by it. Shuffle and repeat indicators
 * are refreshed on every connect.
 */
package com.zenbetro.mp3;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class PlaybackServiceConnection2 implements ServiceConnection {
    final Audio70977 activity;

    PlaybackServiceConnection2(Audio70977 audio70977) {
        this.activity = audio70977;
    }

    public final void onServiceConnected(ComponentName className, IBinder service) {
        this.activity.audioService = (AudioService) ((ServiceBinder) service).getService();
        this.activity.serviceBound = true;
        this.activity.updateSeekBar();
        if (this.activity.audioService.getState() == PlayerState.Paused) {
            this.activity.progressController.start();
        }
        if (this.activity.playlist != null && this.activity.audioService != null) {
            Playlist p = this.activity.audioService.getPlaylist();
            // An empty service gets the activity's playlist and starts at the activity's current
            // index.
            if (p == null || p.size() == 0) {
                this.activity.audioService.setPlaylist(this.activity.playlist);
                this.activity.audioService.clearPendingState();
                this.activity.audioService.setCurrentTrack(this.activity.playlist.getCurrentIndex());
            } else if (this.activity.playlist.canBeReplacedBy(p)) {
                this.activity.playlist = p;
                this.activity.audioService.clearPendingState();
                this.activity.audioService.setCurrentTrack(this.activity.playlist.getCurrentIndex());
                PlaylistAdapter adapter = (PlaylistAdapter) this.activity.getListAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(p);
                }
            }
            // The list is updated again only while a sync is pending.
            if (this.activity.playlistNeedsSync) {
                this.activity.updatePlaylistView(this.activity.getListView());
            }
        }
        this.activity.updateShuffleIndicator(this.activity.getPlaylistMode());
        this.activity.updateRepeatIndicator(this.activity.getRepeatMode());
    }

    public final void onServiceDisconnected(ComponentName className) {
        // Only the flag is cleared; the audioService reference is kept.
        this.activity.serviceBound = false;
    }
}
