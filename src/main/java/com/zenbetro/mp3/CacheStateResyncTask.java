/*
 * Runs off the UI thread to bring the cache service's per-track states in line with the settings
 * and the player. For each known key on the playlist it may clear a persistent entry's complete
 * mark, start a queued remote download, or stop a stale playing row. The player's current item is
 * marked streaming, playing or paused. The Boolean result tells onPostExecute, on the UI thread,
 * whether to redraw the list.
 */
package com.zenbetro.mp3;

import android.widget.BaseAdapter;

final class CacheStateResyncTask extends android.os.AsyncTask<Object, Object, Object>
{
	/**
	 * This has no constructor and must be assigned before execute, because doInBackground
	 * dereferences it at once.
	 */
	Audio68873 activity;
	
	@Override
	protected final Object doInBackground(Object[] params)
	{
		if (activity.playlist != null && activity.audioCacheService != null)
		{
			final boolean keepCached = AppSettings.isKeepCached();
			final boolean enableQueue = AppSettings.isAutoDownload();
			
			boolean updateList = false;
			
			if (activity.audioService != null)
			{
				// Player state counts only when the service holds this same playlist. Otherwise
				// every row fails the inPlaylist tests below.
				final boolean inPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
				final AudioItem playerItem = inPlaylist? activity.audioService.getCurrentItem() : AudioItem.empty();
				
				String key = null;
				AudioItem item = null;
				CacheItem cacheItem = null;
				final int n = activity.playlist.size();
				
				for (int i = 0; i < n; i++)
				{
					// Cancellation is checked once per row, so a long playlist stops early and
					// onPostExecute then skips the refresh.
					if (isCancelled())
					{
						break;
					}
		
					item = activity.playlist.getItem(i);
					
					if (item == null)
					{
						continue;
					}
					
					key = item.getKey();
					final boolean isPlayerItem = item.isSameAs(playerItem);
					
					if (activity.audioCacheService.isKnown(key))
					{
						cacheItem = activity.audioCacheService.getItem(key);
						
						if (cacheItem.isPersistent())
						{
							// Example: with keepCached on and the file cached, the entry stays.
							// With keepCached off, or with the file gone, its complete mark is
							// cleared.
							if ((keepCached && activity.isFileCached(key)) == false)
							{
								activity.audioCacheService.setComplete(key, false);
								updateList = true;
							}
						}
						
						final CacheState state = cacheItem.getState();
						
						if (enableQueue && state == CacheState.QUEUED)
						{
							if (item.isRemote())
							{
								// A queued row is downloaded only when it is remote and its source
								// is not local.
								if (item.getSource().isLocal() == false)
								{
									activity.audioCacheService.download(item.getKey(), false, false);
								}
							}
						}
						else if (state == CacheState.PLAYING || state == CacheState.STREAMING)
						{
							// A row still marked playing or streaming is set to STOPPED unless it
							// is the player's current item in this playlist.
							if (!inPlaylist || !isPlayerItem)
							{
								activity.audioCacheService.setStatus(key, CacheState.STOPPED);
								updateList = true;
							}
						}
					}
					
					// This runs whether or not the key was known. A player that is neither playing
					// nor paused leaves the row's status as it was.
					if (inPlaylist && isPlayerItem)
					{
						if (activity.audioService.isPlaying())
						{
							if (activity.audioService.isStreaming())
							{
								activity.audioCacheService.setStatus(key, CacheState.STREAMING);
								updateList = true;
							}
							else
							{
								activity.audioCacheService.setStatus(key, CacheState.PLAYING);
								updateList = true;
							}
						}
						else if (activity.audioService.isPaused())
						{
							activity.audioCacheService.setStatus(key, CacheState.PAUSED);
							updateList = true;
						}
					}
				}
			}
			else
			{
				// Without the audio service, only the persistent-entry check runs, with no
				// downloads or status changes.
				final int n = activity.playlist.size();
		
				String key = null;
				AudioItem item = null;
				CacheItem cacheItem = null;
				
				for (int i = 0; i < n; i++)
				{
					if (isCancelled())
					{
						break;
					}
					
					item = activity.playlist.getItem(i);
					
					if (item == null)
					{
						continue;
					}
					
					key = item.getKey();
					
					if (activity.audioCacheService.isKnown(key))
					{
						cacheItem = activity.audioCacheService.getItem(key);
						
						if (cacheItem.isPersistent())
						{
							if ((keepCached && activity.isFileCached(key)) == false)
							{
								activity.audioCacheService.setComplete(key, false);
								updateList = true;
							}
						}
					}
				}
			}
			
			return new Boolean(updateList);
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
		// Every branch of doInBackground returns a Boolean, so this cast holds.
		final boolean updateList = ((Boolean) result).booleanValue();
		
		if (!isCancelled())
		{
			if (updateList)
			{
				final BaseAdapter adapter = (BaseAdapter) (activity.getListAdapter());
				
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
		}
	}
}
