/*
 * On connect it stores the cache service, sets the bound flag and switches the service to this
 * activity's own cache file.
 */
package com.zenbetro.mp3;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class CacheServiceConnection implements ServiceConnection {
    final Audio68415 audio;

    CacheServiceConnection(Audio68415 activity) {
        audio = activity;
    }

    @Override
    public void onServiceConnected(ComponentName className, IBinder service) {
        // The binder is cast to ServiceBinder, so the bound service must return that type or this
        // line throws ClassCastException.
        audio.cacheService = (AudioCacheService)((ServiceBinder)service).getService();
        audio.cacheServiceBound = true;

        // This name is different from Audio68642's cache file, so the two activities do not share
        // cache entries.
        String cacheName = "Audio68415_cache.dat";

        audio.cacheService.switchCache(cacheName);
    }

    @Override
    public void onServiceDisconnected(ComponentName className) {
        // On disconnect the flag is cleared and the cache service is let go.
        audio.cacheServiceBound = false;

        audio.cacheService = null;
    }
}
