/*
 * Handles the cache service binding for Audio70958. On connect it stores the service, sets
 * isTrackLoaded and points the service at this activity's own cache file. On disconnect it clears
 * the flag and lets the activity release the service.
 */
package com.zenbetro.mp3;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class AudioCacheConnection implements ServiceConnection {
    final Audio70958 activity;

    AudioCacheConnection(Audio70958 activity) {
        this.activity = activity;
    }

    @Override
    public final void onServiceConnected(ComponentName name, IBinder binder) {
        activity.audioCacheService = (AudioCacheService) ((ServiceBinder) binder).getService();
        activity.isTrackLoaded = true;
        // The file is switched only after the field is set, so each reconnect selects this
        // activity's cache file again.
        activity.audioCacheService.switchCache("Audio70958_cache.dat");
        Audio70958.currentTrackIndex();
    }

    @Override
    public final void onServiceDisconnected(ComponentName name) {
        activity.isTrackLoaded = false;
        Audio70958.releaseCacheService(activity);
        Audio70958.currentTrackIndex();
    }
}
