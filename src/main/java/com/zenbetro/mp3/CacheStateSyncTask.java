/*
 * Reconciles cached track states for an Audio68750 playlist on a background thread, and refreshes
 * the list afterwards when something changed. Each row whose key the cache service knows may lose
 * its complete mark, start a queued download or be stopped. The row matching the audio service's
 * current item is then given a streaming, playing or paused status. The background pass reads
 * activity.playlist, audioCacheService and audioService without locking, so the activity must set
 * them before execute.
 */
package com.zenbetro.mp3;

import android.os.AsyncTask;
import android.widget.BaseAdapter;

final class CacheStateSyncTask extends AsyncTask<Object, Object, Object>
{
	/**
	 * This has no constructor and must be assigned before execute. doInBackground dereferences it
	 * first.
	 */
	Audio68750 activity;
	
	@Override
	protected final Object doInBackground(Object[] params)
	{
		if (activity.playlist != null && activity.audioCacheService != null)
		{
			final boolean isKeepCached = AppSettings.isKeepCached();
			final boolean isDownloadQueueEnabled = AppSettings.isDownloadQueueEnabled();
			
			boolean shouldUpdate = false;
			
			if (activity.audioService != null)
			{
				// Player state counts only when the activity's playlist contains the service's
				// playlist. Otherwise the empty item is compared, and the playingTrackInPlaylist
				// checks exclude every row.
				final boolean playingTrackInPlaylist = activity.playlist.contains(activity.audioService.getPlaylist());
				final AudioItem currentItem = playingTrackInPlaylist? activity.audioService.getCurrentItem() : AudioItem.empty();
				
				String cacheKey = null;
				AudioItem item = null;
				CacheItem cacheItem = null;
				
				final int keyCount = activity.playlist.size();
				
				for (int i = 0; i < keyCount; i++)
				{
					// Checked once per row, so cancelling stops the walk early and the list is not
					// refreshed.
					if (isCancelled())
					{
						break;
					}
		
					item = activity.playlist.get(i);
					
					if (item == null)
					{
						continue;
					}
					
					cacheKey = item.getKey();
					final boolean isSameTrack = item.isSameAs(currentItem);
					
					if (activity.audioCacheService.isKnown(cacheKey))
					{
						cacheItem = activity.audioCacheService.getItem(cacheKey);
						
						if (cacheItem.isCached())
						{
							// Example: with isKeepCached on and the key in use, a cached entry
							// keeps its complete mark. With either one false, setComplete(false)
							// runs and a redraw is flagged.
							if ((isKeepCached && Audio68750.isKeyInUse(activity, cacheKey)) == false)
							{
								activity.audioCacheService.setComplete(cacheKey, false);
								shouldUpdate = true;
							}
						}
						
						final CacheState state = cacheItem.getState();
						
						if (isDownloadQueueEnabled && state == CacheState.QUEUED)
						{
							// A queued row downloads only when it needs a download and its cache
							// info is not yet complete.
							if (item.needsDownload())
							{
								if (item.getCacheInfo().isComplete() == false)
								{
									activity.audioCacheService.download(item.getKey(), false, false);
								}
							}
						}
						else if (state == CacheState.PLAYING || state == CacheState.STREAMING)
						{
							// Any other row left in PLAYING or STREAMING is reset to STOPPED so
							// that only one row shows as active.
							if (!playingTrackInPlaylist || !isSameTrack)
							{
								activity.audioCacheService.setStatus(cacheKey, CacheState.STOPPED);
								shouldUpdate = true;
							}
						}
					}
					
					// This runs even for keys the cache did not know. A player that is neither
					// playing nor paused changes nothing.
					if (playingTrackInPlaylist && isSameTrack)
					{
						if (activity.audioService.isPlaying())
						{
							if (activity.audioService.isStreaming())
							{
								activity.audioCacheService.setStatus(cacheKey, CacheState.STREAMING);
								shouldUpdate = true;
							}
							else
							{
								activity.audioCacheService.setStatus(cacheKey, CacheState.PLAYING);
								shouldUpdate = true;
							}
						}
						else if (activity.audioService.isPaused())
						{
							activity.audioCacheService.setStatus(cacheKey, CacheState.PAUSED);
							shouldUpdate = true;
						}
					}
				}
			}
			else
			{
				// With no audio service, only the cached-entry check runs, and no statuses or
				// downloads are touched.
				final int keyCount = activity.playlist.size();
		
				String cacheKey = null;
				AudioItem item = null;
				CacheItem cacheItem = null;
				
				for (int i = 0; i < keyCount; i++)
				{
					if (isCancelled())
					{
						break;
					}
					
					item = activity.playlist.get(i);
					
					if (item == null)
					{
						continue;
					}
					
					cacheKey = item.getKey();
					
					if (activity.audioCacheService.isKnown(cacheKey))
					{
						cacheItem = activity.audioCacheService.getItem(cacheKey);
						
						if (cacheItem.isCached())
						{
							if ((isKeepCached && Audio68750.isKeyInUse(activity, cacheKey)) == false)
							{
								activity.audioCacheService.setComplete(cacheKey, false);
								shouldUpdate = true;
							}
						}
					}
				}
			}
			
			return new Boolean(shouldUpdate);
		}
		else if (activity.playlist != null)
		{
			if (activity.audioCacheService != null)
			{
				return new Boolean(false);
			}
			else
			{
				return new Boolean(false);
			}
		}
		else
		{
			return new Boolean(false);
		}
	}
	
	@Override
	protected final void onCancelled()
	{
	}
	
	@Override
	protected final void onPostExecute(Object result)
	{
		// Every path of doInBackground returns a Boolean, so this cast is always valid.
		final boolean shouldUpdate = ((Boolean) result).booleanValue();
		
		if (!isCancelled())
		{
			if (shouldUpdate)
			{
				final BaseAdapter adapter = (BaseAdapter) activity.getListAdapter();
				
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
		}
	}
}
