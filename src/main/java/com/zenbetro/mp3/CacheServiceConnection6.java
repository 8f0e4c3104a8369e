/*
 * Tracks the cache service binding: connecting stores the service, marks it bound and switches it
 * to this player's cache file, and disconnecting clears both.
 */
package com.zenbetro.mp3;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

/* Cache service connection. */
final class CacheServiceConnection6 implements ServiceConnection {
  final Audio71350 owner;

  CacheServiceConnection6(Audio71350 owner) {
    this.owner = owner;
  }

  @Override
  public final void onServiceConnected(ComponentName className, IBinder service) {
    owner.cacheService = (AudioCacheService)((ServiceBinder)service).getService();
    owner.cacheBound = true;
    owner.cacheService.switchCache("Audio71350_cache.dat");
  }

  @Override
  public final void onServiceDisconnected(ComponentName className) {
    owner.cacheBound = false;

    // Nulling the reference lets the owner's null checks skip cache work.
    owner.cacheService = null;
  }
}
