/*
 * Brings the cache states of the owning player's playlist in line with the audio service on a
 * background thread, and returns whether the visible list needs redrawing. A known item loses its
 * persistent flag unless cached files are kept and its file is cached. Queued items are downloaded
 * again when auto-download is on and the source is not local. Playing or streaming states on
 * anything but the current item become stopped, and the current item is set to streaming, playing
 * or paused from the service. onPostExecute notifies the adapter only for a true, uncancelled
 * result.
 */
package com.zenbetro.mp3;

import android.os.AsyncTask;
import android.widget.BaseAdapter;

/** Cache refresh task. */
final class CacheRefreshTaskAlt extends AsyncTask {
  /**
   * Set by the caller before execute; a null owner fails on the first read.
   */
  Audio71350 owner;

  @Override
  protected final Object doInBackground(Object[] params) {
    if (owner.playlist == null || owner.cacheService == null) {
      // Always false here, because the branch is taken only when one of them is null.
      return new Boolean((owner.playlist != null && owner.cacheService != null));
    }

    boolean shouldRefreshList = false;

    // Settings are read once per run, so a change made during a run applies to the next one.
    boolean keepFiles = AppSettings.isKeepCached();
    boolean downloads = AppSettings.isAutoDownload();
      if (owner.audioService != null) {
        boolean playlistMatches = owner.playlist.isSamePlaylist(owner.audioService.getPlaylist());
        AudioItem nowPlaying = (playlistMatches ? owner.audioService.getCurrentItem() : AudioItem.empty());
        int count = owner.playlist.size();
        for (int i = 0; i < count; i++) {
          // Checked for each item, so a cancel stops the scan between items.
          if (isCancelled()) {
            break;
          }

          AudioItem item = owner.playlist.getItem(i);
          if (item == null) { continue; }

          String itemKey = item.getKey();
          boolean isCurrent = item.isSameAs(nowPlaying);

          if (owner.cacheService.isKnown(itemKey)) {
            CacheItem cacheItem = owner.cacheService.getItem(itemKey);

            if (cacheItem.isPersistent()) {
              // Example: with keepFiles false, every persistent item is reset, even one whose file
              // is cached.
              if (!(keepFiles && owner.isFileCached(itemKey))) {
                owner.cacheService.setComplete(itemKey, false);
                shouldRefreshList = true;
              }
            }

            CacheState state = cacheItem.getState();
            if (downloads && state == CacheState.QUEUED) {
              // Still queued: restart the download if the item can be cached.
              if (item.isDownloadable() && !item.getSource().isLocal()) {
                // Starts the download process.
                owner.cacheService.download(item.getKey(), false, false);
              }
            } else if (state == CacheState.PLAYING || state == CacheState.STREAMING) {
              // This isn't the now playing item, make sure its state is not playing or streaming.
              if (!(playlistMatches && isCurrent)) {
                owner.cacheService.setStatus(itemKey, CacheState.STOPPED);
                shouldRefreshList = true;
              }
            }
          }

          // A playing or paused service marks the current item; a stopped one leaves it as it is.
          if (playlistMatches && isCurrent) {
            if (owner.audioService.isPlaying()) {
              if (owner.audioService.isStreaming()) {
                owner.cacheService.setStatus(itemKey, CacheState.STREAMING);
                shouldRefreshList = true;
              } else {
                owner.cacheService.setStatus(itemKey, CacheState.PLAYING);
                shouldRefreshList = true;
              }
            } else if (owner.audioService.isPaused()) {
              owner.cacheService.setStatus(itemKey, CacheState.PAUSED);
              shouldRefreshList = true;
            }
          }
        }
      } else {
        int count = owner.playlist.size();
        for (int i = 0; i < count; i++) {
          if (isCancelled()) { break; }

          AudioItem item = owner.playlist.getItem(i);
          if (item == null) { continue; }

          String itemKey = item.getKey();
          if (owner.cacheService.isKnown(itemKey)) {
            CacheItem cacheItem = owner.cacheService.getItem(itemKey);

            if (cacheItem.isPersistent()) {
              if (!(keepFiles && owner.isFileCached(itemKey))) {
                owner.cacheService.setComplete(itemKey, false);
                shouldRefreshList = true;
              }
            }
          }
        }
      }

    return new Boolean(shouldRefreshList);
  }
  @Override
  protected final void onCancelled() { }

  @Override
  protected final void onPostExecute(Object param) {
    Boolean shouldRefreshList = (Boolean)param;

    // Both checks are needed, because a true result from a cancelled task is ignored.
    if (!isCancelled() && shouldRefreshList) {
      BaseAdapter adapter = (BaseAdapter)owner.getListAdapter();
      if (adapter != null) {
        adapter.notifyDataSetChanged();
      }
    }
  }
}
