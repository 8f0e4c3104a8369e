package com.zenbetro.mp3;

import android.os.AsyncTask;
import android.widget.BaseAdapter;

/**
 * Background pass that makes the cache service's item states match the player, and reports whether
 * the list must redraw.
 */
final class CacheStatusTask extends AsyncTask
{
	Audio71203 audio;
	
	protected final Object doInBackground(Object[] arguments)
	{
		boolean updateView = false;
		
		// We should have a playlist to work with
		
		if (audio.playlist != null && audio.audioCacheService != null)
		{
			final boolean keepCached = AppSettings.isKeepCached();
			final boolean wifiOnly = AppSettings.isAutoDownload();
			
			if (audio.audioService != null)
			{
				final Playlist servicePlaylist = audio.audioService.getPlaylist();
				// Items count as active only if this playlist is the one the service plays;
				// otherwise the empty item matches none.
				final boolean isCurrentList = audio.playlist.isSamePlaylist(servicePlaylist);
				final AudioItem activeItem = isCurrentList ? audio.audioService.getCurrentItem() : AudioItem.empty();
				
				final int count = audio.playlist.size();
				
				// Go through all the items
				
				for (int i = 0; i < count && !isCancelled(); i++)
				{
					final AudioItem item = audio.playlist.getItem(i);
					
					// Get the item and handle it
					
					if (item != null)
					{
						final String id = item.getKey();
						final boolean isActiveItem = item.isSameAs(activeItem);
						
						// If the item is known in our cache...
						
						if (audio.audioCacheService.isKnown(id))
						{
							// Get the cache item and look at its properties
							
							final CacheItem cacheItem = audio.audioCacheService.getItem(id);
							final boolean cached = cacheItem.isPersistent();
							
							// A complete item is marked as not cached unless both checks confirm it
							
							if (cached && !(keepCached && audio.isCached(id)))
							{
								audio.audioCacheService.setComplete(id, false);
								
								updateView = true;
							}
							
							// Auto-cache settings
							
							final CacheState state = cacheItem.getState();
							
							// A queued item is downloaded only when the auto-download setting is
							// on and the item is a remote file.
							if (wifiOnly && state == CacheState.QUEUED)
							{
								// Queued for download to cache, start the download if it's cacheable
								
								if (item.isDownloadable() && !item.getSource().isLocal())
									audio.audioCacheService.download(item.getKey(), false, false);
							}
							else
							{
								// This item is stale if either the current playlist is *not* the service playlist, and
								// the item is still marked as "playing" or "streaming", or if we are indeed on the
								// current service playlist but we have moved to a different item (we are not the active
								// item)
								
								if ((state == CacheState.PLAYING || state == CacheState.STREAMING) && (!isCurrentList || !isActiveItem))
								{
									audio.audioCacheService.setStatus(id, CacheState.STOPPED);
									
									updateView = true;
								}
							}
						}
						
						// Player state indicators
						
						if (isCurrentList && isActiveItem)
						{
							if (audio.audioService.isPlaying())
							{
								if (audio.audioService.isStreaming())
								{
									audio.audioCacheService.setStatus(id, CacheState.STREAMING);
									updateView = true;
								}
								else
								{
									audio.audioCacheService.setStatus(id, CacheState.PLAYING);
									updateView = true;
								}
							}
							else if (audio.audioService.isPaused())
							{
								audio.audioCacheService.setStatus(id, CacheState.PAUSED);
								updateView = true;
							}
						}
					}
				}
			}
			else
			{
				// Without the player service, only the cached state of the items is checked
				
				final int count = audio.playlist.size();
				
				for (int i = 0; i < count && !isCancelled(); i++)
				{
					final AudioItem item = audio.playlist.getItem(i);
					
					if (item != null)
					{
						final String id = item.getKey();
						
						if (audio.audioCacheService.isKnown(id))
						{
							final CacheItem cacheItem = audio.audioCacheService.getItem(id);
							final boolean cached = cacheItem.isPersistent();
							
							// Use the same cache management logic as above
							
							if (cached && !(keepCached && audio.isCached(id)))
							{
								audio.audioCacheService.setComplete(id, false);
								updateView = true;
							}
						}
					}
				}
			}
		}
		else if (audio.playlist != null)
		{
			final AudioCacheService service = audio.audioCacheService;
		}
		
		// The result is boxed because the task uses raw Object types.
		return new Boolean(updateView);
	}
	
	protected final void onCancelled()
	{
	}
	
	protected final void onPostExecute(Object result)
	{
		final Boolean updateView = (Boolean) result;
		
		// Update the playlist view
		
		if (!isCancelled())
		{
			if (updateView)
			{
				final BaseAdapter adapter = (BaseAdapter) audio.getListAdapter();
				
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
		}
	}
	
}
