/*
 * Connects an Audio71628 screen to its AudioService. On connect it stores the service, refreshes
 * the seek bar and starts the progress ticker if playback is paused. It then reconciles the
 * screen's playlist with the service's and refreshes the shuffle and repeat icons. On disconnect
 * only the bound flag is cleared, and the audioService reference is kept.
 */
package com.zenbetro.mp3;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class AudioServiceConnection6 implements ServiceConnection
{
	private final Audio71628 audio;
	
	AudioServiceConnection6(final Audio71628 audio)
	{
		this.audio = audio;
	}
	
	@Override
    public final void onServiceConnected(final ComponentName name, final IBinder service) 
    {    	
        // The cast works only when the service hands back a ServiceBinder, as with a local
        // in-process binding; any other binder throws ClassCastException.
        final ServiceBinder binder = (ServiceBinder)service;
        
        audio.audioService = (AudioService)binder.getService();
        audio.serviceBound = true;
        
        audio.updateSeekBar();
        
        
        if (audio.audioService.getState() == PlayerState.Paused) 
        {
        	audio.progressTicker.start();
        }
        
        if (audio.playlist != null && audio.audioService != null) 
        {
        	// adopt the service's playlist if it has one, otherwise hand it ours
        	final Playlist playlist = audio.audioService.getPlaylist();
        	
        	// There are three cases. If the service has no playlist or an empty one, ours is
        	// pushed along with its current index. If it holds the same playlist, the screen
        	// adopts the service's object and repoints the adapter. A different non-empty playlist
        	// leaves both sides untouched.
        	if (playlist == null || playlist.size() == 0) 
        	{
        		audio.audioService.setPlaylist(audio.playlist);
        		audio.audioService.clearPendingState();
        		audio.audioService.setCurrentTrack(audio.playlist.getCurrentIndex());
        	}
        	else if (audio.playlist.isSamePlaylist(playlist)) 
        	{
        		audio.playlist = playlist;
        		
        		audio.audioService.clearPendingState();
                audio.audioService.setCurrentTrack(audio.playlist.getCurrentIndex());
            	
            	final PlaylistAdapter adapter = (PlaylistAdapter)audio.getListAdapter();
	            
	            if (adapter != null)
		            {
		            	adapter.setPlaylist(playlist);
		            }                		
        	}
        	
        	
        	// resumePending stays set when the screen has no playlist, because this check sits
        	// inside the playlist block.
        	if (audio.resumePending) 
        	{
        		audio.updatePlaylistView(audio.getListView());
        		audio.resumePending = false;
        	}
        }

        audio.updateShuffleIcon(audio.getShuffleMode());
        audio.updateRepeatIcon(audio.getRepeatMode());
    }

    @Override
    public final void onServiceDisconnected(final ComponentName name) 
    {
        audio.serviceBound = false;
    }
}
