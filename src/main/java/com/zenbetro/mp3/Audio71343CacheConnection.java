/*
 * Links Audio71343 to the cache service: on connect it stores the service, marks the player ready
 * and selects the activity's own cache file; on disconnect it clears the ready flag and calls
 * releaseCache.
 */
package com.zenbetro.mp3;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class Audio71343CacheConnection implements ServiceConnection
{
	final Audio71343 audio;
	
	Audio71343CacheConnection(Audio71343 audio)
	{
		this.audio = audio;
	}
	
	public final void onServiceConnected(ComponentName name, IBinder binder)
	{
		// The casts require the bound service's binder to be a ServiceBinder whose service is an
		// AudioCacheService.
		audio.audioCacheService = (AudioCacheService) ((ServiceBinder) binder).getService();
		audio.playerReady = true;
		
		// Set the cache file to use
		
		audio.audioCacheService.switchCache("Audio71343_cache.dat");
		
		Audio71343.getPlayMode();
	}
	
	public final void onServiceDisconnected(ComponentName name)
	{
		audio.playerReady = false;
		
		Audio71343.releaseCache(audio);
		
		Audio71343.getPlayMode();
	}
	
}
