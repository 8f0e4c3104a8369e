package com.zenbetro.mp3;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * <p>An {@link android.app.IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audio69262_PlaylistManager extends IntentService {

	/**
	 * Shared by every instance in the process and kept after the service is destroyed. LOAD and
	 * EXPAND replace it, and SAVE writes whatever it holds at that moment.
	 */
	private static Playlist currentPlaylist;
	
	/**
	 * Set on the main thread in onStartCommand and read on the worker thread in onHandleIntent. It
	 * is volatile so the worker sees the change.
	 */
	private volatile boolean cancelled;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * Replaced on every load and save. onStartCommand and onDestroy mark the current store as
	 * cancelled through this reference.
	 */
	private volatile PlaylistStore storage;
	private volatile PlaylistBuilder expander;
    
    /**
     * Creates the service with a named worker thread.
     */
    public Audio69262_PlaylistManager() {
        // This is the name of the worker thread that runs onHandleIntent.
        super("Audio69262_PlaylistManager");
    }

    
    /*
     * Return the currently cached playlist, if any.
     */
    static Playlist getCurrentPlaylist() {
    	return currentPlaylist;
    }
    
    
    /*
     * Attempt to load from local storage the playlist named by fileName.
     */
    private Playlist loadPlaylist(String fileName, long maxStorageSecs) {
    	Playlist ret = null;
    	
    	storage = new PlaylistStore();
    	if (storage == null) {
    		return ret;
    	}
    	
    	try {
    		// The time is taken before open, so time spent opening does not count toward the age
    		// check.
    		long now = System.currentTimeMillis();
        	storage.load(this, fileName);
        	if (!storage.isCancelled() && !storage.hasError()) {
        		long diff = now - storage.timestamp;
        		// A non-positive limit turns the age check off. A save time later than now also
        		// counts as stale. For example, with the default limit of 86400000 and a save made
        		// 25 hours ago, diff is 90000000, which is over the limit, so the result is STALE
        		// and the method returns null.
        		if (maxStorageSecs > 0 && (diff < 0 || diff > maxStorageSecs)) {
        			setStatus(PlaylistStatus.STALE);
        		} else {
        			ret = storage.getPlaylist(this);
        			setStatus(PlaylistStatus.FRESH);
        		}
        	} else if (!storage.isCancelled()) {
        		setStatus(PlaylistStatus.ERROR_LOADING);
        	}
    	} catch (FileNotFoundException fnf) {
    		// A missing file is not an error. Callers get null and the NOT_FOUND status.
    		setStatus(PlaylistStatus.NOT_FOUND);
    	} catch (IOException ioex) {
			ioex.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}
    	
    	return ret;
    }
    
    /*
     * Read the status from local storage.
     */
    static PlaylistStatus readStatus(ContextWrapper cw) {
    	PlaylistStatus res = PlaylistStatus.UNKNOWN;
    	// This must match the preferences name used in setStatus, or readStatus will always return
    	// UNKNOWN.
    	String constant = "com.zenbetro.mp3.Audio69262.PlaylistManager";
		SharedPreferences settings = cw.getSharedPreferences(constant, ContextWrapper.MODE_PRIVATE);
		if (settings != null && settings.contains("STATUS")) {
			// valueOf throws if the stored text is not a PlaylistStatus constant name.
			res = PlaylistStatus.valueOf(settings.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return res;
    }
    
    /*
     * Set the currently cached playlist.
     */
    static void setCurrentPlaylist(Playlist pl) {
    	currentPlaylist = pl;
    }
    
    /*
     * Save the current playlist to local storage.
     */
    private void savePlaylist(Playlist pl, String fileName) {
    	// A null playlist, or a null or empty file name, skips saving and falls through to the
    	// error broadcast.
    	if (pl != null && fileName != null && !"".equals(fileName)) {
    		setStatus(PlaylistStatus.SAVING);
    		
    		storage = new PlaylistStore(pl);
        	if (storage == null) {
        		return;
        	}
        	
        	try {
            	storage.save(this, fileName);
            	
            	setStatus(PlaylistStatus.SAVED);
            	
            	final Intent playlistSavedIntent = new Intent();
                playlistSavedIntent.setAction("com.zenbetro.mp3.Audio69262.PlaylistManager.broadcast.PLAYLIST_SAVED");
                playlistSavedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                playlistSavedIntent.putExtra("com.zenbetro.mp3.PlaylistManager.extra.FILENAME", fileName);
                sendBroadcast(playlistSavedIntent);
                
                // we're done, cease further execution
            	return;
        	} catch (IOException ioex) {
    			ioex.printStackTrace();
    		}
    	}
    	
    	// Reached either on invalid arguments or after an IOException from save.
    	setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(fileName, null);
    }
    
    /*
     * Store the specified status to local storage.
     */
    private void setStatus(PlaylistStatus pls) {
    	status = pls;
    	String constant = "com.zenbetro.mp3.Audio69262.PlaylistManager";
    	SharedPreferences settings = getSharedPreferences(constant, MODE_PRIVATE);
    	if (settings != null) {
    		SharedPreferences.Editor editor = settings.edit();
    		if (editor != null) {
    			editor.putString("STATUS", pls.name());
    			// commit writes synchronously, so a readStatus from another component sees the new
    			// value as soon as this returns.
    			editor.commit();
    		}
    	}
    }
    
    /*
     * Broadcast an error intent.
     */
    private void broadcastError(String fileName, String playlistId) {
    	// notify via broadcast intent that an error was encountered
		final Intent errorIntent = new Intent();
		errorIntent.setAction("com.zenbetro.mp3.Audio69262.PlaylistManager.broadcast.ERROR");
		errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// Reports the status from the most recent setStatus, so callers set the error status
		// before calling this.
		errorIntent.putExtra("com.zenbetro.mp3.PlaylistManager.extra.STATUS", status.name());
		if (fileName != null) {
			errorIntent.putExtra("com.zenbetro.mp3.PlaylistManager.extra.FILENAME", fileName);
		}
		if (playlistId != null) {
			errorIntent.putExtra("com.zenbetro.mp3.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		sendBroadcast(errorIntent);
    }
    
    /*
     * Returns true if the Audio PlaylistManager is processing an EXPAND action.
     */
    static boolean isExpanding(ContextWrapper cw) {
    	return readStatus(cw) == PlaylistStatus.EXPANDING;
    }
    
    /*
     * Returns true if the Audio PlaylistManager is processing a LOAD or EXPAND action.
     */
    static boolean isLoadingOrExpanding(ContextWrapper cw) {
    	final PlaylistStatus thisStatus = readStatus(cw);
    	return thisStatus == PlaylistStatus.LOADING || thisStatus
    			== PlaylistStatus.EXPANDING;
    }
    
    /*
     * Returns true if the Audio PlaylistManager is processing a SAVE or EXPAND action.
     */
    static boolean isSavingOrExpanding(ContextWrapper cw) {
    	final PlaylistStatus thisStatus = readStatus(cw);
    	return thisStatus == PlaylistStatus.SAVING || thisStatus
    			== PlaylistStatus.EXPANDING;
    }
    
    @Override
	public void onCreate() {
		super.onCreate();
	}
    
	@Override
	public void onDestroy() {
		// stop a pending or running load, but let a save finish
		if (status != PlaylistStatus.SAVING) {
			if (storage != null && (storage.isPending() || storage.isRunning())) {
				storage.state = TaskState.CANCELLED;
			}
		}
		
		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		
		super.onDestroy();
	}

	/**
     * @param intent The value passed to {@link
     *               Context#startService(Intent)}.
     */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if ("com.zenbetro.mp3.Audio69262.PlaylistManager.action.LOAD".equals(action)) {
				// start loading data
				setStatus(PlaylistStatus.LOADING);
				
				// load specified playlist from local storage
				String fileName = intent.getStringExtra("com.zenbetro.mp3.PlaylistManager.extra.FILENAME");
				// The default of 86400000 milliseconds is 24 hours. loadPlaylist compares this
				// value against elapsed milliseconds.
				long maxStorageSecs = intent.getLongExtra("com.zenbetro.mp3.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000);
				if (fileName == null || "".equals(fileName)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(fileName, null);
				} else {
					Playlist pl = loadPlaylist(fileName, maxStorageSecs);
					
					// trying to load takes some time, so check whether we've been cancelled since then
					if (cancelled || (storage != null && storage.isCancelled()) || (expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(fileName, null);
					} else if (pl != null) {
						// at the very least, we loaded whatever was specified as being in local storage
						if (pl != null) {
							// notify via broadcast intent that playlist was loaded
							final Intent playlistLoadedIntent = new Intent();
							playlistLoadedIntent.setAction("com.zenbetro.mp3.Audio69262.PlaylistManager.broadcast.PLAYLIST_LOADED");
							playlistLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = pl;
							playlistLoadedIntent.putExtra("com.zenbetro.mp3.PlaylistManager.extra.FILENAME", fileName);
							sendBroadcast(playlistLoadedIntent);
						}
					} else {
						// notify via broadcast intent that playlist was not loaded
						final Intent playlistNotLoadedIntent = new Intent();
						playlistNotLoadedIntent.setAction("com.zenbetro.mp3.Audio69262.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
						playlistNotLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// Carries STALE, NOT_FOUND or ERROR_LOADING so receivers can tell why
						// nothing was loaded.
						playlistNotLoadedIntent.putExtra("com.zenbetro.mp3.PlaylistManager.extra.STATUS", status.name());
						playlistNotLoadedIntent.putExtra("com.zenbetro.mp3.PlaylistManager.extra.FILENAME", fileName);
						sendBroadcast(playlistNotLoadedIntent);
					}
				}
			} else if ("com.zenbetro.mp3.Audio69262.PlaylistManager.action.EXPAND".equals(action)) {
				// start expanding current playlist
				setStatus(PlaylistStatus.EXPANDING);
				// A local snapshot keeps a concurrent setCurrentPlaylist from changing the source
				// halfway through expansion.
				Playlist _pl = currentPlaylist;
				if (_pl != null) {
					Playlist pl = null;
					String pid = _pl.getId();
					boolean saveAfter = false;
					String fileName = null;
					
					// Callers must supply all four resource ids. Each one is passed straight to
					// getStringArray.
					int filesResId = intent.getIntExtra("com.zenbetro.mp3.PlaylistManager.extra.FILES_RES_ID", 0);
					int titlesResId = intent.getIntExtra("com.zenbetro.mp3.PlaylistManager.extra.TITLES_RES_ID", 0);
					int descsResId = intent.getIntExtra("com.zenbetro.mp3.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					int typesResId = intent.getIntExtra("com.zenbetro.mp3.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					
					fileName = intent.getStringExtra("com.zenbetro.mp3.PlaylistManager.extra.FILENAME");
					// A null file name still reads the flag, but savePlaylist then rejects it and
					// broadcasts ERROR_SAVING.
					if (!"".equals(fileName)) {
						saveAfter = intent.getBooleanExtra("com.zenbetro.mp3.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
					}
					
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, _pl.getId());
						return;
					} else if (_pl != null) {
						Resources res = getResources();
						if (res != null) {
							expander = new PlaylistBuilder(_pl.getId(), _pl.getName());
							if (expander != null) {
								String[] resFiles = res.getStringArray(filesResId);
								String[] resTitles = res.getStringArray(titlesResId);
								String[] resDescs = res.getStringArray(descsResId);
								String[] resTypes = res.getStringArray(typesResId);
								pl = expander.setDescription(_pl.getDescription()).setCreated(_pl.getCreated()).setTracks(_pl.getTracks())
										.setCurrentIndex(_pl.getCurrentIndex())
										.addTracks(resFiles, resTitles, resDescs, resTypes).build();
							}
						}
					}
					
					// trying to expand takes some time, so check whether we've been cancelled since then
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, pid);
					} else if (pl != null) {
						// EXPANDED is set before the optional save, and the save then replaces it
						// with SAVING and then SAVED or ERROR_SAVING.
						setStatus(PlaylistStatus.EXPANDED);
						
						if (pl != null) {
							// notify via broadcast intent that playlist was expanded
							final Intent playlistExpandedIntent = new Intent();
							playlistExpandedIntent.setAction("com.zenbetro.mp3.Audio69262.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							playlistExpandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The cache is replaced before broadcasting, so receivers that call
							// getCurrentPlaylist get the expanded playlist.
							currentPlaylist = pl;
							playlistExpandedIntent.putExtra("com.zenbetro.mp3.PlaylistManager.extra.PLAYLIST_ID", pl.getId());
							sendBroadcast(playlistExpandedIntent);
						}
						
						// user may have asked to save playlist after expanding
						if (saveAfter) {
			    			savePlaylist(pl, fileName);
			    		}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, pid);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if ("com.zenbetro.mp3.Audio69262.PlaylistManager.action.SAVE".equals(action)) {
				// start saving data
				setStatus(PlaylistStatus.SAVING);
				
				// extract data from the Intent
				String fileName = intent.getStringExtra("com.zenbetro.mp3.PlaylistManager.extra.FILENAME");
				// Saves whatever is cached at this moment, which may be null. In that case the
				// result is ERROR_SAVING.
				savePlaylist(Audio69262_PlaylistManager.currentPlaylist, fileName);
			} else if ("com.zenbetro.mp3.Audio69262.PlaylistManager.action.CANCEL".equals(action)) {
				
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			// CANCEL is handled here on the main thread because onHandleIntent handles intents one
			// at a time and would only reach it after the current work ends.
			if ("com.zenbetro.mp3.Audio69262.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
				cancelled = true;
				
				if (storage != null) {
					storage.state = TaskState.CANCELLED;
				}
				
				if (expander != null) {
					expander.cancel();
				}
				
				// we've been cancelled, so cease further execution
				stopSelf();
			}
		}
		// The CANCEL intent is still queued. onHandleIntent does nothing for it.
		return super.onStartCommand(intent, flags, startId);
	}
}
