/*
 * Binds the activity to the cache service. On connect it stores the service, marks it bound and
 * points it at the activity's own cache file. On disconnect it clears the bound flag and has the
 * activity drop its cache state.
 */
package com.zenbetro.mp3;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class CacheServiceConnection10 implements ServiceConnection {
    final Audio71682 activity;

    CacheServiceConnection10(Audio71682 activity) {
        this.activity = activity;
    }

    @Override
    public final void onServiceConnected(ComponentName componentName, IBinder iBinder) {
        this.activity.cacheService = (AudioCacheService) ((ServiceBinder) iBinder).getService();
        this.activity.cacheBound = true;
        this.activity.cacheService.switchCache("Audio71682_cache.dat");
        Audio71682.getPlaybackMode();
    }

    @Override
    public final void onServiceDisconnected(ComponentName componentName) {
        this.activity.cacheBound = false;
        Audio71682.clearCacheState(this.activity);
        Audio71682.getPlaybackMode();
    }
}
