/*
 * Handles the cache service binding for Audio69262. On connect it stores the service, sets
 * cacheBound and selects the cache file named for this activity. On disconnect it clears both the
 * flag and the service reference.
 */
package com.zenbetro.mp3;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class CacheServiceConnection3 implements ServiceConnection {
    final Audio69262 activity;

    CacheServiceConnection3(Audio69262 activity) {
        this.activity = activity;
    }

    @Override
    public final void onServiceConnected(ComponentName name, IBinder binder) {
        activity.audioCacheService = (AudioCacheService) ((ServiceBinder) binder).getService();
        activity.cacheBound = true;
        activity.audioCacheService.switchCache("Audio69262_cache.dat");
    }

    @Override
    public final void onServiceDisconnected(ComponentName name) {
        activity.cacheBound = false;
        // Clearing the reference lets other code test audioCacheService for null to tell whether
        // the service is usable.
        activity.audioCacheService = null;
    }
}
