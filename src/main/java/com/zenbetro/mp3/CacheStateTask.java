/*
 * Walks Audio69060's playlist on a background thread and brings each item's cache entry in line
 * with the settings and the player. Completed entries lose their complete flag unless auto-cleanup
 * is on and the item is in use. Queued entries are downloaded when preloading is on. Entries left
 * playing or streaming are stopped, and the current item takes the player's state. The Boolean
 * result says whether any entry changed; onPostExecute then refreshes the list adapter on the UI
 * thread. Without a playback service only the complete flags are handled.
 */
package com.zenbetro.mp3;

import android.os.AsyncTask;
import android.widget.BaseAdapter;

final class CacheStateTask extends AsyncTask {
    Audio69060 audio;

    // Brings the cache states of the playlist's items in line with the player; returns whether any changed.
    @Override
    protected final Object doInBackground(Object[] params) {
        boolean updated;
        // Both the playlist and the cache service must be present; otherwise nothing is touched
        // and the result is false.
        if (audio.playlist != null && audio.audioCacheService != null) {
            // Settings are read once per run, so a change made during the walk applies on the next
            // run.
            boolean autoCleanup = AppSettings.isAutoCleanup();
            boolean preload = AppSettings.isPreloadEnabled();

            if (audio.audioService != null) {
                boolean samePlaylist = audio.playlist.contains(audio.audioService.getPlaylist());
                // When the service is playing another playlist, items are compared against an
                // empty item instead of the service's current one, and the samePlaylist checks
                // below still guard every current-item step.
                AudioItem active = samePlaylist ? audio.audioService.getCurrentItem() : AudioItem.empty();
                int size = audio.playlist.size();
                updated = false;

                // Cancellation is checked before each item, so a cancelled walk stops early and
                // onPostExecute ignores its result.
                for (int i = 0; i < size && !isCancelled(); i++) {
                    AudioItem item = audio.playlist.itemAt(i);
                    if (item == null) continue;

                    String key = item.getKey();
                    boolean isCurrent = item.matchesItem(active);

                    if (audio.audioCacheService.isKnown(key)) {
                        CacheItem cached = audio.audioCacheService.getItem(key);
                        if (cached.isComplete()
                                && !(autoCleanup && Audio69060.isItemInUse(audio, key))) {
                            audio.audioCacheService.setComplete(key, false);
                            updated = true;
                        }
                        CacheState cs = cached.getState();
                        // Starting a download here does not set updated, so by itself it does not
                        // refresh the list.
                        if (preload && cs == CacheState.QUEUED) {
                            if (item.isCacheable() && !item.getSource().isEmpty()) {
                                audio.audioCacheService.download(item.getKey(), false, false);
                            }
                        } else if ((cs == CacheState.PLAYING || cs == CacheState.STREAMING)
                                && (!samePlaylist || !isCurrent)) {
                            audio.audioCacheService.setStatus(key, CacheState.STOPPED);
                            updated = true;
                        }
                    }

                    // The current item's status is written on each run while playing or paused, so
                    // updated is then true and the list refreshes every time.
                    if (samePlaylist && isCurrent) {
                        if (audio.audioService.isPlaying()) {
                            if (audio.audioService.isStreaming()) {
                                audio.audioCacheService.setStatus(key, CacheState.STREAMING);
                                updated = true;
                            } else {
                                audio.audioCacheService.setStatus(key, CacheState.PLAYING);
                                updated = true;
                            }
                        } else if (audio.audioService.isPaused()) {
                            audio.audioCacheService.setStatus(key, CacheState.PAUSED);
                            updated = true;
                        }
                    }
                }
            } else {
                // With no player bound, only the complete flags are reconciled and statuses stay
                // as they are.
                int size = audio.playlist.size();
                updated = false;

                for (int i = 0; i < size && !isCancelled(); i++) {
                    AudioItem item = audio.playlist.itemAt(i);
                    if (item == null) continue;

                    String key = item.getKey();
                    if (audio.audioCacheService.isKnown(key)) {
                        CacheItem cached = audio.audioCacheService.getItem(key);
                        if (cached.isComplete()
                                && !(autoCleanup && Audio69060.isItemInUse(audio, key))) {
                            audio.audioCacheService.setComplete(key, false);
                            updated = true;
                        }
                    }
                }
            }
        } else {
            if (audio.playlist != null) {
                AudioCacheService service = audio.audioCacheService;
            }
            updated = false;
        }
        return new Boolean(updated);
    }

    @Override
    protected final void onCancelled() { }

    @Override
    protected final void onPostExecute(Object result) {
        Boolean updated = (Boolean) result;
        // Runs on the UI thread. A cancelled task or an unchanged result leaves the adapter alone.
        if (!isCancelled() && updated) {
            BaseAdapter adapter = (BaseAdapter) audio.getListAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }
}
