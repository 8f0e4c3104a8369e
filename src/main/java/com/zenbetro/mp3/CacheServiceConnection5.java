/*
 * Binds the activity to the cache service. On connect it stores the service, marks it bound and
 * switches the service to this activity's cache file. On disconnect it clears the bound flag and
 * resets the activity's cache state.
 */
package com.zenbetro.mp3;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class CacheServiceConnection5 implements ServiceConnection {
	final Audio71044 activity;

	CacheServiceConnection5(Audio71044 activity) {
		this.activity = activity;
	}

	@Override
	public final void onServiceConnected(ComponentName name, IBinder binder) {
		this.activity.audioCacheService = (AudioCacheService) ((ServiceBinder) binder).getService();
		this.activity.cacheBound = true;
		// Switching happens right after binding, so later lookups by cache key read this
		// activity's file.
		this.activity.audioCacheService.switchCache("Audio71044_cache.dat");
		Audio71044.currentPlaybackMode();
	}

	@Override
	public final void onServiceDisconnected(ComponentName name) {
		this.activity.cacheBound = false;
		Audio71044.resetCacheState(activity);
		Audio71044.currentPlaybackMode();
	}
}
