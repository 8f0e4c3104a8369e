/*
 * Reconciles, on a background thread, the cache service entries of every item in Audio69262's
 * playlist with the settings and the player. It returns whether any entry changed, and
 * onPostExecute refreshes the list adapter on the UI thread. Persistent entries are unmarked
 * unless keep-cached is on and the track is cached. Queued entries of downloadable, non-local
 * items are downloaded when auto-download is on. Entries left playing or streaming that are not
 * the current item are stopped, and the current item gets the player's state. With no playback
 * service only the persistence step runs.
 */
package com.zenbetro.mp3;

import android.os.AsyncTask;
import android.widget.BaseAdapter;

final class CacheStateUpdateTask extends AsyncTask {
    Audio69262 activity;

    // Brings the cache states of the playlist's items in line with the player; returns whether any changed.
    @Override
    protected final Object doInBackground(Object[] params) {
        boolean updated;
        // Without a playlist or a cache service, the task reports no change and does nothing.
        if (activity.playlist != null && activity.audioCacheService != null) {
            // Keep-cached acts as the guard on unmarking persistent entries, and auto-download
            // decides whether queued entries are fetched.
            boolean autoCleanup = AppSettings.isKeepCached();
            boolean preload = AppSettings.isAutoDownload();

            if (activity.audioService != null) {
                // If the service holds a different playlist, every item is compared with an empty
                // item, and samePlaylist blocks the current-item branch.
                boolean samePlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                AudioItem active = samePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                int size = activity.playlist.size();
                updated = false;

                // Cancellation is checked before each item; null items are skipped without
                // counting as a change.
                for (int i = 0; i < size && !isCancelled(); i++) {
                    AudioItem item = activity.playlist.getItem(i);
                    if (item == null) continue;

                    String key = item.getKey();
                    boolean isCurrent = item.isSameAs(active);

                    if (activity.audioCacheService.isKnown(key)) {
                        CacheItem cached = activity.audioCacheService.getItem(key);
                        if (cached.isPersistent()
                                && !(autoCleanup && activity.isTrackCached(key))) {
                            activity.audioCacheService.setComplete(key, false);
                            updated = true;
                        }
                        CacheState cs = cached.getState();
                        if (preload && cs == CacheState.QUEUED) {
                            // Only downloadable items with a non-local source are fetched, and the
                            // download does not count as a change.
                            if (item.isDownloadable() && !item.getSource().isLocal()) {
                                activity.audioCacheService.download(item.getKey(), false, false);
                            }
                        } else if ((cs == CacheState.PLAYING || cs == CacheState.STREAMING)
                                && (!samePlaylist || !isCurrent)) {
                            activity.audioCacheService.setStatus(key, CacheState.STOPPED);
                            updated = true;
                        }
                    }

                    // Streaming takes precedence over plain playing; a stopped player leaves the
                    // current item's status untouched.
                    if (samePlaylist && isCurrent) {
                        if (activity.audioService.isPlaying()) {
                            if (activity.audioService.isStreaming()) {
                                activity.audioCacheService.setStatus(key, CacheState.STREAMING);
                                updated = true;
                            } else {
                                activity.audioCacheService.setStatus(key, CacheState.PLAYING);
                                updated = true;
                            }
                        } else if (activity.audioService.isPaused()) {
                            activity.audioCacheService.setStatus(key, CacheState.PAUSED);
                            updated = true;
                        }
                    }
                }
            } else {
                // Without a bound player, only persistence is reconciled.
                int size = activity.playlist.size();
                updated = false;

                for (int i = 0; i < size && !isCancelled(); i++) {
                    AudioItem item = activity.playlist.getItem(i);
                    if (item == null) continue;

                    String key = item.getKey();
                    if (activity.audioCacheService.isKnown(key)) {
                        CacheItem cached = activity.audioCacheService.getItem(key);
                        if (cached.isPersistent()
                                && !(autoCleanup && activity.isTrackCached(key))) {
                            activity.audioCacheService.setComplete(key, false);
                            updated = true;
                        }
                    }
                }
            }
        } else {
            updated = false;
        }
        return new Boolean(updated);
    }

    @Override
    protected final void onCancelled() { }

    @Override
    protected final void onPostExecute(Object result) {
        Boolean updated = (Boolean) result;
        // Refreshes the list only for a finished run that changed something.
        if (!isCancelled() && updated) {
            BaseAdapter adapter = (BaseAdapter) activity.getListAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }
}
