package com.zenbetro.mp3;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} that loads, expands and saves playlists on a
 * separate handler thread and broadcasts the outcome of each step.
 */
public class Audio71628_PlaylistManager extends IntentService {
	// the current playlist
	private static Playlist currentPlaylist;
	
	// local reference to file store while the service is running
	private volatile PlaylistStore fileStore;

	// local reference to expander while the service is running
	private volatile PlaylistBuilder expander;
	
	// status of playlist manager -- implies what stage of the load/save/expand
	// process is being executed when the service was last run
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	// flag for indicating that the file store operations should be cancelled
	private volatile boolean cancelled;

    /**
     * The name given to super labels the worker thread that IntentService creates to run
     * onHandleIntent.
     */
    public Audio71628_PlaylistManager() {
        super("Audio71628_PlaylistManager");
    }

    /***
     * Retrieves the current playlist.
     */
    static Playlist getCurrentPlaylist() {
    	// The playlist is held in a static field, so it outlives any one service instance and is
    	// shared by every caller in the process, and it stays set after the service stops.
    	return currentPlaylist;
    }
    
    /***
     * Loads a playlist from a dat file.
     * 
     * A playlist is considered valid if:
     * 1. the data file exists
     * 2. the age of the data is not above maxAgeMillis (when maxAgeMillis > 0)
     * 
     * @param filename file to load the playlist from
     * @param maxAgeMillis the maximum age of the playlist (in milliseconds) that is
     * considered acceptable
     * 
     * @return the playlist
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
    	Playlist playlist = null;
    	
    	// create the file store
    	fileStore = new PlaylistStore();
    	
    	if (fileStore != null) {
			try {
		    	// The clock is read before the file is read, so the time the read takes does not
		    	// count towards the playlist's age.
		    	long curTimeMillis = System.currentTimeMillis();

		    	// read the serialized Playlist object into the FileStore
				fileStore.load(this, filename);
				
				// On this branch an error sets ERROR_LOADING, a cancel leaves LOADING, and
				// playlist stays null. The caller then tells a cancel apart from a failure by
				// checking the cancel flags.
				if (fileStore.isCancelled() || fileStore.hasError()) {
					// user cancelled file load
					// or an error occurred during load
					if (!fileStore.isCancelled()) {
						setStatus(PlaylistStatus.ERROR_LOADING);
					}
				}
				else if ((maxAgeMillis > 0) && 
						(((curTimeMillis - fileStore.timestamp) < 0) ||
					     ((curTimeMillis - fileStore.timestamp) > maxAgeMillis))) {
					// playlist version is older than our max age threshold
					setStatus(PlaylistStatus.STALE);
				}
				else {
					// get the serialized Playlist object
					playlist = fileStore.getPlaylist(this);
					
					// we have a valid playlist
					setStatus(PlaylistStatus.FRESH);
				}
			}
			catch (FileNotFoundException e) {
				// FileNotFoundException is a subclass of IOException, so it must be caught first
				// to be reported as NOT_FOUND rather than ERROR_LOADING.
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
    	}
    	
    	return playlist;
    }

    /***
     * Retrieves the status of the app's playlist manager from the app's 
     * shared preferences.  The status indicates what stage the process of
     * loading, expanding and/or saving a playlist has reached.
     * 
     * @param context used to get the Android Shared Prefs Manager
     * @return the playlist manager status
     */
    static PlaylistStatus readStoredStatus(ContextWrapper context) {
    	PlaylistStatus status = PlaylistStatus.UNKNOWN;
    	
    	// get the saved playlist manager status
    	SharedPreferences prefs = context.getSharedPreferences(
				"com.zenbetro.mp3.Audio71628.PlaylistManager",
				MODE_PRIVATE);
		// The contains check means a key that was never written yields UNKNOWN.
		if (prefs != null && 
				prefs.contains("STATUS"))
			status = PlaylistStatus.valueOf(
					prefs.getString(
						"STATUS", 
						PlaylistStatus.UNKNOWN.name()));

		return status;
    }

