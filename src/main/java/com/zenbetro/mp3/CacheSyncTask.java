/*
 * Background pass that reconciles the cache service's records with the activity's playlist and the
 * playback service. It returns whether any record changed, so onPostExecute can refresh the list
 * adapter. Each playlist item is looked up by its MD5: cached flags are cleared, queued downloads
 * are restarted and play states are moved to match the service. When no playback service is bound,
 * only the cached flags are handled. Both loops stop early once the task is cancelled.
 */
package com.zenbetro.mp3;

import android.os.AsyncTask;
import android.widget.BaseAdapter;

final class CacheSyncTask extends AsyncTask {
    /**
     * Must be set before execute, since doInBackground reads it first thing.
     */
    Audio70958 activity;

    CacheSyncTask() {
    }

    protected final Object doInBackground(Object[] params) {
        boolean listChanged;
        // With no playlist or no cache service there is nothing to reconcile, and false is
        // returned.
        if (this.activity.playlist == null || this.activity.audioCacheService == null) {
            listChanged = false;
            if (this.activity.playlist != null) {
                AudioCacheService service = this.activity.audioCacheService;
            }
        } else {
            boolean autoClean = AppSettings.isAutoCleanEnabled();
            boolean autoDownload = AppSettings.isAutoDownloadEnabled();
            if (this.activity.audioService != null) {
                // States are synced with the current item only when the service plays this same
                // playlist; otherwise currentItem is the empty item.
                boolean canSyncWithCurrent = this.activity.playlist.isSameAs(this.activity.audioService.getPlaylist());
                AudioItem currentItem = canSyncWithCurrent ? this.activity.audioService.getCurrentItem() : AudioItem.empty();
                int size = this.activity.playlist.size();
                listChanged = false;
                int i = 0;
                while (i < size && !isCancelled()) {
                    AudioItem audioItem = this.activity.playlist.getItem(i);
                    if (audioItem != null) {
                        String md5 = audioItem.getMd5();
                        boolean isCurrentItem = audioItem.isSameAs(currentItem);
                        if (this.activity.audioCacheService.contains(md5)) {
                            CacheItem item = this.activity.audioCacheService.getItem(md5);
                            // A cached entry has its cached flag cleared unless auto-clean is on
                            // and the song is reported in use.
                            if (item.isCached() && !(autoClean && this.activity.isSongInUse(md5))) {
                                this.activity.audioCacheService.setCached(md5, false);
                                listChanged = true;
                            }
                            CacheState state = item.getState();
                            // With auto-download on, a queued remote item whose file does not
                            // exist yet is queued for download again. This does not count as a
                            // change.
                            if (autoDownload && state == CacheState.QUEUED) {
                                if (audioItem.isRemote() && !audioItem.getLocation().exists()) {
                                    this.activity.audioCacheService.queueDownload(audioItem.getMd5(), false, false);
                                }
                            } else if ((state == CacheState.PLAYING || state == CacheState.STREAMING) && (!canSyncWithCurrent || !isCurrentItem)) {
                                this.activity.audioCacheService.setState(md5, CacheState.STOPPED);
                                listChanged = true;
                            }
                        }
                        // The current item takes STREAMING or PLAYING while the service plays and
                        // PAUSED while it is paused; otherwise it is left alone.
                        if (canSyncWithCurrent && isCurrentItem) {
                            if (this.activity.audioService.isPlaying()) {
                                if (this.activity.audioService.isStreaming()) {
                                    this.activity.audioCacheService.setState(md5, CacheState.STREAMING);
                                    listChanged = true;
                                } else {
                                    this.activity.audioCacheService.setState(md5, CacheState.PLAYING);
                                    listChanged = true;
                                }
                            } else if (this.activity.audioService.isPaused()) {
                                this.activity.audioCacheService.setState(md5, CacheState.PAUSED);
                                listChanged = true;
                            }
                        }
                    }
                    i++;
                }
            } else {
                int size = this.activity.playlist.size();
                listChanged = false;
                int i = 0;
                while (i < size && !isCancelled()) {
                    AudioItem audioItem = this.activity.playlist.getItem(i);
                    if (audioItem != null) {
                        String md5 = audioItem.getMd5();
                        // Same cached-flag rule as above; no play states are touched without a
                        // playback service.
                        if (this.activity.audioCacheService.contains(md5) && this.activity.audioCacheService.getItem(md5).isCached() && !(autoClean && this.activity.isSongInUse(md5))) {
                            this.activity.audioCacheService.setCached(md5, false);
                            listChanged = true;
                        }
                    }
                    i++;
                }
            }
        }
        // Boxed because this raw AsyncTask passes its result as an Object.
        return new Boolean(listChanged);
    }

    protected final void onCancelled() {
    }

    protected final void onPostExecute(Object result) {
        Boolean listChanged = (Boolean) result;
        // The adapter is refreshed only for an uncancelled run that changed something.
        if (!isCancelled() && listChanged) {
            BaseAdapter adapter = (BaseAdapter) this.activity.getListAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }
}
