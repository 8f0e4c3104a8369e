/*
 * Binds the activity to the audio service and reconciles their playlists when the connection
 * arrives. On connect it stores the service and refreshes the seek bar. It then either hands the
 * activity's playlist to a service that has none, or adopts the service's copy when both describe
 * the same playlist. Finally it redraws the shuffle and repeat indicators. Disconnecting only
 * clears the connected flag.
 */
package com.zenbetro.mp3;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

/** ServiceConnection implementation. */
final class AudioServiceConnection4 implements ServiceConnection {
  final Audio71350 owner;

  AudioServiceConnection4(Audio71350 owner) {
    this.owner = owner;
  }

  @Override
  public final void onServiceConnected(ComponentName className, IBinder service) {
    // Assumes the binder is a ServiceBinder wrapping an AudioService; any other binder fails the
    // casts.
    owner.audioService = (AudioService)((ServiceBinder)service).getService();
    owner.serviceConnected = true;
    owner.updateSeekBar();
    if (owner.audioService.getState() == PlayerState.Paused) {
      owner.progressTicker.start();
    }

    if (owner.playlist != null && owner.audioService != null) {
      Playlist servicePlaylist = owner.audioService.getPlaylist();
      if (servicePlaylist == null || servicePlaylist.size() == 0) {
        // The service has no playlist. Give it ours.
        owner.audioService.setPlaylist(owner.playlist);
        owner.audioService.clearPendingState();
        // The index is set after setPlaylist so that it refers to the playlist just installed.
        owner.audioService.setCurrentTrack(owner.playlist.getCurrentIndex());
      } else {
        // The service has its own playlist; adopt it if it should replace ours.
        if (owner.playlist.isSamePlaylist(servicePlaylist)) {
          // Both sides now share the service's instance, and the list adapter is pointed at it
          // too.
          owner.playlist = servicePlaylist;
          owner.audioService.clearPendingState();
          owner.audioService.setCurrentTrack(owner.playlist.getCurrentIndex());
          PlaylistAdapter listAdapter = (PlaylistAdapter)owner.getListAdapter();
          if (listAdapter != null) {
            listAdapter.setPlaylist(servicePlaylist);
          }
        }
      }
      // Shuffle and repeat modes are restored only while a sync is pending.
      if (owner.playlistNeedsSync) {
        owner.playlist.setPlaylistMode(owner.getPlaylistMode());
        owner.playlist.setRepeatMode(owner.getRepeatMode());
      }
    }

    owner.updateShuffleIndicator(owner.getPlaylistMode());
    owner.updateRepeatIndicator(owner.getRepeatMode());
  }

  @Override
  public final void onServiceDisconnected(ComponentName className) {
    owner.serviceConnected = false;
  }
}
