/*
 * Runs a background pass that brings each playlist item's cache entry into line with the settings
 * and with what the playback service is doing. Persistent entries are marked incomplete unless
 * keep-cache is on and the file is still cached. Queued entries start downloading when
 * auto-download is on. Entries marked playing or streaming are stopped unless they are the
 * service's current item in the same playlist, and that current item then gets STREAMING, PLAYING
 * or PAUSED. Without a service only the persistence rule runs. A single Boolean result tells
 * onPostExecute on the UI thread whether to refresh the list.
 */
package com.zenbetro.mp3;

import android.os.AsyncTask;
import android.widget.BaseAdapter;

final class CacheStateTask2 extends AsyncTask {

        /**
         * Must be assigned before the task runs, since doInBackground reads it with no null check.
         */
        Audio71481 activity;
        
        @Override
        protected final Object doInBackground(Object[] params) {
            
            // Becomes true on any cache change; only a true value leads to the adapter refresh.
            boolean notifyAdapter = false;
            
            if (activity.playlist != null && activity.audioCacheService != null) {
                
                // Both settings are read once, so every item in this pass is judged by the same
                // values.
                boolean keepCache = AppSettings.isKeepCached();
                boolean autoDownload = AppSettings.isAutoDownload();
                
                if (activity.audioService != null) {
                
                    Playlist servicePlaylist = activity.audioService.getPlaylist();                    
                    boolean samePlaylist = activity.playlist.isSamePlaylist(servicePlaylist);
                    // When the playlists differ, currentItem is AudioItem.empty(), and the
                    // samePlaylist checks below keep the service's item out of this list's
                    // statuses.
                    AudioItem currentItem = samePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    
                    // The size is read once, and isCancelled is tested before each item, so a
                    // cancel ends the pass between items.
                    for (int i = 0, count = activity.playlist.size(); i < count && !this.isCancelled(); i++) {
                        
                        AudioItem item = activity.playlist.getItem(i);
                        
                        if (item != null) {
                                
                            String id = item.getKey();
                            boolean isSongPlaying = item.isSameAs(currentItem);
                            
                            if (activity.audioCacheService.isKnown(id)) {
                                
                                CacheItem cacheItem = activity.audioCacheService.getItem(id);
                                
                                if (cacheItem.isPersistent()) {
                                    
                                    // Example: with keepCache false the entry is always marked
                                    // incomplete; with keepCache true it stays complete only while
                                    // isCached still finds the file.
                                    if (!keepCache || !Audio71481.isCached(activity, id)) {
                                        
                                        activity.audioCacheService.setComplete(id, false);
                                        notifyAdapter = true;
                                    }
                                }
                                
                                CacheState cacheState = cacheItem.getState();
                                
                                // A QUEUED entry is downloaded only when it is downloadable and
                                // its source is not local; local items are never queued for
                                // download here.
                                if (autoDownload && cacheState == CacheState.QUEUED) {
                                    
                                    if (item.isDownloadable() && !item.getSource().isLocal()) {
                                    
                                        activity.audioCacheService.download(item.getKey(), false, false);
                                    }
                                    
                                } else if (cacheState == CacheState.PLAYING || cacheState == CacheState.STREAMING) {
                                    
                                    // Example: an entry left as PLAYING from another playlist, or
                                    // a non-current item of this one, becomes STOPPED.
                                    if (!samePlaylist || !isSongPlaying) {
                                        
                                        activity.audioCacheService.setStatus(id, CacheState.STOPPED);
                                        notifyAdapter = true;
                                    }
                                }
                            }
                            
                            // This block sits outside the isKnown check, so the current item's
                            // status is written even if the cache had no entry for it.
                            if (samePlaylist) {
                                    
                                if (isSongPlaying) {
                            
                                    // Streaming is only tested while playing; a service that is
                                    // neither playing nor paused leaves the current item's status
                                    // as the earlier steps set it.
                                    if (activity.audioService.isPlaying()) {
                                                
                                        if (activity.audioService.isStreaming()) {
                                            
                                            activity.audioCacheService.setStatus(id, CacheState.STREAMING);
                                            notifyAdapter = true;
                                                
                                        } else {
                                                    
                                            activity.audioCacheService.setStatus(id, CacheState.PLAYING);
                                            notifyAdapter = true;
                                        }
                                                
                                    } else if (activity.audioService.isPaused()) {
                                                
                                        activity.audioCacheService.setStatus(id, CacheState.PAUSED);
                                        notifyAdapter = true;
                                    }
                                }
                            }
                        }
                    }
                
                } else {
                    
                    // Without a playback service, only the persistence rule is applied; download
                    // and play states are left alone.
                    for (int i = 0, count = activity.playlist.size(); i < count && !this.isCancelled(); i++) {
                        
                        AudioItem item = activity.playlist.getItem(i);
                        
                        if (item != null) {
                            
                            String id = item.getKey();
                            
                            if (activity.audioCacheService.isKnown(id)) {
                            
                                CacheItem cacheItem = activity.audioCacheService.getItem(id);
                            
                                if (cacheItem.isPersistent()) {
                                
                                    if (!keepCache || !Audio71481.isCached(activity, id)) {
                                        
                                        activity.audioCacheService.setComplete(id, false);
                                        notifyAdapter = true;
                                    }
                                }
                            }
                        }
                    }
                }
                
            } else {
                
                if (activity.playlist != null) {
                    
                    AudioCacheService cacheService = activity.audioCacheService;
                }
            }
            
            // Boxed because the untyped AsyncTask passes its result as Object.
            return new Boolean(notifyAdapter);
        }
        
        @Override
        protected final void onCancelled() {}
        
        @Override
        protected final void onPostExecute(Object result) {
            
            Boolean notifyAdapterBox = (Boolean) result;
            boolean notifyAdapter = notifyAdapterBox.booleanValue();
        
            // A cancelled task skips the refresh even if it changed entries.
            if (!this.isCancelled() && notifyAdapter) {
            
                BaseAdapter adapter = (BaseAdapter) activity.getListAdapter();
                
                if (adapter != null) {
                    
                    // One notifyDataSetChanged covers all changes made in the pass.
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
