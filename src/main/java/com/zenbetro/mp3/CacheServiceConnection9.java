package com.zenbetro.mp3;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

/**
 * Binds the cache service and points it at this activity's own cache file, kept apart from the
 * other player's.
 */
final class CacheServiceConnection9 implements ServiceConnection {

        final Audio71653 activity;

        CacheServiceConnection9(Audio71653 activity) {
            this.activity = activity;
        }
        
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {

            // The cast assumes a ServiceBinder holding an AudioCacheService; any other binder
            // throws ClassCastException.
            activity.audioCacheService = (AudioCacheService) ((ServiceBinder) binder).getService();
            // Marked bound before the cache is switched to this screen's own file.
            activity.cacheBound = true;
            
            // Switched on every connect, since the service may still hold the other player's file.
            activity.audioCacheService.switchCache("Audio71653_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            
            // On disconnect the flag is cleared and the reference dropped, since
            // audioCacheService is no longer usable.
            activity.cacheBound = false;
            activity.audioCacheService = null;
        }
    }
