/*
 * Takes the cache service from the binder, sets cacheServiceBound and switches the service to this
 * activity's cache file. Disconnect clears both the flag and the reference, so a null check shows
 * it is gone.
 */
package com.zenbetro.mp3;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class CacheServiceConnectionAlt implements ServiceConnection
{
	final Audio68894 activity;
	
	CacheServiceConnectionAlt(Audio68894 activity)
	{
		this.activity = activity;
	}
	
	@Override
	public final void onServiceConnected(ComponentName cName, IBinder iBinder)
	{
		activity.audioCacheService = (AudioCacheService) ((ServiceBinder) iBinder).getService();
		activity.cacheServiceBound = true;
		activity.audioCacheService.switchCache("Audio68894_cache.dat");
	}
	
	@Override
	public final void onServiceDisconnected(ComponentName cName)
	{
		activity.cacheServiceBound = false;
		activity.audioCacheService = null;
	}
}
