/*
 * Handles binding to the cache service. On connect it stores the service, sets pendingStart and
 * switches the service to this activity's own cache file. On disconnect it clears pendingStart and
 * calls setAudioCacheServicePlaylist.
 */
package com.zenbetro.mp3;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class Audio68642CacheServiceConnection implements ServiceConnection {
    final Audio68642 audio;

    Audio68642CacheServiceConnection(Audio68642 activity) {
        audio = activity;
    }

    @Override
    public void onServiceConnected(ComponentName className, IBinder service) {
        audio.cacheService = (AudioCacheService)((ServiceBinder)service).getService();
        audio.pendingStart = true;

        // This file name differs from the one Audio68415's connection uses, so each activity keeps
        // its cache entries in a separate file.
        String cacheName = "Audio68642_cache.dat";

        audio.cacheService.switchCache(cacheName);

        audio.getDefaultPlaylistTitle();
    }

    @Override
    public void onServiceDisconnected(ComponentName className) {
        audio.pendingStart = false;

        audio.setAudioCacheServicePlaylist();

        audio.getDefaultPlaylistTitle();
    }
}
