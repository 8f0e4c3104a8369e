/*
 * Records Audio71481's connection to the audio cache service and switches that service to this
 * screen's own cache file; disconnect clears both the flag and the reference.
 */
package com.zenbetro.mp3;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class CacheServiceConnection7 implements ServiceConnection {

        final Audio71481 activity;

        CacheServiceConnection7(Audio71481 activity) {
            this.activity = activity;
        }
        
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {

            activity.audioCacheService = (AudioCacheService) ((ServiceBinder) binder).getService();
            activity.cacheBound = true;
            
            // Each screen passes its own file name, so the cache now in use is the one belonging
            // to Audio71481.
            activity.audioCacheService.switchCache("Audio71481_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            
            activity.cacheBound = false;
            // The reference is nulled, so code that checks audioCacheService for null sees the
            // service as gone.
            activity.audioCacheService = null;
        }
    }
