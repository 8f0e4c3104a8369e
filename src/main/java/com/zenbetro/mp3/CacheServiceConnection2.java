/*
 * Takes the cache service from the binder, sets the activity's ready flag and points the service
 * at this activity's cache file. Disconnect clears both the flag and the reference.
 */
package com.zenbetro.mp3;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class CacheServiceConnection2 implements ServiceConnection
{
	final Audio68873 activity;
	
	CacheServiceConnection2(Audio68873 activity)
	{
		this.activity = activity;
	}
	
	@Override
	public final void onServiceConnected(ComponentName cName, IBinder iBinder)
	{
		activity.audioCacheService = (AudioCacheService) ((ServiceBinder) iBinder).getService();
		activity.ready = true;
		// This must come after the field is set, because the call goes through the stored service.
		activity.audioCacheService.switchCache("Audio68873_cache.dat");
	}
	
	@Override
	public final void onServiceDisconnected(ComponentName cName)
	{
		activity.ready = false;
		activity.audioCacheService = null;
	}
}