    /***
     * Setter for the current playlist.
     *
	 * @param playlist the new current playlist
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/***
     * Saves a playlist to a dat file.
     * 
     * @param playlist the playlist to save
     * @param filename file to save the playlist to
     */
    private void savePlaylist(Playlist playlist, String filename) {    	
    	// A null or empty filename is rejected before any FileStore is created, so nothing is
    	// written.
    	if ((playlist == null) || (filename == null) || 
    			 	"".equals(filename)) {
    		// bad args -- send back an error
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
    		return;
    	}
    	
    	// SAVING is stored before the write starts, so onDestroy sees it and leaves the running
    	// write alone.
    	setStatus(PlaylistStatus.SAVING);
    	
    	// create the file store
    	fileStore = new PlaylistStore(playlist);
    	
    	if (fileStore != null) {
			try {
		    	// write the serialized Playlist object from the FileStore
				fileStore.save(this, filename);
				setStatus(PlaylistStatus.SAVED);

		    	// broadcast a playlist saved event
				final Intent intent = new Intent();
				intent.setAction("com.zenbetro.mp3.Audio71628.PlaylistManager.broadcast.PLAYLIST_SAVED");
				intent.addCategory(Intent.CATEGORY_DEFAULT);
				intent.putExtra("com.zenbetro.mp3.PlaylistManager.extra.FILENAME", filename);
				sendBroadcast(intent);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_SAVING);
				broadcastError(filename, null);
			}
    	}
	}

    /***
     * Sets the status of the app's playlist manager in the app's shared
     * preferences.  The status indicates what stage the process of
     * loading, expanding and/or saving a playlist has reached. 
     * 
     * @param status the status to set it to
     */
    private void setStatus(PlaylistStatus status) {
    	// The in-memory field is set first because broadcastError and the not-loaded broadcast
    	// read status.name() from it, not from the preferences.
    	this.status = status;
    	
    	// store the playlist manager status in the app's shared prefs
    	SharedPreferences prefs = getSharedPreferences(	
				"com.zenbetro.mp3.Audio71628.PlaylistManager", 
				MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(
						"STATUS", 
						status.name());
				// commit writes synchronously, so the static is* checks called from other
				// components see the new status as soon as this returns.
				editor.commit();
			}
		}
    }

    /***
     * Broadcast an error event (and some other info, if provided) to any
     * Activities that may be listening.
     * 
     * @param filename the filename to optionally include in the error event
     * @param playlistId the playlist id to optionally include in the error event
     */
    private void broadcastError(String filename, String playlistId) {
		// send out an error event
		final Intent intent = new Intent();
		intent.setAction("com.zenbetro.mp3.Audio71628.PlaylistManager.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// The status sent is whatever was set last, so every caller sets the status before
		// broadcasting the error.
		intent.putExtra("com.zenbetro.mp3.PlaylistManager.extra.STATUS", status.name());
		if (filename != null)
			intent.putExtra("com.zenbetro.mp3.PlaylistManager.extra.FILENAME", filename);
		if (playlistId != null)
			intent.putExtra("com.zenbetro.mp3.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		sendBroadcast(intent);
    }

    /***
     * Checks if a playlist expansion is currently in progress, based on the
     * stored status of the playlist manager.
     *  
     * @param context used to get the Android Shared Prefs Manager
     * @return true if expanding
     */
    static boolean isExpanding(ContextWrapper context) {
    	return readStoredStatus(context) == PlaylistStatus.EXPANDING;
    }

    /***
     * Checks if a playlist load or expansion is currently in progress, based on 
     * the stored status of the playlist manager.
     *  
     * @param context used to get the Android Shared Prefs Manager
     * @return true if loading or expanding
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
    	PlaylistStatus status = readStoredStatus(context);
    	return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }
    
    /***
     * Checks if a playlist save or expansion is currently in progress, based on 
     * the stored status of the playlist manager.
     *  
     * @param context used to get the Android Shared Prefs Manager
     * @return true if saving or expanding
     */
    static boolean isSavingOrExpanding(ContextWrapper context) {
    	PlaylistStatus status = readStoredStatus(context);
    	return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    //------------------------------------------------------------------------
    // Service methods
    //------------------------------------------------------------------------

    @Override
	public void onCreate() {
    	super.onCreate();
	}

    /***
     * Called when the Service is being destroyed.  Cancels any file store
     * operation still running (unless saving) and any expansion still running.
     */
    @Override
	public void onDestroy() {
    	// A save in progress is never cancelled here, so a partly written file is not left behind
    	// when the service stops.
    	if (status != PlaylistStatus.SAVING) {
    		// a running save is left to finish
    		if ((fileStore != null) && 
				(fileStore.isRunning() || fileStore.isPending())) {
    			fileStore.state = TaskState.CANCELLED;
    		}
    	}

    	if ((expander != null) && 
    		(expander.isPending() || expander.isRunning())) {
                // The expander is cancelled only while it has started or is running. A finished
                // expander is left as it is.
                expander.cancel();
    	}

		super.onDestroy();
	}

	/**
     * This method is invoked on the worker thread with a request to process.
     * Only one Intent is processed at a time, but the processing happens on a
     * worker thread that runs independently from other application logic.
     * 
     * @param intent The value passed to
     * {@link android.content.Context#startService(android.content.Intent)}.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
    	final Intent intent2;

    	if (intent != null) {
            final String action = intent.getAction();
            if ("com.zenbetro.mp3.Audio71628.PlaylistManager.action.LOAD".equals(action)) {
            	setStatus(PlaylistStatus.LOADING);
            	
            	final String filename = 
            		intent.getStringExtra("com.zenbetro.mp3.PlaylistManager.extra.FILENAME");
            	// The default is 86400000 ms, which is 24 hours. An extra of 0 or less turns the
            	// age check off in loadPlaylist.
            	final long maxAgeMillis =
            		intent.getLongExtra("com.zenbetro.mp3.PlaylistManager.extra.MAX_AGE_MILLISECS", 
            				86400000L);
            	
            	// An empty or missing filename ends the request with ERROR_LOADING before any file
            	// access.
            	if ((filename == null) || "".equals(filename)) {
            		// bad args -- send back an error
        			setStatus(PlaylistStatus.ERROR_LOADING);
        			broadcastError(filename, null);
            		return;
            	}

            	// load the playlist
            	final Playlist playlist = loadPlaylist(filename, maxAgeMillis);

            	// Cancellation is checked before the null result, because a cancelled read also
            	// returns null and must be reported as CANCELLED_LOADING, not as not-loaded.
            	if (cancelled || 
            			(fileStore != null) && fileStore.isCancelled() || 
            			(expander != null) && expander.isCancelled()) {
            		// cancelled loading
            		setStatus(PlaylistStatus.CANCELLED_LOADING);
        			broadcastError(filename, null);
            	}
            	else if (playlist == null) {
            		// failed to load playlist from dat
                	// broadcast a playlist not loaded event,
            		// giving the status
                	intent2 = new Intent();
                	intent2.setAction(
                			"com.zenbetro.mp3.Audio71628.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                	intent2.addCategory(Intent.CATEGORY_DEFAULT);
                	intent2.putExtra(
							"com.zenbetro.mp3.PlaylistManager.extra.STATUS", status.name());
                	// This status is the one left by loadPlaylist: NOT_FOUND, STALE or
                	// ERROR_LOADING.
                	intent2.putExtra("com.zenbetro.mp3.PlaylistManager.extra.FILENAME", 
                			filename);
                	sendBroadcast(intent2);
            	}
            	else {
                	// broadcast a playlist loaded event
                	intent2 = new Intent();
                	intent2.setAction(
                			"com.zenbetro.mp3.Audio71628.PlaylistManager.broadcast.PLAYLIST_LOADED");
                	intent2.addCategory(Intent.CATEGORY_DEFAULT);
                	
                	// store loaded playlist in attribute for retrieval       
                	setCurrentPlaylist(playlist);
                	intent2.putExtra("com.zenbetro.mp3.PlaylistManager.extra.FILENAME", 
                			filename);
                	// This is sent only after setCurrentPlaylist, so a receiver that calls
                	// getCurrentPlaylist gets the new playlist.
                	sendBroadcast(intent2);
            	}
            } else if ("com.zenbetro.mp3.Audio71628.PlaylistManager.action.EXPAND".equals(action)) {
            	setStatus(PlaylistStatus.EXPANDING);
            	
            	// The static field is copied to a local, so a concurrent setCurrentPlaylist cannot
            	// change the source in the middle of an expansion.
            	final Playlist current = currentPlaylist;
            	if (current != null) { 
            		// get all the inputs
            		
            		final String id = current.getId();
            		// Each resource id defaults to 0 when the extra is absent, and that 0 is
            		// passed to getStringArray unchanged.
            		final int filesResId = 
            			intent.getIntExtra(
            					"com.zenbetro.mp3.PlaylistManager.extra.FILES_RES_ID", 
            					0);
            		final int titlesResId = 
            			intent.getIntExtra(
            					"com.zenbetro.mp3.PlaylistManager.extra.TITLES_RES_ID", 
            					0);
            		final int descriptionsResId = 
            			intent.getIntExtra(
            					"com.zenbetro.mp3.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 
            					0);
            		final int trackTypesResId = 
            			intent.getIntExtra(
            					"com.zenbetro.mp3.PlaylistManager.extra.TRACK_TYPES_RES_ID", 
            					0);
            		String filename = 
            			intent.getStringExtra(
            					"com.zenbetro.mp3.PlaylistManager.extra.FILENAME");
            		// An empty filename turns saving off. A null filename leaves the flag as
            		// given, and savePlaylist then rejects it with ERROR_SAVING.
            		final boolean saveAfterExpanding =
            			(("".equals(filename)) ? false : 
            				intent.getBooleanExtra(
            					"com.zenbetro.mp3.PlaylistManager.extra.SAVE_AFTER_EXPANDING", 
            					false));
            		
            		Playlist expanded;
            		
					// A CANCEL handled in onStartCommand before this request started is caught
					// here, before any resources are read.
					if (cancelled) {
	                	// cancelled expanding during intent receipt
	            		setStatus(PlaylistStatus.CANCELLED_EXPANDING);
	        			broadcastError(null, current.getId());
	        			expanded = null;
	        			return;
					}
                	else {
                		final Resources resources = getResources();
                		if (resources != null) {
                			expander = new PlaylistBuilder(current.getId(), current.getName());
                			if (expander != null) {
                				String[] fileUris = resources.getStringArray(filesResId);
                				String[] titles = resources.getStringArray(titlesResId);
                				String[] descriptions = resources.getStringArray(descriptionsResId);
                				String[] trackTypes = resources.getStringArray(trackTypesResId);

                				// expand the playlist
                				expanded = 
                					expander.setDescription(
                							current.getDescription()).setCreated(
                									current.getCreated()).setTracks(
                											current.getTracks()).setCurrentIndex(
                													current.getCurrentIndex()).addTracks(
                															fileUris, 
                															titles, 
                															descriptions,
                															trackTypes
                															).build();
                			}
                			else {
                				expanded = null;
                			}
                		}
                		else {
                			expanded = null;
                		}
	                }
            			                
            		// The expander's own cancel flag takes precedence over a null result, as in
            		// the load path.
            		if ((expander != null) && expander.isCancelled()) {
	                	// cancelled during expansion
	            		setStatus(PlaylistStatus.CANCELLED_EXPANDING);
	        			broadcastError(null, id);
            		}
	                else if (expanded == null) {
	                	// failed to expand the playlist
	            		setStatus(PlaylistStatus.ERROR_EXPANDING);
	        			broadcastError(null, id);
	                }
	                else {
	                	// expanded the playlist
	                	setStatus(PlaylistStatus.EXPANDED);
	                	
	                	// broadcast the playlist expanded event
	                	intent2 = new Intent();
	                	intent2.setAction(
	                			"com.zenbetro.mp3.Audio71628.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
	                	intent2.addCategory(Intent.CATEGORY_DEFAULT);
	                	
	                	// store expanded playlist in attribute for retrieval       
	                	setCurrentPlaylist(expanded);
	                	
	                	intent2.putExtra(
	                			"com.zenbetro.mp3.PlaylistManager.extra.PLAYLIST_ID", 
	                			expanded.getId());
	                	sendBroadcast(intent2);
	                
	                	// The save runs after the EXPANDED broadcast, so listeners get
	                	// PLAYLIST_EXPANDED before PLAYLIST_SAVED or an error.
	                	if (saveAfterExpanding) {
	                		// save the playlist
	                		savePlaylist(expanded, filename);
	                	}
	                }
            	}
            	else {
            		// no playlist to expand
            		setStatus(PlaylistStatus.ERROR_EXPANDING);
        			broadcastError(null, null);
            	}
            } else if ("com.zenbetro.mp3.Audio71628.PlaylistManager.action.SAVE".equals(action)) {
            	// SAVING is set here as well as in savePlaylist, so the stored status changes
            	// before the arguments are checked.
            	setStatus(PlaylistStatus.SAVING);

            	// get all the inputs
            	final String filename = 
            		intent.getStringExtra("com.zenbetro.mp3.PlaylistManager.extra.FILENAME");

            	// save the playlist
            	savePlaylist(currentPlaylist, filename);
            } else if ("com.zenbetro.mp3.Audio71628.PlaylistManager.action.CANCEL".equals(action)) {
            	// ignore and let onStartCommand deal with this
            }
        }
    }

	/**
	 * @see android.app.IntentService#onStartCommand(android.content.Intent, int, int)
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
            final String action = intent.getAction();
            // onStartCommand runs on the main thread as soon as the intent arrives, while
            // onHandleIntent may still be busy with an earlier request. That is why the flags are
            // set here and not in the queue.
            if ("com.zenbetro.mp3.Audio71628.PlaylistManager.action.CANCEL".equals(action)) {
            	// user indicated a desire to cancel -- this might be
            	// the first chance to detect that, so do it in here
            	cancelled = true;

            	if (fileStore != null) {
            		fileStore.state = TaskState.CANCELLED;
            	}

            	if (expander != null) {
                    expander.cancel();
            	}
            	
            	// force the service to stop now
        		stopSelf();
            }
		}

		// super still queues the CANCEL intent, and onHandleIntent ignores it there.
		return super.onStartCommand(intent, flags, startId);
	}

}
