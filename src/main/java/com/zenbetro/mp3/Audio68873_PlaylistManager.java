package com.zenbetro.mp3;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Background service that loads, expands and saves the shared in-memory Playlist. IntentService
 * runs onHandleIntent one intent at a time on a worker thread. onStartCommand runs on the main
 * thread, so a cancel request can change these fields while work is in progress.
 */
public class Audio68873_PlaylistManager extends IntentService {

	/**
	 * Volatile because onStartCommand and onDestroy read and cancel this from the main thread
	 * while the worker thread replaces it.
	 */
	private volatile PlaylistStore playlistStore;

	private volatile PlaylistBuilder playlistExpander;

	/**
	 * Mirrors the last value written by setStatus. broadcastError and the NOT_LOADED broadcast
	 * report this field, so setStatus must run before they do.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * Set only by an ACTION_CANCEL in onStartCommand. It is checked after a load and before an
	 * expansion starts.
	 */
	private volatile boolean cancelled;



	/**
	 * Static, so every instance of this service and any caller in the process share one Playlist.
	 * It is replaced only after a successful load or expansion.
	 */
	private static Playlist currentPlaylist = null;

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	public Audio68873_PlaylistManager() {
		super("Audio68873_PlaylistManager");
	}

	/**
	 * Returns the stored Playlist, or null when it is missing, stale, locked, cancelled or
	 * unreadable. The outcome is recorded through setStatus. A locked or cancelled store returns
	 * null without changing the status, so it stays LOADING.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {

		Playlist newPlaylist = null;

		// Instantiate an instance of PlaylistStore
		playlistStore = new PlaylistStore();

		// The current time is taken before load() runs, so a slow read cannot make the file look
		// older than it is.
		if (playlistStore != null) {

			try {
				
				// Get the current time
				long now = System.currentTimeMillis(); 
				
				// Load the serialized Playlist from the named file
				playlistStore.load(this, filename);

				// If we're not cancelled, and the Playlist is not locked
				if ( !playlistStore.isCancelled() && !playlistStore.hasError() ) {

					// Calculate the age (difference between now and when the Playlist was serialized)
					long age = now - playlistStore.timestamp;

					// If the last-modified date is too old, go ahead as if we hadn't loaded it
					if ( maxAgeMillis > 0 && ( age < 0 || age > maxAgeMillis ) ) {

						// With the default of one day, a file saved 25 hours ago gives an age of
						// 90000000 ms, which is over 86400000, so it is STALE. A maxAgeMillis of
						// zero or less turns the age check off. A negative age, meaning a
						// timestamp in the future, also counts as stale.
						setStatus( PlaylistStatus.STALE );
						
					} else {
						
						// Translate the stored data into a Playlist object
						newPlaylist = playlistStore.getPlaylist(this); 
						
						setStatus(PlaylistStatus.FRESH);
					}

				} else if (playlistStore.hasError()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}

			} catch (FileNotFoundException e) {
				
				// This catch comes before the IOException catch so that a missing file is reported
				// as NOT_FOUND rather than ERROR_LOADING.
				setStatus(PlaylistStatus.NOT_FOUND);
				
			}  catch (IOException e) {
				
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);

			}
		}

		return newPlaylist;
	}

	/**
	 * Reads the status persisted by setStatus, so other components can poll it without binding to
	 * the service. A stored name that is not a PlaylistStatus constant makes valueOf throw
	 * IllegalArgumentException.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {

		PlaylistStatus status = PlaylistStatus.UNKNOWN;

		// The preferences file name must match the one in setStatus, or readers will always see
		// UNKNOWN.
		SharedPreferences preferences = 
				context.getSharedPreferences(
						"com.zenbetro.mp3.Audio68873.PlaylistManager", 
						MODE_PRIVATE);

		if (preferences != null && preferences.contains("STATUS")) {
			status = PlaylistStatus.valueOf(preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}

		return status;
	}

	static boolean isExpanding(ContextWrapper context) {
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context); 
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context); 
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	@Override public void onCreate() {
		super.onCreate();
	}

	/**
	 * The store is left alone while SAVING, so destroying the service does not abandon a save that
	 * is writing the file.
	 */
	@Override public void onDestroy() {
		
		// Release the serialization process, if it's still running
		if (status != PlaylistStatus.SAVING 
				&& playlistStore != null
				&& (playlistStore.isPending() || playlistStore.isRunning())) {		
			playlistStore.state = TaskState.CANCELLED;
		}

		// Cancel the loading or expanding process, if either is still running
		if (playlistExpander != null
				&& (playlistExpander.isPending() || playlistExpander.isRunning())) {
			playlistExpander.cancel();
		}
		
		super.onDestroy();
	}

