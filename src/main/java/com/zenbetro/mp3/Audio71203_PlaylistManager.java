package com.zenbetro.mp3;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Loads, expands and saves playlists on the service's worker thread. Pass the action in the
 * Intent that starts the service. Results and errors are returned via broadcast.
 */
public class Audio71203_PlaylistManager extends IntentService {

	/**
	 * Static, so the playlist outlives each service instance and is shared with callers in the
	 * same process through getPlaylist and setPlaylist.
	 */
	private static Playlist playlist;					// The most recently loaded or expanded playlist object
	private volatile PlaylistStore store;				// Loads and saves playlists
	private volatile PlaylistBuilder expander;			// Expands the current playlist
	/**
	 * Written on the main thread in onStartCommand and read on the worker thread in
	 * onHandleIntent, hence volatile. Nothing resets it, so it stays set for the rest of this
	 * instance's life.
	 */
	private volatile boolean cancelled;					// Set when a cancel action is received
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	/**
	 * Create an instance of {@code PlaylistManager}
	 */
	public Audio71203_PlaylistManager () {
		super("Audio71203_PlaylistManager");
	}
	
	/**
	 * Check status before proceeding
	 * 
	 * @return the loaded playlist.
	 */
	static Playlist getPlaylist() {
		return playlist;
	}
	
	/**
	 * Returns the playlist found in the specified file, setting the status to FRESH, STALE,
	 * NOT_FOUND or ERROR_LOADING.
	 * 
	 * @param  filename    	The name of the file containing the saved playlist.
	 * @param  maxAgeMillis	The maximum age of the playlist in milliseconds.
	 * @return The loaded playlist, or null. Check the state of the loaded playlist with {@link PlaylistStatus}.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		// Stays null unless the file loads and is young enough, so the caller treats every other
		// outcome as not loaded.
		Playlist playlist = null;
		store = new PlaylistStore();
		if (store != null) {
			try {
				// The time is taken before loading, so the age is measured from when the load was
				// asked for.
				long time = System.currentTimeMillis();
				store.load(this, filename);
				// If the store ends failed, ERROR_LOADING is set; if it is cancelled, the caller's
				// LOADING stays in place.
				if (! (store.isCancelled() || store.hasError())) {
					long stale = time - store.timestamp;
					// A maxAgeMillis of zero or less turns off the age check. A negative age means
					// the saved timestamp is ahead of the clock, and that also counts as stale.
					// With the default of 86400000 (24 hours), a list saved 25 hours ago is STALE
					// and one saved 23 hours ago is FRESH.
					if (maxAgeMillis > 0 && (stale < 0 || stale > maxAgeMillis)) {
						setStatus(PlaylistStatus.STALE);
					} else {
						playlist = store.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					}
				} else if (store.hasError()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException eF) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException eIO) {	
				eIO.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}
	
	/**
	 * Reads the status stored in the shared preferences.
	 * 
	 * @return current playlist status.
	 */
	static PlaylistStatus getStatus(ContextWrapper wrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
	  	// This is the same preferences file and key that setStatus writes, so other components can
	  	// read the worker's progress without binding to the service.
	  	SharedPreferences SharedPref = wrapper.getSharedPreferences("com.zenbetro.mp3.Audio71203.PlaylistManager", Context.MODE_PRIVATE);
	  	if (SharedPref != null && SharedPref.contains("STATUS")) {
    		String serviceStatus = SharedPref.getString("STATUS", 
    				PlaylistStatus.UNKNOWN.name());				
	  		status = PlaylistStatus.valueOf(serviceStatus);
    	}
		return status;
	}
	
	/**
	 * Check state of playlist.state before proceeding
	 * 
	 * @param playlist the new playlist.
	 */
	static void setPlaylist(Playlist playlist) {
		Audio71203_PlaylistManager.playlist = playlist;
	}
	
