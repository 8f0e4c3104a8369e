/*
 * Binds the activity to the cache service. On connect it stores the service taken from the binder,
 * sets cacheBound and points the service at the Audio70977_cache.dat cache. On disconnect it
 * clears both the flag and the reference.
 */
package com.zenbetro.mp3;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class CacheServiceConnection4 implements ServiceConnection {
    final Audio70977 activity;

    CacheServiceConnection4(Audio70977 audio70977) {
        this.activity = audio70977;
    }

    public final void onServiceConnected(ComponentName className, IBinder service) {
        this.activity.audioCacheService = (AudioCacheService) ((ServiceBinder) service).getService();
        this.activity.cacheBound = true;
        this.activity.audioCacheService.switchCache("Audio70977_cache.dat");
    }

    public final void onServiceDisconnected(ComponentName className) {
        this.activity.cacheBound = false;
        this.activity.audioCacheService = null;
    }
}