	@Override protected void onHandleIntent(Intent intent) {
		
		if (intent != null) {
			final String action = intent.getAction();

			if (ACTION_LOAD.equals(action)) {

				// LOADING is persisted first, so isLoadingOrExpanding reports true for the whole
				// load.
				setStatus(PlaylistStatus.LOADING);

				final String filename = intent.getStringExtra(EXTRA_FILENAME);

				// See if there's a "how stale" value in the Intent
				long maxAgeMillis = 
						intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);

				// A null or empty filename skips the load and reports ERROR_LOADING.
				if (filename != null && !"".equals(filename)) {
					Playlist playlist = loadPlaylist(filename, maxAgeMillis);

					// Check whether anyone has cancelled us
					if (cancelled // Somebody buzzed us
							|| ( playlistStore != null && playlistStore.isCancelled() ) // The PlaylistStore was cancelled
							|| ( playlistExpander != null && playlistExpander.isCancelled() ) // The PlaylistExpander was cancelled
							) {

						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else {

						if (playlist != null) {

							if (playlist != null) {
								Intent messageIntent = new Intent();
								messageIntent.setAction( BROADCAST_PLAYLIST_LOADED );
								messageIntent.addCategory(Intent.CATEGORY_DEFAULT);
								// currentPlaylist is set before the broadcast, so a receiver that
								// fetches it gets the new Playlist.
								currentPlaylist = playlist;
								// We only need the filename in the Extra--the UI can fetch the Playlist
								messageIntent.putExtra(EXTRA_FILENAME, filename);
								sendBroadcast(messageIntent);
							}

						} else {
							// This covers STALE, NOT_FOUND, ERROR_LOADING and a locked store. The
							// receiver tells them apart by EXTRA_STATUS.
							Intent messageIntent = new Intent();
							messageIntent.setAction( BROADCAST_PLAYLIST_NOT_LOADED );
							messageIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Give the receiver the current status and the filename
							messageIntent.putExtra(EXTRA_STATUS, status.name());
							messageIntent.putExtra(EXTRA_FILENAME, filename);
							sendBroadcast(messageIntent);
						}

					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}

			} else if (ACTION_EXPAND.equals(action)) {

				setStatus(PlaylistStatus.EXPANDING);

				Playlist playlist = null;

				// Work on a snapshot of the current Playlist
				Playlist sourcePlaylist = currentPlaylist;
				
				if (sourcePlaylist != null) {

					String name = sourcePlaylist.getId();

					// All four array IDs default to 0. Resources.getStringArray throws
					// Resources.NotFoundException for an unknown ID, so callers must supply every
					// one.
					int playlistFilesArrayId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int playlistTitlesArrayId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int playlistDescriptionsArrayId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int playlistTrackTypesArrayId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

					String filename = intent.getStringExtra(EXTRA_FILENAME);

					// A null filename passes this test. savePlaylist then rejects it and reports
					// ERROR_SAVING.
					boolean saveAfterExpanding = !"".equals(filename) &&
							intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

					if (cancelled // Somebody buzzed us
							) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, sourcePlaylist.getId());
						return;
					} else {

						if (sourcePlaylist != null) {

							Resources resources = this.getResources();

							if (resources != null) {
								playlistExpander = new PlaylistBuilder(sourcePlaylist.getId(), sourcePlaylist.getName());

								if (playlistExpander != null) {
							        String[] playlistFiles = resources.getStringArray(playlistFilesArrayId);
							        String[] playlistTitles = resources.getStringArray(playlistTitlesArrayId);
							        String[] playlistDescriptions = resources.getStringArray(playlistDescriptionsArrayId);
							        String[] playlistTrackTypes = resources.getStringArray(playlistTrackTypesArrayId);
									
									playlist = playlistExpander
												.setDescription(sourcePlaylist.getDescription())
                                                .setCreated(sourcePlaylist.getCreated())
												.setTracks(sourcePlaylist.getTracks())
												.setCurrentIndex(sourcePlaylist.getCurrentIndex())
												.addTracks(playlistFiles, playlistTitles, playlistDescriptions, playlistTrackTypes)
												.build();
								}

							}

						}

					}

					// Check whether the expansion was cancelled
					if (playlistExpander != null && playlistExpander.isCancelled()) {

						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, name);

					} else {
						
						if (playlist != null) {

							setStatus(PlaylistStatus.EXPANDED);

							if (playlist != null) {
								Intent messageIntent = new Intent();
								messageIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
								messageIntent.addCategory(Intent.CATEGORY_DEFAULT);
								// currentPlaylist is set before the broadcast so receivers can
								// fetch the expanded Playlist by ID.
								currentPlaylist = playlist;
								// We only need the ID in the Extra--the UI can fetch the Playlist
								messageIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.getId());
								sendBroadcast(messageIntent);
							}

							// If we were asked to save after expanding
							if (saveAfterExpanding) {

								// The save runs only after EXPANDED is broadcast, so the status
								// then moves on to SAVING and then SAVED or ERROR_SAVING.
								savePlaylist(playlist, filename);
								
							}
						} else {
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null, name);
						}
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}

			} else if (ACTION_SAVE.equals(action)) {

				setStatus(PlaylistStatus.SAVING);

				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				
				// A null currentPlaylist here is reported as ERROR_SAVING.
				savePlaylist(currentPlaylist, filename);
				
			} else if (ACTION_CANCEL.equals(action)) {

				// Nop--handled in onStartCommand
				
			}
		}
	}
	
	/**
	 * Writes the Playlist to the named file and always ends with a SAVED or an error broadcast. A
	 * null Playlist or a null or empty filename is reported as ERROR_SAVING without touching the
	 * store.
	 */
	private void savePlaylist(Playlist playlist, String filename) {

		if (playlist == null) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		} else {
			if ( filename != null && !"".equals(filename) ) {
				setStatus(PlaylistStatus.SAVING);
				// instantiate a PlaylistStore object
				playlistStore = new PlaylistStore(playlist);
				if (playlistStore != null) {

					try {

						// Save the serialized Playlist to the named file
						playlistStore.save(this, filename);

						setStatus(PlaylistStatus.SAVED);

						Intent messageIntent = new Intent();
						messageIntent.setAction(BROADCAST_PLAYLIST_SAVED);
						messageIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// We only need the filename in the Extra--the UI can fetch the Playlist
						messageIntent.putExtra(EXTRA_FILENAME, filename);
						sendBroadcast(messageIntent);

					}  catch (IOException e) {
						
						e.printStackTrace();
						setStatus(PlaylistStatus.ERROR_SAVING);
						broadcastError(filename, null);

					}

				}
			} else {
				setStatus(PlaylistStatus.ERROR_SAVING);
				broadcastError(filename, null);
			}
		}
	}
	
	/**
	 * Runs on the main thread as soon as the intent arrives, before it is queued for
	 * onHandleIntent. Setting the flags here is what lets an in-progress load or expansion see the
	 * cancel.
	 */
	@Override public int onStartCommand(Intent intent, int flags, int startId) {

		if (intent != null) {
			if (ACTION_CANCEL.equals(intent.getAction())) {

				cancelled = true;

				// Release the serialization process, if it's still running
				if (playlistStore != null) {		
					playlistStore.state = TaskState.CANCELLED;
				}
				
				// Cancel the loading or expanding process, if either is still running
				if (playlistExpander != null) {
					playlistExpander.cancel();
				}

				// stopSelf takes effect once the queue is empty, and then onDestroy cancels
				// anything still pending.
				stopSelf();
			}
		}

		return super.onStartCommand(intent, flags, startId);
	}
	
	/**
	 * Updates both the field and the shared preferences. commit() writes synchronously, so
	 * readStatus in another component sees the new value as soon as this method returns.
	 */
	private void setStatus(PlaylistStatus status) {

		this.status = status;

		SharedPreferences preferences = 
				this.getSharedPreferences(
						"com.zenbetro.mp3.Audio68873.PlaylistManager", 
						MODE_PRIVATE);

		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString("STATUS", status.name());
				editor.commit();
			}
		}
	}
	
	/**
	 * Sends BROADCAST_ERROR with the current status. filename and playlistId are attached only
	 * when they are non-null.
	 */
	private void broadcastError(String filename, String playlistId) {

		Intent messageIntent = new Intent();
		messageIntent.setAction( BROADCAST_ERROR );
		messageIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// Give the receiver the current status and the filename
		messageIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			messageIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			messageIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		sendBroadcast(messageIntent);

	}

	/**
	 * Fired when the persistent file containing a playlist has been loaded.
	 * 
	 * EXTRA_FILENAME: Name of the file containing the serialized playlist
	 */
	public static final String BROADCAST_PLAYLIST_LOADED =
			"com.zenbetro.mp3.Audio68873.PlaylistManager.broadcast.PLAYLIST_LOADED"; 

	/**
	 * Fired when a load was attempted but could not be completed.
	 * 
	 * EXTRA_STATUS: The status as a string
	 * EXTRA_FILENAME: Name of the file containing the serialized playlist
	 */
	public static final String BROADCAST_PLAYLIST_NOT_LOADED =
			"com.zenbetro.mp3.Audio68873.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"; 

	/**
	 * Fired when the in-memory playlist has been saved.
	 * 
	 * EXTRA_FILENAME: Name of the file containing the serialized playlist
	 */
	public static final String BROADCAST_PLAYLIST_SAVED =
			"com.zenbetro.mp3.Audio68873.PlaylistManager.broadcast.PLAYLIST_SAVED"; 

	/**
	 * Fired when an in-memory playlist has been expanded based on
	 * string arrays provided by the calling Intent.
	 * 
	 * EXTRA_PLAYLIST_ID: ID of the expanded Playlist
	 */
	public static final String BROADCAST_PLAYLIST_EXPANDED =
			"com.zenbetro.mp3.Audio68873.PlaylistManager.broadcast.PLAYLIST_EXPANDED"; 

	/**
	 * Fired when something has gone horribly awry.
	 * 
	 * EXTRA_STATUS: The status as a string
	 * EXTRA_FILENAME: (optional) Name of the file containing the serialized playlist
	 * EXTRA_PLAYLIST_ID: (optional) ID of the Playlist object
	 */
	public static final String BROADCAST_ERROR =
			"com.zenbetro.mp3.Audio68873.PlaylistManager.broadcast.ERROR"; 

    /**
     * The Intent handles event to trigger the expansion of the in-memory playlist object. 
     * Input parameters: 
     * EXTRA_FILENAME: Name of the file to save the expanded Playlist to
     * EXTRA_SAVE_AFTER_EXPANDING: Save the Playlist after expanding it?
     * EXTRA_FILES_RES_ID: ID of the Resources string array containing the file names
     * EXTRA_TITLES_RES_ID: ID of the Resources string array containing the titles
     * EXTRA_DESCRIPTIONS_RES_ID: ID of the Resources string array containing the descriptions
     * EXTRA_TRACK_TYPES_RES_ID: ID of the Resources string array containing the track types
     */
    public static final String ACTION_EXPAND =
            "com.zenbetro.mp3.Audio68873.PlaylistManager.action.EXPAND";

    /**
     * The Intent handles event to trigger the loading of the in-memory playlist object. 
     * Input parameters: 
     * EXTRA_FILENAME: Name of the persistent file to deserialize
     * EXTRA_MAX_AGE_MILLISECS: Maximum age of the persistent file
     */
    public static final String ACTION_LOAD =
            "com.zenbetro.mp3.Audio68873.PlaylistManager.action.LOAD";

    /**
     * The Intent handles event to trigger the saving of the in-memory playlist object. 
     * Input parameters: 
     * EXTRA_FILENAME: Name of the file to save the Playlist to
     */
    public static final String ACTION_SAVE =
            "com.zenbetro.mp3.Audio68873.PlaylistManager.action.SAVE";

    /**
     * The Intent handles event to trigger the cancellation of the running operation. 
     */
    public static final String ACTION_CANCEL =
            "com.zenbetro.mp3.Audio68873.PlaylistManager.action.CANCEL";

    /**
     * The extra containing the status of the PlaylistManager service (a string representation of a PlaylistStatus value).
     */
    public static final String EXTRA_STATUS = 
            "com.zenbetro.mp3.PlaylistManager.extra.STATUS";

    /**
     * The extra containing the maximum age in milliseconds of a saved playlist file. Linked to a long.
     */
    public static final String EXTRA_MAX_AGE_MILLISECS = 
            "com.zenbetro.mp3.PlaylistManager.extra.MAX_AGE_MILLISECS";

    /**
     * The extra identifying the current Playlist. Linked to a String value.
     */
    public static final String EXTRA_PLAYLIST_ID = 
            "com.zenbetro.mp3.PlaylistManager.extra.PLAYLIST_ID";
    
    /**
     * The extra that contains a String containing the name of the file in which the Playlist object is serialized.
     */
    public static final String EXTRA_FILENAME =
            "com.zenbetro.mp3.PlaylistManager.extra.FILENAME"; 
    
    /**
     * The extra that contains a Boolean indicating whether 
     * the Playlist should be saved after expanding it.
     */
    public static final String EXTRA_SAVE_AFTER_EXPANDING =
            "com.zenbetro.mp3.PlaylistManager.extra.SAVE_AFTER_EXPANDING"; 
    
    /**
     * The extra that contains a Resources int ID of a string array containing file names.
     */
    public static final String EXTRA_FILES_RES_ID = 
    		"com.zenbetro.mp3.PlaylistManager.extra.FILES_RES_ID";
    
    /**
     * The extra that contains a Resources int ID of a string array containing titles.
     */
    public static final String EXTRA_TITLES_RES_ID = 
    		"com.zenbetro.mp3.PlaylistManager.extra.TITLES_RES_ID";

    /**
     * The extra that contains a Resources int ID of a string array containing descriptions.
     */
    public static final String EXTRA_DESCRIPTIONS_RES_ID = 
    		"com.zenbetro.mp3.PlaylistManager.extra.DESCRIPTIONS_RES_ID";

    /**
     * The extra that contains a Resources int ID of a string array containing track types.
     */
    public static final String EXTRA_TRACK_TYPES_RES_ID = 
    		"com.zenbetro.mp3.PlaylistManager.extra.TRACK_TYPES_RES_ID";
}
