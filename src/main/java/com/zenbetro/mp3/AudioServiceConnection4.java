package com.zenbetro.mp3;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

/** ServiceConnection implementation. */
final class AudioServiceConnection4 implements ServiceConnection {
  final PlaylistActivity owner;

  AudioServiceConnection4(PlaylistActivity owner) {
    this.owner = owner;
  }

  @Override
  public final void onServiceConnected(ComponentName className, IBinder service) {
    // The binder is assumed to be a ServiceBinder holding an AudioService; any other binder fails
    // the cast.
    owner.audioService = (AudioService)((ServiceBinder)service).getService();
    owner.serviceConnected = true;
    owner.updateSeekBar();
    owner.refreshServiceState();
    // A paused player is shown as paused right away, before the playlist is synced.
    if (owner.audioService.getPlayerState() == PlayerState.Paused) {
      owner.showPausedState();
    }

    if (owner.playlist != null && owner.audioService != null) {
      Playlist servicePlaylist = owner.audioService.getPlaylist();
      // An empty or missing service playlist is given ours, then committed before the start
      // position is set.
      if (servicePlaylist == null || servicePlaylist.size() == 0) {
        // The service has no playlist. Give it ours.
        owner.audioService.setPlaylist(owner.playlist);
        owner.audioService.commitPlaylist();
        owner.audioService.setStartPosition(owner.getStartPosition());
      } else {
        // The service has its own playlist; adopt it if it should replace ours.
        if (owner.playlist.shouldReplace(servicePlaylist)) {
          owner.playlist = servicePlaylist;
          owner.audioService.commitPlaylist();
          owner.audioService.setStartPosition(owner.getStartPosition());

          int mediaPosition = owner.getStartPosition();
          PlaylistAdapter listAdapter = (PlaylistAdapter)owner.getListAdapter();
          if (listAdapter != null) {
            listAdapter.setPlaylist(servicePlaylist);
          }
        }
      }

      int mediaPosition = owner.getStartPosition();
      // Shuffle and repeat modes are restored only when a rebind was requested.
      if (owner.needsRebind) {
        owner.restoreShuffleMode();
        owner.restoreRepeatMode();
      }
    }

    owner.refreshPlaybackUi();
  }

  @Override
  public final void onServiceDisconnected(ComponentName className) {
    owner.serviceConnected = false;
  }
}
