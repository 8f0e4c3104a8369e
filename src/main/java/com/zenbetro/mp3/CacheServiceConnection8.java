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

        // The cache is switched before the refresh, so the first state pass reads this player's
        // file.
        audio.audioCacheService.switchCache("Audio71628_cache.dat");
                
        audio.refreshCacheListState();
    }
    
    @Override
    public final void onServiceDisconnected(final ComponentName name) 
    {
        audio.cacheBound = false;
        
        // The timer is stopped before the final refresh, so no more periodic refreshes are
        // scheduled once the service is gone.
        audio.stopCacheStateRefreshTimer();
        
        audio.refreshCacheListState();
    }
}
