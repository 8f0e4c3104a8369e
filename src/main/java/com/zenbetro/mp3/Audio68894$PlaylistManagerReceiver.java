/*
 * Reacts to broadcasts from Audio68894_PlaylistManager once it has loaded, expanded, saved or
 * failed on the playlist. On load or expand, the receiver takes the playlist from the manager's
 * static holder and stamps it with the repeat and shuffle modes stored in preferences. It then
 * makes that playlist the activity's own, reconciles it with the audio service's playlist, and
 * redraws the list and mode icons. A failed load falls through to expandPlaylist, whose result
 * returns here as PLAYLIST_EXPANDED. The refresh spinner is hidden when expansion ends, whether it
 * succeeded or failed with ERROR_EXPANDING.
 */
package com.zenbetro.mp3;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

 public class Audio68894$PlaylistManagerReceiver extends BroadcastReceiver
 {
         final Audio68894 activity;
 
         public Audio68894$PlaylistManagerReceiver( final Audio68894 activity )
         {
                 super();
                 this.activity = activity;
         }
         @Override
         public void onReceive( Context context, Intent intent )
         {
                 String action = intent.getAction();
                 if ( "com.zenbetro.mp3.Audio68894.PlaylistManager.broadcast.PLAYLIST_LOADED".equals( action ) )
                 {
                         // Decided before activity.playlist is replaced: true when the service has
                         // no playlist yet or holds the same playlist as the old one, so the new
                         // list may take its place in the service.
                         boolean hasTrack = false;
                         if ( this.activity.audioService != null )
                         {
                                 Playlist p = this.activity.audioService.getPlaylist();
                                 if ( p == null || p.isSamePlaylist( this.activity.playlist ) )
                                 {
                                         hasTrack = true;
                                 }
                         }
                         // Modes come from the activity's preferences, not from the loaded file,
                         // so the user's last choice wins over whatever the stored playlist
                         // carried.
                         RepeatMode repeatMode = this.activity.getRepeatMode();
                         PlaylistMode playlistMode = this.activity.getPlaylistMode();
                         // The manager passes its result through a static field, not the intent; a
                         // null result leaves the current playlist and list view untouched.
                         Playlist playlist = Audio68894_PlaylistManager.getPlaylist();
                         if ( playlist != null )
                         {
                                 this.activity.playlist = playlist;
                                 this.activity.playlist.setRepeatMode( repeatMode );
                                 this.activity.playlist.setPlaylistMode( playlistMode );
                                 // syncPlaylistWithService carries the service's current track
                                 // index and player state over to the new list before the list
                                 // view redraws, so the highlighted row matches the playing track.
                                 this.activity.syncPlaylistWithService( this.activity.playlist );
                                 this.activity.refreshListView( this.activity.getListView() );
                                 this.activity.updateModeIndicators();
                                 // savePlaylist also sets the manager's static playlist to this
                                 // one before starting the SAVE request.
                                 this.activity.savePlaylist();
                                 // audioService is non-null whenever hasTrack is true, since
                                 // hasTrack is only set inside the null check.
                                 if ( hasTrack )
                                 {
                                         this.activity.audioService.setPlaylist( this.activity.playlist );
                                         this.activity.audioService.clearPendingState();
                                 }
                                 // After the swap, the seek bar is enabled or disabled depending
                                 // on whether this playlist is now the one the service plays.
                                 this.activity.updateSeekBar();
                                 if ( this.activity.audioService != null )
                                 {
                                         if ( this.activity.isPlayingPlaylist() )
                                         {
                                                 // A paused track resumes the blinking elapsed time,
                                                 // matching what the service receiver does on a
                                                 // Paused broadcast.
                                                 if ( this.activity.audioService.getState() == PlayerState.Paused )
                                                 {
                                                         this.activity.blinkCurrentTime();
                                                 }
                                         }
                                 }
                         }
                 }
                 else if ( "com.zenbetro.mp3.Audio68894.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals( action ) )
                 {
                         // No usable saved copy exists: the playlist is rebuilt from the track
                         // resource arrays, and completion returns as PLAYLIST_EXPANDED.
                         this.activity.expandPlaylist();
                 }
                 else if ( "com.zenbetro.mp3.Audio68894.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals( action ) )
                 {
                         // Same steps as the loaded case, except that the playlist is not saved
                         // here, because expandPlaylist asks the manager to save after expanding,
                         // and the paused-clock check is left out.
                         boolean hasTrack = false;
                         if ( this.activity.audioService != null )
                         {
                                 Playlist p = this.activity.audioService.getPlaylist();
                                 if ( p == null || p.isSamePlaylist( this.activity.playlist ) )
                                 {
                                         hasTrack = true;
                                 }
                         }
                         RepeatMode repeatMode = this.activity.getRepeatMode();
                         PlaylistMode playlistMode = this.activity.getPlaylistMode();
                         Playlist playlist = Audio68894_PlaylistManager.getPlaylist();
                         if ( playlist != null )
                         {
                                 this.activity.playlist = playlist;
                                 this.activity.playlist.setRepeatMode( repeatMode );
                                 this.activity.playlist.setPlaylistMode( playlistMode );
                                 this.activity.syncPlaylistWithService( this.activity.playlist );
                                 this.activity.refreshListView( this.activity.getListView() );
                                 this.activity.updateModeIndicators();
                                 if ( hasTrack )
                                 {
                                         this.activity.audioService.setPlaylist( this.activity.playlist );
                                         this.activity.audioService.clearPendingState();
                                 }
                         }
                         // The spinner started by expandPlaylist is hidden even when the manager
                         // returned no playlist.
                         this.activity.hideRefreshProgress();
                 }
                 else if ( "com.zenbetro.mp3.Audio68894.PlaylistManager.broadcast.PLAYLIST_SAVED".equals( action ) )
                 {
                         // Nothing to do once the playlist is saved
                 }
                 else if ( "com.zenbetro.mp3.Audio68894.PlaylistManager.broadcast.ERROR".equals( action ) )
                 {
                         String status = intent.getStringExtra( "com.zenbetro.mp3.PlaylistManager.extra.STATUS" );
                         if ( status != null )
                         {
                                 // The status extra must be an exact PlaylistStatus name; other
                                 // statuses are ignored, and only ERROR_EXPANDING stops the
                                 // spinner.
                                 PlaylistStatus playlistStatus = PlaylistStatus.valueOf( status );
                                 switch ( playlistStatus )
                                 {
                                         case ERROR_EXPANDING:
                                         {
                                                 this.activity.hideRefreshProgress();
                                                 break;
                                         }
                                         default:
                                         {
                                                 break;
                                         }
                                 }
                         }
                 }
         }
 }
