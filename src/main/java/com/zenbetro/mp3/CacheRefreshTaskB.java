/*
 * Brings the cache entries of the activity's playlist in line with the settings and playback state
 * off the UI thread, and returns whether any entry changed. With the playback service bound, it
 * un-completes kept files that are no longer kept and downloads queued remote items under auto
 * download. It also stops entries that are no longer current and sets the current track's status
 * from the service. Without the service only the kept-file check is made. The activity field must
 * be set before execute, as nothing here assigns it.
 */
package com.zenbetro.mp3;

import android.os.AsyncTask;
import android.widget.BaseAdapter;

final class CacheRefreshTaskB extends AsyncTask {
	Audio71044 activity;

	@Override
	protected final Object doInBackground(Object[] ignored) {
		boolean listChanged = false;
		if (this.activity.playlist != null && this.activity.audioCacheService != null) {
			boolean keepFiles = AppSettings.isKeepCached();
			boolean autoDownload = AppSettings.isAutoDownload();
			if (this.activity.audioService != null) {
				Playlist currentPlaylist = this.activity.audioService.getPlaylist();
				boolean playingList = this.activity.playlist.isSamePlaylist(currentPlaylist);
				// An empty item stands in when another list is playing, so isSameAs never matches
				// and no entry is treated as current.
				AudioItem currentItem = playingList ? this.activity.audioService.getCurrentItem() : AudioItem.empty();
				int i = 0;
				// isCancelled is tested per item, so a cancel stops the scan midway while earlier
				// status changes stay in place.
				for (int n = this.activity.playlist.size(); i < n && !this.isCancelled(); i++) {
					AudioItem item = this.activity.playlist.getItem(i);
					if (item != null) {
						String cacheKey = item.getKey();
						boolean currentTrack = item.isSameAs(currentItem);
						if (this.activity.audioCacheService.isKnown(cacheKey)) {
							// check if a kept file has been deleted by the user
							CacheItem cacheItem = this.activity.audioCacheService.getItem(cacheKey);
							// With keeping off, every persistent entry is un-completed. With
							// keeping on, only those whose kept file Audio71044.isKeptFile no
							// longer reports are un-completed.
							if (cacheItem.isPersistent() && (!keepFiles || !Audio71044.isKeptFile(this.activity, cacheKey))) {
								this.activity.audioCacheService.setComplete(cacheKey, false);
								listChanged = true;
							}
							// with auto download on, start downloading queued remote items
							CacheState cacheState = cacheItem.getState();
							// Queued entries download only for remote items with a non-local
							// source; other queued entries are left untouched.
							if (autoDownload && cacheState == CacheState.QUEUED) {
								if (item.isRemote() && !item.getSource().isLocal()) {
									this.activity.audioCacheService.download(item.getKey(), false, false);
								}
							} else if ((cacheState == CacheState.PLAYING || cacheState == CacheState.STREAMING) && (!playingList || !currentTrack)) {
								// track is no longer the current one: mark it stopped
								this.activity.audioCacheService.setStatus(cacheKey, CacheState.STOPPED);
								listChanged = true;
							}
						}
						// Applies to the current track whether or not the cache knows its key;
						// streaming beats playing, and a stopped service changes nothing.
						if (playingList && currentTrack) {
							if (this.activity.audioService.isPlaying()) {
								if (this.activity.audioService.isStreaming()) {
									this.activity.audioCacheService.setStatus(cacheKey, CacheState.STREAMING);
									listChanged = true;
								} else {
									this.activity.audioCacheService.setStatus(cacheKey, CacheState.PLAYING);
									listChanged = true;
								}
							} else if (this.activity.audioService.isPaused()) {
								this.activity.audioCacheService.setStatus(cacheKey, CacheState.PAUSED);
								listChanged = true;
							}
						}
					}
				}
			} else {
				// if audio service is not running and file was persistent, check if a kept
				// file has been deleted by the user
				int i = 0;
				// Without a playback service the scan only compares persistence against the keep
				// setting; play states are left as they are.
				for (int n = this.activity.playlist.size(); i < n && !this.isCancelled(); i++) {
					AudioItem item = this.activity.playlist.getItem(i);
					if (item != null) {
						String cacheKey = item.getKey();
						if (this.activity.audioCacheService.isKnown(cacheKey)) {
							CacheItem cacheItem = this.activity.audioCacheService.getItem(cacheKey);
							if (cacheItem.isPersistent() && (!keepFiles || !Audio71044.isKeptFile(this.activity, cacheKey))) {
								this.activity.audioCacheService.setComplete(cacheKey, false);
								listChanged = true;
							}
						}
					}
				}
			}
		}
		// Returned boxed so onPostExecute can decide whether to refresh the list.
		return new Boolean(listChanged);
	}

	@Override
	protected final void onPostExecute(Object result) {
		boolean listChanged = ((Boolean) result).booleanValue();
		// The adapter is notified only when something changed and the task was not cancelled.
		if (!this.isCancelled() && listChanged) {
			BaseAdapter adapter = (BaseAdapter) this.activity.getListAdapter();
			if (adapter != null) {
				adapter.notifyDataSetChanged();
			}
		}
	}

	@Override
	protected final void onCancelled() {
	}
}
