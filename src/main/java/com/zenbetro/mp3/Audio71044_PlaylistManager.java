package com.zenbetro.mp3;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 *
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audio71044_PlaylistManager extends IntentService {
	
	/** The current playlist. */
	private static Playlist currentPlaylist;		// The current playlist.
	
	/** The file store. */
	private volatile PlaylistStore fileStore;		// Used load/save playlists.
	
	/** The expander. */
	private volatile PlaylistExpander expander;		// Used to expand a playlist.
	
	/** The cancelled. */
	private volatile boolean cancelled;				// Has the service been cancelled by the user?
	
	/** The status. */
	// Holds the current status of the playlist manager.
	private volatile PlaylistStatus status	= PlaylistStatus.UNKNOWN;	

	/**
	 * Gets the current playlist.
	 *
	 * @return the current playlist
	 */
	static Playlist getCurrentPlaylist() { return currentPlaylist; }
	
	/**
	 * Instantiates a new audio71044_ playlist manager.
	 */
	public Audio71044_PlaylistManager() {
		// The name given to the superclass is only the label of the worker thread that runs
		// onHandleIntent, one intent at a time.
		super("Audio71044_PlaylistManager");
	}

	/**
	 * Load playlist.
	 *
	 * @param filename the filename
	 * @param maxAge the max age
	 * @return the playlist
	 */
	private Playlist loadPlaylist(String filename, long maxAge) {
		
		// Holds the playlist
		Playlist playlist	= null;
		
		// A new store is made for every load, so cancellation from onStartCommand or onDestroy
		// always reaches the store that is currently working.
		fileStore = new PlaylistStore();
		if(fileStore != null) {
			try {
				// Track time so we don't use older than allowed file
				long now	= System.currentTimeMillis();				
		
				// Load playlist
				fileStore.load(this, filename);
				
				// If loading has not been cancelled or an error occurred.
				if(!fileStore.isCancelled() && !fileStore.hasError()) {
				
					// See if it is fresh or stale
					long age	= now - fileStore.timestamp;
					
					// If the age of the file is ok
					if(maxAge <= 0 || (age >= 0 && age <= maxAge)) {
						// The playlist is only built when the file is fresh; a stale file leaves
						// it null, so the caller sends PLAYLIST_NOT_LOADED with status STALE.
						playlist	= fileStore.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					}
					else {
						// An age below zero means the file's timestamp is later than now, and it
						// is treated as stale, like a file older than maxAge.
						setStatus(PlaylistStatus.STALE);
					}
				}
				else if(fileStore.hasError()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			}
			catch (FileNotFoundException e) {
				// A missing file is not an error here; NOT_FOUND is recorded so listeners can tell
				// it apart from ERROR_LOADING.
				setStatus(PlaylistStatus.NOT_FOUND);
				playlist	= null;
			} catch (IOException e) {
				e.printStackTrace();
				playlist	= null;
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		
		return playlist;
	}
	
	/**
	 * Read status.
	 *
	 * @param ctx the ctx
	 * @return the playlist status
	 */
	static PlaylistStatus readStatus(ContextWrapper ctx) {
		
		// Stays UNKNOWN when no status has been stored yet, so the checks below report false
		// before any work has run.
		PlaylistStatus ret			= PlaylistStatus.UNKNOWN;
		SharedPreferences prefs		= ctx.getSharedPreferences(
				"com.zenbetro.mp3.Audio71044.PlaylistManager", 0);
		
		if(prefs != null && prefs.contains("STATUS")) {
			String status	= prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());
			// valueOf throws IllegalArgumentException if the stored text is not the name of a
			// PlaylistStatus constant.
			ret				= PlaylistStatus.valueOf(status);
		}
		
		return ret;
	}

	/**
	 * Sets the current playlist.
	 *
	 * @param playlist the current playlist to set
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		// The playlist is held in a static field, so every caller in the process sees the same one
		// until it is replaced.
		Audio71044_PlaylistManager.currentPlaylist = playlist;
	}
	
	/**
	 * Save playlist.
	 *
	 * @param playlist the playlist
	 * @param filename the filename
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		
		// If saving is attempted with an invalid playlist
		if(playlist == null || filename == null || "".equals(filename)) {
			// The status must be set before broadcastError, because the broadcast reads the
			// current status field.
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		
		setStatus(PlaylistStatus.SAVING);
		// The store is built around the playlist to be written and replaces any store left over
		// from an earlier load.
		fileStore = new PlaylistStore(playlist);
		if(fileStore != null) {
			try {
				// Save the playlist
				fileStore.save(this, filename);
				
				// Update the status
				setStatus(PlaylistStatus.SAVED);
				
				// Broadcast your intent
				Intent broadcastIntent	= new Intent();
				broadcastIntent
					.setAction("com.zenbetro.mp3.Audio71044.PlaylistManager.broadcast.PLAYLIST_SAVED");
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				broadcastIntent.putExtra("com.zenbetro.mp3.PlaylistManager.extra.FILENAME", filename);
				// This is sent only after save returns without an IOException, so receivers never
				// get it for a partial write.
				sendBroadcast(broadcastIntent);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_SAVING);
				broadcastError(filename, null);
			}
		}
	}
	
	/**
	 * Sets the status.
	 *
	 * @param status the new status
	 */
	private void setStatus(PlaylistStatus status) {
		
		// The field serves this instance; the preference copy lets other components read the
		// status through readStatus.
		this.status = status;
		SharedPreferences prefs		= getSharedPreferences("com.zenbetro.mp3.Audio71044.PlaylistManager", MODE_PRIVATE);
		
		if(prefs != null) {
			SharedPreferences.Editor editor			= prefs.edit();
			if(editor != null) {
				editor.putString("STATUS", status.name());
				// commit writes synchronously, so readStatus sees the new value as soon as this
				// returns, even from another component.
				editor.commit();
			}
		}
	}
	
	/**
	 * Broadcast error.
	 *
	 * @param filename the filename
	 * @param playlistId the playlist id
	 */
	private void broadcastError(String filename, String playlistId) {
		
		// Broadcast your intent
		Intent broadcastIntent	= new Intent();
		broadcastIntent.setAction("com.zenbetro.mp3.Audio71044.PlaylistManager.broadcast.ERROR");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// Always carries the status last passed to setStatus, which is why each caller updates the
		// status first.
		broadcastIntent.putExtra("com.zenbetro.mp3.PlaylistManager.extra.STATUS", status.name());
		if(filename != null) {
			broadcastIntent.putExtra("com.zenbetro.mp3.PlaylistManager.extra.FILENAME", filename);
		}
		if(playlistId != null) {
			broadcastIntent.putExtra("com.zenbetro.mp3.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		sendBroadcast(broadcastIntent);
	}
	
	/**
	 * Checks if is expanding.
	 *
	 * @param ctx the ctx
	 * @return true, if is expanding
	 */
	static boolean isExpanding(ContextWrapper ctx) {
		PlaylistStatus status
			= readStatus(ctx);
		
		return (status == PlaylistStatus.EXPANDING);
	}
	
	/**
	 * Checks if is loading or expanding.
	 *
	 * @param ctx the ctx
	 * @return true, if is loading or expanding
	 */
	static boolean isLoadingOrExpanding(ContextWrapper ctx) {
		PlaylistStatus status
			= readStatus(ctx);
		
		return (status == PlaylistStatus.LOADING ||
				status == PlaylistStatus.EXPANDING);
	}

	/**
	 * Checks if is saving or expanding.
	 *
	 * @param ctx the ctx
	 * @return true, if is saving or expanding
	 */
	static boolean isSavingOrExpanding(ContextWrapper ctx) {
		PlaylistStatus status
			= readStatus(ctx);
		
		return (status == PlaylistStatus.SAVING ||
				status == PlaylistStatus.EXPANDING);
	}
	
@Override
	public void onCreate() {
		super.onCreate();
	}
	
	@Override
	public void onDestroy() {
		
		// Cancel any pending load or save tasks
		if(status != PlaylistStatus.SAVING &&
			fileStore != null &&
			(fileStore.isRunning() ||
			fileStore.isPending())) {
			// Saves are left running while the service is destroyed; only a load that is still
			// running or pending is cancelled.
			fileStore.state = TaskState.CANCELLED;
		}
		
		if(expander != null &&
			(expander.isRunning() ||
			 expander.isPending())	) {
			expander.cancel();
		}
		
		super.onDestroy();
	}

	/**
	 * (non-Javadoc).
	 *
	 * @param intent the intent
	 * @see android.app.IntentService#onHandleIntent(android.content.Intent)
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		
		if (intent != null) {
			final String action = intent.getAction();
			if ("com.zenbetro.mp3.Audio71044.PlaylistManager.action.LOAD".equals(action)) {
				
				// Set the current status.
				setStatus(PlaylistStatus.LOADING);
				
				// Get the extras.
				String filename	= intent.getStringExtra("com.zenbetro.mp3.PlaylistManager.extra.FILENAME");
				// The default maximum age is one day: 24 × 60 × 60 × 1000 = 86400000 ms. A value
				// of 0 or less turns off the age check.
				long maxAge		= intent.getLongExtra("com.zenbetro.mp3.PlaylistManager.extra.MAX_AGE_MILLISECS", 
										86400000L);
				
				// If an invalid filename given, abort.
				if(filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
				else {
					
					// Load the playlist
					Playlist playlist	= loadPlaylist(filename, maxAge);
					// Cancellation takes priority over the result, so a playlist that was loaded
					// after a cancel is neither published nor announced.
					if(this.cancelled ||
						(fileStore != null && fileStore.isCancelled()) ||
						(expander != null && expander.isCancelled())) {
						
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
					else if(playlist != null) {
					
						// Broadcast your intent
						if(playlist != null) {
							Intent broadcastIntent	= new Intent();
							broadcastIntent
								.setAction("com.zenbetro.mp3.Audio71044.PlaylistManager.broadcast.PLAYLIST_LOADED");
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							
							// Set the current playlist
							Audio71044_PlaylistManager.setCurrentPlaylist(playlist);
							
							// The playlist is stored before the broadcast is sent, so receivers
							// calling getCurrentPlaylist get the new one.
							broadcastIntent.putExtra("com.zenbetro.mp3.PlaylistManager.extra.FILENAME", filename);
							sendBroadcast(broadcastIntent);
						}
					}
					else {
						Intent broadcastIntent	= new Intent();
						broadcastIntent
							.setAction("com.zenbetro.mp3.Audio71044.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// The status here is STALE, NOT_FOUND or ERROR_LOADING, whichever
						// loadPlaylist set last, so receivers can tell why nothing loaded.
						broadcastIntent.putExtra("com.zenbetro.mp3.PlaylistManager.extra.STATUS", status.name());
						broadcastIntent.putExtra("com.zenbetro.mp3.PlaylistManager.extra.FILENAME", filename);
						sendBroadcast(broadcastIntent);
					}
				}
			} else if ("com.zenbetro.mp3.Audio71044.PlaylistManager.action.EXPAND".equals(action)) {
			
				// Set the current status.
				setStatus(PlaylistStatus.EXPANDING);
				
				String playlistId	= null;
				Playlist origPlaylist	= Audio71044_PlaylistManager.getCurrentPlaylist();
				if(origPlaylist != null) {
					playlistId	= origPlaylist.getId();
				}
				else {
					// Nothing to expand
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				
				// Get params
				int filesResId		= intent.getIntExtra("com.zenbetro.mp3.PlaylistManager.extra.FILES_RES_ID", 0);
				int titlesResId		= intent.getIntExtra("com.zenbetro.mp3.PlaylistManager.extra.TITLES_RES_ID", 0);
				int descsResId		= intent
										.getIntExtra("com.zenbetro.mp3.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
				int trackTypesResId	= intent.getIntExtra("com.zenbetro.mp3.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
				String filename		= intent.getStringExtra("com.zenbetro.mp3.PlaylistManager.extra.FILENAME");
				// A null filename passes this test, so if saving was requested, savePlaylist
				// rejects it and reports ERROR_SAVING.
				boolean saveToFile	= !"".equals(filename)
										&& intent.getBooleanExtra("com.zenbetro.mp3.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
				
				// Expand the playlist
				Playlist newPlaylist	= null;
				if(this.cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, origPlaylist.getId());
				}
				else if(origPlaylist != null) {
					// A resource id left at the default of 0 makes getStringArray throw
					// Resources.NotFoundException.
					Resources r	= getResources();
					if(r != null) {
						expander	= new PlaylistExpander(
							origPlaylist.getId(), origPlaylist.getName());
						if(expander != null) {
							String[] files			= 
								r.getStringArray(filesResId);
							String[] titles			= 
								r.getStringArray(titlesResId);
							String[] descriptions	=
								r.getStringArray(descsResId);
							String[] trackTypes		=
								r.getStringArray(trackTypesResId);
							// The new playlist keeps the original id, name, description, creation
							// time, tracks and current track, and appends the tracks from the
							// resources.
							newPlaylist		= 
								expander
									.setDescription(origPlaylist.getDescription())
									.setCreated(origPlaylist.getCreated())
									.setTracks(origPlaylist.getTracks())
									.setCurrentTrack(origPlaylist.getCurrentTrack())
									.addTracks(files, titles, 
										descriptions, trackTypes)
									.build();
						}
					}
				}
				
				// The expander can be cancelled from onStartCommand while it builds, so this check
				// comes before the result is used.
				if(expander != null && expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
				}
				else if(newPlaylist != null) {
					
					// If playlist loaded, set current and broadcast event.
					setStatus(PlaylistStatus.EXPANDED);
					
					// Broadcast your intent
					if(newPlaylist != null) {
						Intent broadcastIntent	= new Intent();
						broadcastIntent.setAction("com.zenbetro.mp3.Audio71044.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						
						// Set the current playlist
						Audio71044_PlaylistManager.setCurrentPlaylist(newPlaylist);
						
						broadcastIntent.putExtra("com.zenbetro.mp3.PlaylistManager.extra.PLAYLIST_ID", newPlaylist.getId());
						sendBroadcast(broadcastIntent);
					}
					
					// Save the file?
					if(saveToFile) {
						// The save runs only after the expanded playlist is published, so an error
						// while saving does not undo the expansion.
						savePlaylist(newPlaylist, filename);
					}
				}
				else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				}
			} else if ("com.zenbetro.mp3.Audio71044.PlaylistManager.action.SAVE".equals(action)) {

				// Set the current status.
				setStatus(PlaylistStatus.SAVING);

				Playlist playlist	= Audio71044_PlaylistManager.getCurrentPlaylist();
				String filename		= intent.getStringExtra("com.zenbetro.mp3.PlaylistManager.extra.FILENAME");
				
				savePlaylist(playlist, filename);
			} else if ("com.zenbetro.mp3.Audio71044.PlaylistManager.action.CANCEL".equals(action)) {
				// Cancelled in the onStartCommand method!
			}
		}
	}
	
	/* (non-Javadoc)
 * @see android.app.Service#onStartCommand(android.content.Intent, int, int)
 */
@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		
		// If service has been cancelled, set appropriate flag..
		if(intent != null &&
				"com.zenbetro.mp3.Audio71044.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
			// This flag will be checked
			this.cancelled = true;
			
			// Set the file store cancellation state
			if(fileStore != null) {
				// onStartCommand runs on the main thread while onHandleIntent works on the worker
				// thread, so these flags stop work that is already running.
				fileStore.state = TaskState.CANCELLED;
			}
			
			// If cancelled during expanding.
			if(expander != null) {
				expander.cancel();
			}
			
			// Stop the service.
			stopSelf();
		}
		
		// The CANCEL intent is still queued; when its turn comes, onHandleIntent does nothing with
		// it.
		return super.onStartCommand(intent, flags, startId);
	}

}
