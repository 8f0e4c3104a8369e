/*
 * Brings the cache entries of the activity's playlist in line with the settings and playback state
 * on a background thread, and reports whether any entry changed. With the playback service
 * present, it clears completion on kept files no longer kept and starts queued remote downloads
 * when auto download is on. It also marks stale playing entries stopped and sets the current track
 * to streaming, playing or paused. Without the service only the kept-file check runs. The activity
 * field has no constructor and must be assigned before execute.
 */
package com.zenbetro.mp3;

import android.os.AsyncTask;
import android.widget.BaseAdapter;

final class CacheRefreshTask2 extends AsyncTask {
	Audio70977 activity;

	@Override
	protected final Object doInBackground(Object[] ignored) {
		boolean listChanged = false;
		if (this.activity.playlist != null && this.activity.audioCacheService != null) {
			boolean keepFiles = AppSettings.isKeepCached();
			boolean autoDownload = AppSettings.isAutoDownload();
			if (this.activity.audioService != null) {
				Playlist currentPlaylist = this.activity.audioService.getPlaylist();
				boolean playingList = this.activity.playlist.isSamePlaylist(currentPlaylist);
				// When the activity's list is not the one being played, an empty item is used, so
				// no entry counts as the current track.
				AudioItem currentItem = playingList ? this.activity.audioService.getCurrentItem() : AudioItem.empty();
				int i = 0;
				// Cancellation is checked before each item, so a cancelled task stops early but
				// keeps the changes it already made.
				for (int n = this.activity.playlist.size(); i < n && !this.isCancelled(); i++) {
					AudioItem item = this.activity.playlist.getItem(i);
					if (item != null) {
						String cacheKey = item.getKey();
						boolean currentTrack = item.isSameAs(currentItem);
						if (this.activity.audioCacheService.isKnown(cacheKey)) {
							// check if a kept file has been deleted by the user
							CacheItem cacheItem = this.activity.audioCacheService.getItem(cacheKey);
							// Completion is cleared when keeping files is off, or when it is on
							// but the activity no longer finds the track cached.
							if (cacheItem.isPersistent() && (!keepFiles || !this.activity.isTrackCached(cacheKey))) {
								this.activity.audioCacheService.setComplete(cacheKey, false);
								listChanged = true;
							}
							// with auto download on, start downloading queued remote items
							CacheState cacheState = cacheItem.getState();
							// Only QUEUED entries download, and only for remote items whose source
							// is not local; a QUEUED entry never falls into the stop branch.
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
						// This runs for the current track even when its key is unknown to the
						// cache. A track neither playing nor paused keeps its status. A current
						// track already marked PLAYING is never stopped above, because that branch
						// needs it not to be current.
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
				// Without a playback service no status changes are made; only persistence is
				// checked against the keep setting and the activity's cached files.
				for (int n = this.activity.playlist.size(); i < n && !this.isCancelled(); i++) {
					AudioItem item = this.activity.playlist.getItem(i);
					if (item != null) {
						String cacheKey = item.getKey();
						if (this.activity.audioCacheService.isKnown(cacheKey)) {
							CacheItem cacheItem = this.activity.audioCacheService.getItem(cacheKey);
							if (cacheItem.isPersistent() && (!keepFiles || !this.activity.isTrackCached(cacheKey))) {
								this.activity.audioCacheService.setComplete(cacheKey, false);
								listChanged = true;
							}
						}
					}
				}
			}
		}
		// The boxed flag is handed to onPostExecute on the UI thread.
		return new Boolean(listChanged);
	}

	@Override
	protected final void onPostExecute(Object result) {
		boolean listChanged = ((Boolean) result).booleanValue();
		// A cancelled task or an unchanged list leaves the adapter alone, which avoids a needless
		// redraw.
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
