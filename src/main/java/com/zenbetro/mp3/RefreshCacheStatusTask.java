/*
 * Walks the activity's playlist on a background thread and brings each entry's record in the cache
 * service in line with the playback service, then redraws the list if anything changed. The
 * activity field must be set before execute, because the constructor leaves it null and
 * doInBackground reads it straight away. With no playlist or no cache service the task returns
 * false and changes nothing. Every loop checks isCancelled per entry, so cancelling stops the walk
 * early.
 */
package com.zenbetro.mp3;

import android.os.AsyncTask;
import android.widget.BaseAdapter;

final class RefreshCacheStatusTask extends AsyncTask {
    Audio71656 activity;

    RefreshCacheStatusTask() {
    }

    @Override
    protected final Object doInBackground(Object... parameters) {
        if (this.activity.playlist == null || this.activity.cacheService == null) {
            if (this.activity.playlist != null) {
                AudioCacheService cacheService2 = this.activity.cacheService;
            }
            return new Boolean(false);
        }
        boolean changed;
        // Both settings are read once per run, so a change made during the walk only takes effect
        // on the next run.
        boolean isQueuedAutoCleanUnderLimit = AppSettings.isAutoCleanEnabled();
        boolean isQueuedAutoDownloadUnderLimit = AppSettings.isAutoDownloadEnabled();
        if (this.activity.service != null) {
            // When the activity's playlist is not the service's, currentItem is AudioItem.empty().
            // Its match result then has no effect, because both later checks also require
            // isCurrentAudioTrack.
            boolean isCurrentAudioTrack = this.activity.playlist.isSame(this.activity.service.getPlaylist());
            AudioItem currentItem = isCurrentAudioTrack ? this.activity.service.getCurrentItem() : AudioItem.empty();
            changed = false;
            int count = this.activity.playlist.size();
            for (int i = 0; i < count && !isCancelled(); i++) {
                AudioItem entry = this.activity.playlist.get(i);
                if (entry != null) {
                    String key = entry.getCacheKey();
                    boolean isCurrentItem = entry.isSameAs(currentItem);
                    if (this.activity.cacheService.contains(key)) {
                        CacheItem cacheItem = this.activity.cacheService.get(key);
                        // A cached entry has its flag cleared unless auto-clean is on and
                        // isItemInUse reports the key. Example: with auto-clean off, every cached
                        // entry becomes not cached.
                        if (cacheItem.isCached() && !(isQueuedAutoCleanUnderLimit && Audio71656.isItemInUse(this.activity, key))) {
                            this.activity.cacheService.setCached(key, false);
                            changed = true;
                        }
                        CacheState state = cacheItem.getState();
                        // Queued entries are queued for download again only when auto-download is
                        // on, the entry is downloadable and its source is not local. A PLAYING or
                        // STREAMING mark on any entry other than the service's current item is
                        // reset to STOPPED.
                        if (isQueuedAutoDownloadUnderLimit && state == CacheState.QUEUED) {
                            if (entry.isDownloadable() && !entry.getSource().isLocal()) {
                                this.activity.cacheService.queueDownload(entry.getCacheKey(), false, false);
                            }
                        } else if ((state == CacheState.PLAYING || state == CacheState.STREAMING)
                                && (!isCurrentAudioTrack || !isCurrentItem)) {
                            this.activity.cacheService.setState(key, CacheState.STOPPED);
                            changed = true;
                        }
                    }
                    // The current item is marked STREAMING or PLAYING while the service plays, or
                    // PAUSED while it is paused; other states leave it alone. This runs even for a
                    // key the cache service did not contain.
                    if (isCurrentAudioTrack && isCurrentItem) {
                        if (this.activity.service.isPlaying()) {
                            if (this.activity.service.isStreaming()) {
                                this.activity.cacheService.setState(key, CacheState.STREAMING);
                                changed = true;
                            } else {
                                this.activity.cacheService.setState(key, CacheState.PLAYING);
                                changed = true;
                            }
                        } else if (this.activity.service.isPaused()) {
                            this.activity.cacheService.setState(key, CacheState.PAUSED);
                            changed = true;
                        }
                    }
                }
            }
        } else {
            // With no playback service only the cached-flag rule applies, and play states are left
            // untouched.
            changed = false;
            int count = this.activity.playlist.size();
            for (int i = 0; i < count && !isCancelled(); i++) {
                AudioItem entry = this.activity.playlist.get(i);
                if (entry != null) {
                    String key = entry.getCacheKey();
                    if (this.activity.cacheService.contains(key)
                            && this.activity.cacheService.get(key).isCached()
                            && !(isQueuedAutoCleanUnderLimit && Audio71656.isItemInUse(this.activity, key))) {
                        this.activity.cacheService.setCached(key, false);
                        changed = true;
                    }
                }
            }
        }
        return new Boolean(changed);
    }

    @Override
    protected final void onCancelled() {
    }

    @Override
    protected final void onPostExecute(Object obj) {
        BaseAdapter baseAdapter;
        Boolean bool = (Boolean) obj;
        // The adapter is redrawn only for a true result from a task that was not cancelled.
        if (!isCancelled() && bool.booleanValue()) {
            baseAdapter = (BaseAdapter) this.activity.getListAdapter();
            if (baseAdapter != null) {
                baseAdapter.notifyDataSetChanged();
            }
        }
    }
}