	/**
	 * Save the playlist 
	 * 
	 * @param filename	name of file in which playlist will be stored.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		// A null or empty filename, or no playlist, falls through to ERROR_SAVING and an error
		// broadcast.
		if (playlist != null && filename != null && ! "".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			store = new PlaylistStore(playlist);
			if (store == null) {
				return;
			}
			try {
				store.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				Intent saved = new Intent();
				saved.setAction("com.zenbetro.mp3.Audio71203.PlaylistManager.broadcast.PLAYLIST_SAVED");
				saved.addCategory(Intent.CATEGORY_DEFAULT);
				saved.putExtra("com.zenbetro.mp3.PlaylistManager.extra.FILENAME", filename);
				sendBroadcast(saved);
				return;
			} catch (IOException eIO) {
				// An IOException also falls through to the error status and broadcast below.
				eIO.printStackTrace();
			}
		}
		// The status must be set before broadcastError, because the broadcast reports the current
		// status.
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}
	
	private void setStatus(PlaylistStatus status) {
		this.status = status;
	  	SharedPreferences SharedPref = getSharedPreferences("com.zenbetro.mp3.Audio71203.PlaylistManager", Context.MODE_PRIVATE);
    	if (SharedPref != null) {
        	SharedPreferences.Editor PrefEdit = SharedPref.edit();
            if (PrefEdit != null) {
            	PrefEdit.putString("STATUS", status.name());
            	// commit writes synchronously, so getStatus sees the new value as soon as this
            	// returns.
            	PrefEdit.commit();
            }
        }			
	}
	
	/**
	 * Broadcast a general service error
	 * 
	 * @param filename		filename, if known
	 * @param playlistId	playlist identifier, if known
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent error = new Intent();
		error.setAction("com.zenbetro.mp3.Audio71203.PlaylistManager.broadcast.ERROR");
		error.addCategory(Intent.CATEGORY_DEFAULT);
		// Sends whatever status was set last, so callers set the error status first.
		error.putExtra("com.zenbetro.mp3.PlaylistManager.extra.STATUS", status.name());
		if (filename != null) {
			error.putExtra("com.zenbetro.mp3.PlaylistManager.extra.FILENAME", filename);
		}
		if (playlistId != null) {
			error.putExtra("com.zenbetro.mp3.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		sendBroadcast(error);
	}
	
	/**
	 * Is a playlist being expanded?
	 * 
	 * @param wrapper
	 * @return true if the playlist is expanding
	 */
	static boolean isExpanding(ContextWrapper wrapper) {
		return (getStatus(wrapper) == PlaylistStatus.EXPANDING);
	}
	
