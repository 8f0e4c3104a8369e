/*
 * Runs in the background to align each playlist item's cache state with the user settings and the
 * player. It returns whether any state changed, and onPostExecute then redraws the list on the UI
 * thread. The audio field must be set before execute, since doInBackground reads it straight away.
 * With the audio service present, it drops persistent copies that are no longer allowed, starts
 * queued downloads, resets stale playing states and marks the current track. Without the service,
 * it only drops persistent copies. Cancelling stops the loop between items and skips the redraw.
 */
package com.zenbetro.mp3;

import android.os.AsyncTask;
import android.widget.BaseAdapter;

// Brings the cache states of the playlist items in line with the settings and the player.
final class CacheRefreshTask extends AsyncTask {
    /**
     * This field is not final and is assigned from outside before the task runs.
     */
    Audio68415 audio;

    @Override
    protected Object doInBackground(Object[] args) {
        boolean changed = false;

        // With no playlist or no cache service there is nothing to compare, so it returns false
        // and the list is not redrawn.
        if (audio.playlist == null || audio.cacheService == null) {
            return new Boolean(changed);
        }

        // The settings are read once per run, so a change in the middle of the loop takes effect
        // on the next refresh.
        boolean allowCached = AppSettings.isKeepCached();
        boolean cacheAhead = AppSettings.isAutoDownload();
        boolean servicePresent = audio.audioService != null;

        if (servicePresent) {
            // playingPlaylist is true only when the service is playing this same playlist. When it
            // is false, currentItem is AudioItem.empty().
            boolean playingPlaylist = audio.playlist.isSamePlaylist(audio.audioService.getPlaylist());

            AudioItem currentItem = playingPlaylist
                ? audio.audioService.getCurrentItem()
                : AudioItem.empty();

            int count = audio.playlist.size();

            // isCancelled is checked before each item, so a cancel takes effect between items, not
            // within one.
            for (int i = 0; i < count && !isCancelled(); i++) {
                AudioItem item = audio.playlist.getItem(i);

                if (item != null) {
                    String id = item.getKey();
                    boolean isCurrentTrack = item.isSameAs(currentItem);

                    if (audio.cacheService.isKnown(id)) {
                        CacheItem cacheItem = audio.cacheService.getItem(id);

                        // A persistent copy is kept only while keep-cached is on and
                        // audio.isCached(id) holds. Otherwise it is marked incomplete and the
                        // change is recorded.
                        if (cacheItem.isPersistent()) {
                            boolean allowed = allowCached && audio.isCached(id);

                            if (!allowed) {
                                audio.cacheService.setComplete(id, false);
                                changed = true;
                            }
                        }

                        CacheState cacheState = cacheItem.getState();

                        // With auto-download on, a QUEUED item is downloaded only if it is
                        // downloadable and its source is not local.
                        if (cacheAhead && cacheState == CacheState.QUEUED) {
                            if (item.isDownloadable()) {
                                if (!item.getSource().isLocal()) {
                                    audio.cacheService.download(item.getKey(), false, false);
                                }
                            }
                        }
                        else if (cacheState == CacheState.PLAYING || cacheState == CacheState.STREAMING) {
                            if (!playingPlaylist || !isCurrentTrack) {
                                audio.cacheService.setStatus(id, CacheState.STOPPED);
                                changed = true;
                            }
                        }
                    }

                    // The current track's status is taken from the service even when the cache
                    // does not know the id. Because changed is set each time, a playing or paused
                    // track always causes a redraw.
                    if (playingPlaylist && isCurrentTrack) {
                        if (audio.audioService.isPlaying()) {
                            if (audio.audioService.isStreaming()) {
                                audio.cacheService.setStatus(id, CacheState.STREAMING);
                                changed = true;
                            }
                            else {
                                audio.cacheService.setStatus(id, CacheState.PLAYING);
                                changed = true;
                            }
                        }
                        else if (audio.audioService.isPaused()) {
                            audio.cacheService.setStatus(id, CacheState.PAUSED);
                            changed = true;
                        }
                    }
                }
            }
        }
        else {
            // Without the audio service, no item can be current, so only the persistence rule is
            // applied.
            int count = audio.playlist.size();

            for (int i = 0; i < count && !isCancelled(); i++) {
                AudioItem item = audio.playlist.getItem(i);

                if (item != null) {
                    String id = item.getKey();

                    if (audio.cacheService.isKnown(id) &&
                        audio.cacheService.getItem(id).isPersistent()) {
                        boolean allowed = allowCached && audio.isCached(id);

                        if (!allowed) {
                            audio.cacheService.setComplete(id, false);
                            changed = true;
                        }
                    }
                }
            }
        }

        return new Boolean(changed);
    }

    @Override
    protected void onCancelled() {
    }

    @Override
    protected void onPostExecute(Object result) {
        // onPostExecute runs on the UI thread. It redraws only when the run was not cancelled and
        // at least one status changed.
        Boolean changed = (Boolean)result;

        if (!isCancelled()) {
            if (changed) {
                BaseAdapter adapter = (BaseAdapter)audio.getListAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
