/*
 * Tracks the cache service link for Audio71203. On connect it stores the service, sets playerReady
 * and switches to the activity's cache file; on disconnect it clears both.
 */
package com.zenbetro.mp3;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class PlayerConnection implements ServiceConnection
{
	final Audio71203 audio;
	
	PlayerConnection(Audio71203 audio)
	{
		this.audio = audio;
	}
	
	public final void onServiceConnected(ComponentName name, IBinder binder)
	{
		audio.audioCacheService = (AudioCacheService) ((ServiceBinder) binder).getService();
		audio.playerReady = true;
		
		// Set the cache file to use
		
		audio.audioCacheService.switchCache("Audio71203_cache.dat");
	}
	
	public final void onServiceDisconnected(ComponentName name)
	{
		audio.playerReady = false;
		
		// With this null, CacheStatusTask skips all cache work until the service reconnects.
		audio.audioCacheService = null;
	}
	
}