	/**
	 * Is a playlist being loaded or expanded?
	 * 
	 * @param wrapper
	 * @return true if the playlist is loading or expanding
	 */
	static boolean isLoadingOrExpanding(ContextWrapper wrapper) {
		PlaylistStatus status = getStatus(wrapper);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	/**
	 * Is a playlist being saved or expanded?
	 * 
	 * @param wrapper
	 * @return true if the playlist is saving or expanding
	 */
	static boolean isSavingOrExpanding(ContextWrapper wrapper) {
		PlaylistStatus status = getStatus(wrapper);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Nothing to do here
	}
	
	/**
	 * Ensure that any running loader or expander tasks are stopped.
	 */
	@Override
	public void onDestroy() {
		// A running save is left to complete
		if (status != PlaylistStatus.SAVING && store != null && (store.isRunning() || store.isPending())) {
			store.state = TaskState.CANCELLED;
		}
		if (expander != null && (expander.isRunning() || expander.isPending())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	/**
	 * Load, expand or save playlist.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		boolean saving = false;
		if (intent != null) {
			String action = intent.getAction();
			if ("com.zenbetro.mp3.Audio71203.PlaylistManager.action.LOAD".equals(action)) {
				// Set first, so isLoadingOrExpanding reports true for the whole load, including
				// when the filename is rejected below.
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra("com.zenbetro.mp3.PlaylistManager.extra.FILENAME");
				// 86400000 ms is 24 hours.
				long maxAgeMillis = intent.getLongExtra("com.zenbetro.mp3.PlaylistManager.extra.MAX_AGE_MILLISECS", 
						86400000L);
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
				Playlist list = loadPlaylist(filename, maxAgeMillis);
				// A cancel that arrives during the load wins over a successful result, and the
				// loaded list is dropped.
				if (cancelled || (store != null && store.isCancelled()) 
						|| (expander != null && expander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
				} else if (list != null) {
					if (list != null) {
						Intent loaded = new Intent();
						loaded.setAction("com.zenbetro.mp3.Audio71203.PlaylistManager.broadcast.PLAYLIST_LOADED");
						loaded.addCategory(Intent.CATEGORY_DEFAULT);
						// The shared playlist changes only on a successful load. A failed or stale
						// load keeps the previous one.
						playlist = list;
						loaded.putExtra("com.zenbetro.mp3.PlaylistManager.extra.FILENAME", filename);
						sendBroadcast(loaded);
					}
				} else {
					Intent notLoaded = new Intent();
					notLoaded.setAction("com.zenbetro.mp3.Audio71203.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
					notLoaded.addCategory(Intent.CATEGORY_DEFAULT);
					// Carries STALE, NOT_FOUND or ERROR_LOADING from loadPlaylist, or LOADING if
					// the store ended failed or busy.
					notLoaded.putExtra("com.zenbetro.mp3.PlaylistManager.extra.STATUS", status.name());
					notLoaded.putExtra("com.zenbetro.mp3.PlaylistManager.extra.FILENAME", filename);
					sendBroadcast(notLoaded);
				}
			} else if ("com.zenbetro.mp3.Audio71203.PlaylistManager.action.EXPAND".equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Expansion works on the last loaded or expanded playlist. Without one it ends in
				// ERROR_EXPANDING with no id.
				Playlist list = playlist;
				String listId = null;
				if (list != null) {
					listId = list.getId();
					// A missing resource id extra defaults to 0.
					int filesResId = intent.getIntExtra("com.zenbetro.mp3.PlaylistManager.extra.FILES_RES_ID", 0);
					int titlesResId = intent.getIntExtra("com.zenbetro.mp3.PlaylistManager.extra.TITLES_RES_ID", 0);
					int descriptionsResId = intent.getIntExtra("com.zenbetro.mp3.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					int trackTypesResId = intent.getIntExtra("com.zenbetro.mp3.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					String filename = intent.getStringExtra("com.zenbetro.mp3.PlaylistManager.extra.FILENAME");
					// A null filename passes this check. Saving then ends in ERROR_SAVING inside
					// savePlaylist.
					if (! "".equals(filename)) {
						saving = intent.getBooleanExtra("com.zenbetro.mp3.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
					}
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, list.getId());
						list = null;
						return;
					} else if (list != null) {
						Resources resources = getResources();
						if (resources != null) {
							expander = new PlaylistBuilder(list.getId(), list.getName());
							if (expander != null) {
								String[] files = resources.getStringArray(filesResId);
								String[] titles = resources.getStringArray(titlesResId);
								String[] descriptions = resources.getStringArray(descriptionsResId);
								String[] trackTypes = resources.getStringArray(trackTypesResId);
								list = expander.setCreated(list.getCreated())
								               .setCurrentIndex(list.getCurrentIndex())
								               .setDescription(list.getDescription())
								               .setTracks(list.getTracks())
								               .addTracks(files, titles, descriptions, trackTypes)
								               .build();
							} else {
								list = null;
							}
						} else {
							list = null;
						}
					} else {
						list = null;
					}
					// Checked after build, so a cancel that arrives during expansion discards the
					// result.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, listId);
					} else if (list != null) {
						setStatus(PlaylistStatus.EXPANDED);
						if (list != null) {
							Intent expanded = new Intent();
							expanded.setAction("com.zenbetro.mp3.Audio71203.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							expanded.addCategory(Intent.CATEGORY_DEFAULT);
							// The expanded list replaces the shared playlist before any save, so a
							// later SAVE action writes the expanded form.
							playlist = list;
							expanded.putExtra("com.zenbetro.mp3.PlaylistManager.extra.PLAYLIST_ID", list.getId());
							sendBroadcast(expanded);
						}
						if (saving) {
							savePlaylist(list, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, listId);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if ("com.zenbetro.mp3.Audio71203.PlaylistManager.action.SAVE".equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// The filename is checked inside savePlaylist. Without a loaded playlist this ends
				// in ERROR_SAVING.
				savePlaylist(playlist, intent.getStringExtra("com.zenbetro.mp3.PlaylistManager.extra.FILENAME"));
			} else if ("com.zenbetro.mp3.Audio71203.PlaylistManager.action.CANCEL".equals(action)) {
				// Cancel is handled in onStartCommand
			}
		}
	}

	/**
	 * Handles a cancel action at once, before queued intents are processed.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			if ("com.zenbetro.mp3.Audio71203.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
				// This runs on the main thread before the intent is queued, so a load or expansion
				// already running on the worker sees the cancel. The CANCEL intent is still queued
				// afterwards and does nothing there.
				cancelled = true;
				if (store != null) {
					store.state = TaskState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}
}
