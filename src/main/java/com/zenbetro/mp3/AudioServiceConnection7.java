/*
 * Does the same service hand-over as the Audio71481 connection, but for Audio71653. It stores the
 * playback service and updates the seek bar. If the service reports Paused, progressTimer is
 * started. The screen's playlist is then reconciled with the service's: a matching non-empty
 * service playlist replaces the screen's and feeds the adapter, and a null or empty one is
 * replaced by the screen's. In both of those cases pending state is cleared before the current
 * track is set. Shuffle and repeat icons are redrawn from the screen's current modes on every
 * connect.
 */
package com.zenbetro.mp3;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class AudioServiceConnection7 implements ServiceConnection {

        final Audio71653 activity;

        AudioServiceConnection7(Audio71653 activity) {
            this.activity = activity;
        }
        
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            
            // The binder must be a ServiceBinder for this cast to succeed.
            activity.audioService = (AudioService) ((ServiceBinder) binder).getService();
            activity.serviceBound = true;
            
            activity.updateSeekBar();
            
            // A paused service keeps its state, so the current time starts blinking.
            if (activity.audioService.getState() == PlayerState.Paused) {

                activity.progressTimer.start();
            }
            
            // With no screen playlist, the sync step is skipped and only the icons below are
            // updated.
            if (activity.playlist != null && activity.audioService != null) {
                
                Playlist servicePlaylist = activity.audioService.getPlaylist();
                
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    
                    if (activity.playlist.isSamePlaylist(servicePlaylist)) {
                                
                        // The screen now holds the service's own Playlist instance rather than an
                        // equal copy.
                        activity.playlist = servicePlaylist;
                        activity.audioService.clearPendingState();
                        // getCurrentIndex is read from the adopted playlist, so the service is set
                        // to its own recorded position.
                        activity.audioService.setCurrentTrack(activity.playlist.getCurrentIndex());
                                
                        PlaylistAdapter adapter = (PlaylistAdapter) activity.getListAdapter();
                        if (adapter != null) {
                            
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                    
                } else {

                    // The service had no playlist or an empty one, so it takes the screen's list.
                    activity.audioService.setPlaylist(activity.playlist);
                    activity.audioService.clearPendingState();
                    activity.audioService.setCurrentTrack(activity.playlist.getCurrentIndex());
                }
                
                // The list is updated again only while a sync is pending, once the playlist is
                // settled.
                if (activity.playlistNeedsSync) {
                    
                    activity.refreshListView(activity.getListView());
                }
            }
            
            // The icons are fed from the activity's getters, not from the service.
            activity.updateShuffleIcon(activity.getShuffleMode());
            activity.updateRepeatIcon(activity.getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            
            // audioService is left set after disconnect; only serviceBound reports the loss.
            activity.serviceBound = false;
        }
    }
