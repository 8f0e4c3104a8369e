package com.zenbetro.mp3;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

/**
 * Binds the cache service and selects the cache file named for this player.
 */
final class CacheServiceConnection8 implements ServiceConnection
{
	private final Audio71628 audio;
	
	CacheServiceConnection8(final Audio71628 audio)
	{
		this.audio = audio;
	}
	
	@Override
    public final void onServiceConnected(final ComponentName name, final IBinder binder) 
    {    
        final ServiceBinder serviceBinder = (ServiceBinder)binder;
        
        audio.audioCacheService = (AudioCacheService)serviceBinder.getService();
        audio.cacheBound = true;

        // Each connection switches the cache service to this player's own cache file.
        audio.audioCacheService.switchCache("Audio71628_cache.dat");
                
    }
    
    @Override
    public final void onServiceDisconnected(final ComponentName name) 
    {
        audio.cacheBound = false;
        
        // The reference is dropped, so nothing uses the cache service once it is gone.
        audio.audioCacheService = null;
        
    }
}
