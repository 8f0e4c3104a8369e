/*
 * Brings the cache service's entries into line with the Audio71628 playlist and playback, on a
 * worker thread. It clears completion flags, starts downloads of queued remote items, stops
 * entries that are no longer current, and marks the service's current item as playing, streaming
 * or paused. The Boolean returned from doInBackground tells onPostExecute on the UI thread whether
 * to redraw the list.
 */
package com.zenbetro.mp3;

import android.os.AsyncTask;
import android.widget.BaseAdapter;

final class PlayerCacheRefreshTask extends AsyncTask<Void, Void, Boolean> 
{
	/**
	 * No constructor sets this field; assign it before execute, or doInBackground throws
	 * NullPointerException.
	 */
	Audio71628 audio;
	
	@Override
	protected final Boolean doInBackground(final Void... params) 
	{
		boolean modifiedState = false;
		
		if (audio.playlist != null && audio.audioCacheService != null) 
		{
			// Whatever the local names say, these two flags come from AppSettings.isKeepCached and
			// AppSettings.isAutoDownload.
			final boolean isCacheSizeLimitEnabled = AppSettings.isKeepCached();
			
			final boolean isAcceptSingleCachedStream = AppSettings.isAutoDownload();
			
			if (audio.audioService != null) 
			{
				final boolean playlistHasPlayerServiceItem = audio.playlist.isSamePlaylist(audio.audioService.getPlaylist());
				
				// When the playlists differ, items are compared with AudioItem.empty() instead of
				// the service's current item, so the current-item block below is skipped.
				final AudioItem audioItem = playlistHasPlayerServiceItem ? audio.audioService.getCurrentItem() : AudioItem.empty();
				
				final int len = audio.playlist.size();
				
				for (int i = 0; i < len; i++) 
				{
					// Checked per item: a cancel ends the walk early, and changes already made
					// stay made.
					if (isCancelled()) 
					{
						break;
					}
					
					final AudioItem currentAudioItem = audio.playlist.getItem(i);
					
					if (currentAudioItem == null) 
					{
	    				continue;
	    			}
					
					final String key = currentAudioItem.getKey();
					final boolean currentMatchesPlayerServiceItem = currentAudioItem.isSameAs(audioItem);
					
					// update state for all cached audio items
					if (audio.audioCacheService.isKnown(key)) 
					{    								
						final CacheItem cacheItem = audio.audioCacheService.getItem(key);
    					
						// keep the cached state only for pinned items while the cache size limit is on
						if (cacheItem.isPersistent() && (!isCacheSizeLimitEnabled || !audio.isTrackCached(key))) 
						{
							// Example: isKeepCached true and isTrackCached true give (!true ||
							// !true), which is false, so the entry stays complete; with
							// isKeepCached false, every persistent entry is reset.
							audio.audioCacheService.setComplete(key, false);
							
							modifiedState = true;
						}

						final CacheState cacheState = cacheItem.getState();
    					
						// With auto download on, a queued entry starts a download only for a
						// remote, non-local item and never reaches the stop check; downloads leave
						// modifiedState false.
						if (isAcceptSingleCachedStream && cacheState == CacheState.QUEUED) 
						{
							if (currentAudioItem.isRemote() && !currentAudioItem.getSource().isLocal()) 
							{    								
								audio.audioCacheService.download(currentAudioItem.getKey(), false, false);
							}
						}
						// mark as stopped when it is no longer the service's current item
						else if ((cacheState == CacheState.PLAYING || cacheState == CacheState.STREAMING) && (!playlistHasPlayerServiceItem || !currentMatchesPlayerServiceItem)) 
						{    						
							audio.audioCacheService.setStatus(key, CacheState.STOPPED);
		    				
							modifiedState = true;
						}    		    				
					}
					
					// reflect the service's playback state on its current item
					if (playlistHasPlayerServiceItem && currentMatchesPlayerServiceItem) 
					{
						// Applies even to keys the cache service did not know; a service that is
						// neither playing nor paused changes nothing.
						if (audio.audioService.isPlaying()) 
						{
							if (audio.audioService.isStreaming()) 
							{
								audio.audioCacheService.setStatus(key, CacheState.STREAMING);
				        		
								modifiedState = true;
							}
							else 
							{
								audio.audioCacheService.setStatus(key, CacheState.PLAYING);
				        		
								modifiedState = true;
							}
		            	}
		            	else if (audio.audioService.isPaused()) 
		            	{
		            		audio.audioCacheService.setStatus(key, CacheState.PAUSED);
		                	
		            		modifiedState = true;
		            	}
					}					
				}
			}
			else 
			{
				// With no player service, only the completion flags are reconciled.
				final int len = audio.playlist.size();
				
				for (int i = 0; i < len; i++) 
				{
					if (isCancelled()) 
					{
						break;
					}
					
					final AudioItem audioItem = audio.playlist.getItem(i);
					
					if (audioItem == null) 
					{
	    				continue;
	    			}   			
					
					final String key = audioItem.getKey();
					
					if (audio.audioCacheService.isKnown(key)) 
					{    								
						final CacheItem cacheItem = audio.audioCacheService.getItem(key);
					    					
						// keep the cached state only for pinned items while the cache size limit is on
						if (cacheItem.isPersistent() && (!isCacheSizeLimitEnabled || !audio.isTrackCached(key))) 
						{
							audio.audioCacheService.setComplete(key, false);
							
							modifiedState = true;
						}
					}					
				}
			}					
		}
		else 
		{
			if (audio.playlist != null || audio.audioCacheService != null) 
			{
				
			}
		}

		return new Boolean(modifiedState);
	}
    
	@Override
	protected final void onCancelled() 
	{
        // nothing to do at the moment
	}
	
	@Override
	protected final void onPostExecute(final Boolean result) 
	{
        final Boolean modifiedState = result;
        
        // Redraws only when a change was reported, through the adapter's notifyDataSetChanged.
        if (!isCancelled() && modifiedState) 
        {
        	final BaseAdapter adapter = (BaseAdapter)audio.getListAdapter();
            
            if (adapter != null)
            {
            	adapter.notifyDataSetChanged();
            }            
        }
    }
}
