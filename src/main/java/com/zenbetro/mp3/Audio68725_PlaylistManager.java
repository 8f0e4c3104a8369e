/*
 * Loads a playlist from a file, adds tracks to it from string-array resources, and writes it back,
 * handling one intent action at a time on the IntentService worker thread. Every status change
 * goes through setStatus, which keeps it in a field and in SharedPreferences, so the static
 * helpers can read it from any context. The current playlist lives in a static field shared by
 * LOAD, EXPAND and SAVE, so LOAD or setCurrentPlaylist must fill it before EXPAND or SAVE can
 * succeed. Results go out as broadcasts, and CANCEL takes effect in onStartCommand on the main
 * thread by setting flags the worker checks.
 */
package com.zenbetro.mp3;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio68725_PlaylistManager extends IntentService 
{
	// Set to contain the current Playlist
	private static Playlist currentPlaylist = null;
	
	// current status of the Audio68725_PlaylistManager IntentService, also persisted in SharedPreferences
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	// Store and Expander objects to operate on
	private volatile PlaylistStore store;
	/**
	 * These fields are volatile because onStartCommand and onDestroy read them on the main thread
	 * while onHandleIntent assigns them on the worker thread.
	 */
	private volatile PlaylistExpander expander;
	
	// set to true if the Audio68725_PlaylistManager IntentService is to be cancelled
	private volatile boolean cancelled;
	
	public Audio68725_PlaylistManager() 
	{
		// The name passed to the superclass names the worker thread that runs onHandleIntent.
		super("Audio68725_PlaylistManager");
	}
	
	/**
	 * Broadcasts carry only a filename or id, so receivers of PLAYLIST_LOADED or PLAYLIST_EXPANDED
	 * read the playlist itself through this getter.
	 */
	static Playlist getCurrentPlaylist()
	{
		return Audio68725_PlaylistManager.currentPlaylist;
	}

	/**
	 * Returns the playlist only when the file was read and is fresh, and returns null otherwise,
	 * with the status recording NOT_FOUND, STALE or ERROR_LOADING; a cancelled or failed read sets
	 * no status here. A maxAgeMillis of zero or less turns the age check off.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis)
	{
		Playlist playlist = null;
		
		store = new PlaylistStore();
		
		if (store != null)
		{
			try
			{
				// The time is taken before reading, so the time spent reading doesn't count toward
				// the age.
				long now = System.currentTimeMillis();

				// if the file is missing, a FileNotFoundException will be thrown
				store.readFromFile(this,filename);

				if (!store.isCancelled() && !store.isFailed()) 
				{
					// Check last update time
					long age = now - store.lastUpdateTime;
					// For example, with the default 86400000 and a file written 25 hours ago, age
					// is 90000000, which is over the limit, so the result is STALE; a negative
					// age, from a timestamp in the future, is also treated as stale.
					if(maxAgeMillis>0 && (age<0 || age>maxAgeMillis))
					{
						// Data loaded from file is too old
						setStatus(PlaylistStatus.STALE);
					}
					else
					{
						playlist = store.getPlaylist(this);
						// Playlist exists and is fresh
						setStatus(PlaylistStatus.FRESH);					
					}
					
				}	
			}
			catch (FileNotFoundException e)
			{
				// playlist file could not be found
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e)
			{
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		
		return playlist;
	}
	
	static PlaylistStatus getStatus(ContextWrapper context)
	{
		// UNKNOWN is returned when setStatus has never written the key in this preferences file.
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		
		SharedPreferences prefs = context.getSharedPreferences("com.zenbetro.mp3.Audio68725.PlaylistManager", MODE_PRIVATE);
		if(prefs!=null && prefs.contains("STATUS"))
		{
			status = PlaylistStatus.valueOf(prefs.getString("STATUS",PlaylistStatus.UNKNOWN.name()));
		}
		
		return status;
	}
	
	/**
	 * Lets a caller supply the playlist that EXPAND and SAVE work on without a LOAD.
	 */
	static void setCurrentPlaylist(Playlist playlist)
	{
		Audio68725_PlaylistManager.currentPlaylist = playlist;
	}
	
	private void savePlaylist(Playlist playlist,String filename)
	{
		// A null playlist or a null or empty name is reported as ERROR_SAVING, and the error
		// broadcast omits the filename extra when it is null.
		if(playlist==null || filename==null || "".equals(filename))
		{
			// invalid arguments specified => error saving playlist, rather than cancelling it
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			
		}
		else
		{				
			// while save in progress, cancelling is not an option
			setStatus(PlaylistStatus.SAVING);
	
			// create a new PlaylistStore from the expanded Playlist
			store = new PlaylistStore(playlist);
			if(store==null)
			{
				return;
			}
			else
			{
	
				try
				{
					// write the store out to a file with the specified name
					store.writeToFile(this, filename);
		
					// The status is set before the broadcast, so receivers that call getStatus
					// already see SAVED.
					setStatus(PlaylistStatus.SAVED);
	
					// notify anyone that is listening that the playlist has been saved
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction("com.zenbetro.mp3.Audio68725.PlaylistManager.broadcast.PLAYLIST_SAVED");
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					broadcastIntent.putExtra("com.zenbetro.mp3.PlaylistManager.extra.FILENAME", filename);
					this.sendBroadcast(broadcastIntent);
			
				}
				catch (IOException e)
				{
					e.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(filename, null);
				}
			}
		}
		
	}

	/**
	 * commit writes synchronously, so the new status is stored before any following broadcast is
	 * sent and before the static helpers read it.
	 */
	private void setStatus(PlaylistStatus status)
	{
		this.status = status;
		SharedPreferences prefs = this.getSharedPreferences("com.zenbetro.mp3.Audio68725.PlaylistManager", MODE_PRIVATE);
		SharedPreferences.Editor prefsEditor;
		
		if(prefs!=null)
		{
			prefsEditor = prefs.edit();
			if(prefsEditor!=null)
			{
				prefsEditor.putString("STATUS", status.name());
				prefsEditor.commit();
			}
		}
	}

	private void broadcastError(String filename, String playlistId)
	{
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction("com.zenbetro.mp3.Audio68725.PlaylistManager.broadcast.ERROR");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// The STATUS extra reads the field, so callers call setStatus before calling this.
		broadcastIntent.putExtra("com.zenbetro.mp3.PlaylistManager.extra.STATUS",status.name());
		if(filename!=null)
		{
			broadcastIntent.putExtra("com.zenbetro.mp3.PlaylistManager.extra.FILENAME",filename);
		}
		if(playlistId!=null)
		{
			broadcastIntent.putExtra("com.zenbetro.mp3.PlaylistManager.extra.PLAYLIST_ID",playlistId);
		}
		this.sendBroadcast(broadcastIntent);
	}
	
	/**
	 * These checks read the stored status, so they report the last value written, which stays
	 * stored after the service stops.
	 */
	static boolean isExpanding(ContextWrapper context)
	{
		return (getStatus(context)==PlaylistStatus.EXPANDING);
	}

	static boolean isLoadingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus status = getStatus(context);
		return (status==PlaylistStatus.LOADING || status==PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus status = getStatus(context);
		return (status==PlaylistStatus.SAVING || status==PlaylistStatus.EXPANDING);
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		
	}

	/**
	 * A store that is saving is not cancelled, so a write in progress is left to finish, while a
	 * pending or running read or expansion is stopped.
	 */
	@Override
	public void onDestroy()
	{
		// if the file is still being loaded, set the store's cancel flag
		if(status!=PlaylistStatus.SAVING)
		{
			if(store!=null && (store.isPending() || store.isRunning()))
			{
				store.state = TaskState.CANCELLED;
			}
		}
		// if the playlist is still being expanded, cancel the expander
		if(expander!=null && (expander.isPending() || expander.isRunning()))
		{
			expander.cancel();
		}
		super.onDestroy();
	}	

	@Override
	protected void onHandleIntent(Intent intent)
	{
		if(intent!=null)
		{
			final String action = intent.getAction();
			if("com.zenbetro.mp3.Audio68725.PlaylistManager.action.LOAD".equals(action))
			{
				setStatus(PlaylistStatus.LOADING);
				
				Playlist playlist = null;
	
				String filename = intent.getStringExtra("com.zenbetro.mp3.PlaylistManager.extra.FILENAME");
				// The default is 86400000 ms, one day; passing zero or less turns off the
				// staleness check.
				long maxAgeMillisecs = intent.getLongExtra("com.zenbetro.mp3.PlaylistManager.extra.MAX_AGE_MILLISECS",86400000L);
				
				if(filename==null || "".equals(filename))
				{
					// invalid arguments specified => error loading file
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
				else
				{
					playlist = loadPlaylist(filename,maxAgeMillisecs);
					
					// Cancellation is checked after loading returns. The cancelled flag stays true
					// for the rest of this service instance, and an expander left from an earlier
					// EXPAND counts too.
					if(cancelled || 
						(store!=null && store.isCancelled()) ||
						(expander!=null && expander.isCancelled())
					)
					{
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
					else
					{
						if(playlist!=null)
						{
							// We found an up-to-date locally stored Playlist
							if (playlist != null) 
							{
								// notify anyone that is listening that the playlist has been loaded
								Intent broadcastIntent = new Intent();
								broadcastIntent.setAction("com.zenbetro.mp3.Audio68725.PlaylistManager.broadcast.PLAYLIST_LOADED");
								broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
								// Set before the broadcast, so receivers can fetch it through
								// getCurrentPlaylist.
								Audio68725_PlaylistManager.currentPlaylist = playlist;
								broadcastIntent.putExtra("com.zenbetro.mp3.PlaylistManager.extra.FILENAME", filename);
								this.sendBroadcast(broadcastIntent);
							}
						}
						else
						{
							// notify anyone that is listening that the playlist was not loaded
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction("com.zenbetro.mp3.Audio68725.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The status tells receivers why nothing was loaded, for example
							// NOT_FOUND or STALE.
							broadcastIntent.putExtra("com.zenbetro.mp3.PlaylistManager.extra.STATUS", status.name());
							broadcastIntent.putExtra("com.zenbetro.mp3.PlaylistManager.extra.FILENAME", filename);
							this.sendBroadcast(broadcastIntent);
						}
					}
				}
			}
			else if("com.zenbetro.mp3.Audio68725.PlaylistManager.action.EXPAND".equals(action))
			{
				setStatus(PlaylistStatus.EXPANDING);
				
				// Expands the playlist held in the static field, so a LOAD or setCurrentPlaylist
				// must come first.
				Playlist playlist = Audio68725_PlaylistManager.currentPlaylist;
				String playlistId = null;
				int filesResId, titlesResId, descriptionsResId, trackTypesResId;
				String filename;
				Resources resources;
				boolean saveAfterExpanding = false;
				if(playlist==null)
				{
					// no current playlist to expand
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				else
				{
					playlistId = playlist.getId();
					// Each of the four ids must name a string array, because getStringArray throws
					// Resources.NotFoundException for an id that names none, such as the default
					// 0.
					filesResId = intent.getIntExtra("com.zenbetro.mp3.PlaylistManager.extra.FILES_RES_ID", 0);
					titlesResId = intent.getIntExtra("com.zenbetro.mp3.PlaylistManager.extra.TITLES_RES_ID", 0);
					descriptionsResId = intent.getIntExtra("com.zenbetro.mp3.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					trackTypesResId = intent.getIntExtra("com.zenbetro.mp3.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					filename = intent.getStringExtra("com.zenbetro.mp3.PlaylistManager.extra.FILENAME");
					// An empty filename turns saving off; a null filename still reads the flag,
					// and savePlaylist then reports ERROR_SAVING.
					if("".equals(filename))
					{
						saveAfterExpanding = false;
					}
					else
					{
						saveAfterExpanding = intent.getBooleanExtra("com.zenbetro.mp3.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
					}
					
					// The flag is set by onStartCommand when a CANCEL intent arrives, which can be
					// before this intent is handled.
					if(cancelled)
					{
						// expansion was cancelled
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.getId());
						playlist = null;
					}
					else
					{	
						if(playlist!=null)
						{
							resources = this.getResources();
							if(resources!=null)
							{
								// The expander takes the id and title; the chain copies
								// description, author, category and image URL, appends the
								// resource tracks, and build returns a new playlist.
								expander = new PlaylistExpander(playlist.getId(),playlist.getTitle());
								if(expander==null)
								{
									playlist = null;
								}
								else
								{
									String[] filesArray, titlesArray, descriptionsArray, trackTypesArray;

									filesArray = resources.getStringArray(filesResId);
									titlesArray = resources.getStringArray(titlesResId);
									descriptionsArray = resources.getStringArray(descriptionsResId);
									trackTypesArray = resources.getStringArray(trackTypesResId);
									
									playlist = expander.setDescription(playlist.getDescription())
										.setAuthor(playlist.getAuthor())
										.setCategory(playlist.getCategory())
										.setImageUrl(playlist.getImageUrl())
										.addTracks(filesArray, titlesArray, descriptionsArray, trackTypesArray)
										.build();
								}
							}
							else
							{
								playlist=null;
							}
						}
					}
				}
				
				// A cancelled expander wins over a built playlist, so a cancelled result is never
				// stored or broadcast as expanded.
				if(expander!=null && expander.isCancelled())
				{
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
				}
				else if(playlist!=null)
				{
					setStatus(PlaylistStatus.EXPANDED);
					if (playlist != null)
					{
						// notify anyone that is listening that the playlist has been expanded
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction("com.zenbetro.mp3.Audio68725.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// The static playlist is replaced before the broadcast, so receivers read
						// the expanded version.
						Audio68725_PlaylistManager.currentPlaylist = playlist;
						broadcastIntent.putExtra("com.zenbetro.mp3.PlaylistManager.extra.PLAYLIST_ID", playlist.getId());
						this.sendBroadcast(broadcastIntent);
					}
					// Saving runs after the EXPANDED broadcast, so the status moves from EXPANDED
					// to SAVING and then to SAVED or ERROR_SAVING.
					if(saveAfterExpanding)
					{
						savePlaylist(playlist,filename);
					}
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				}
			}
			else if("com.zenbetro.mp3.Audio68725.PlaylistManager.action.SAVE".equals(action))
			{
				setStatus(PlaylistStatus.SAVING);
				Playlist playlist = Audio68725_PlaylistManager.currentPlaylist;
				String filename = intent.getStringExtra("com.zenbetro.mp3.PlaylistManager.extra.FILENAME");

				// The playlist saved is whatever the static field holds now, which may come from a
				// LOAD, an EXPAND or setCurrentPlaylist.
				savePlaylist(playlist,filename);
			}
			else if("com.zenbetro.mp3.Audio68725.PlaylistManager.action.CANCEL".equals(action))
			{
				// cancelling is handled in onStartCommand
			}
		}
	}
	

	/**
	 * Runs on the main thread as each intent is delivered, before queued work reaches it, so
	 * CANCEL can stop a load or expansion in progress.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// if cancelling, set the store's cancel flag
		if(intent!=null && "com.zenbetro.mp3.Audio68725.PlaylistManager.action.CANCEL".equals(intent.getAction()))
		{
			cancelled = true;
			if(store!=null)
			{
				store.state = TaskState.CANCELLED;
			}
			// cancel the expander as well
			if(expander!=null)
			{
				expander.cancel();
			}

			// stopSelf leads to onDestroy, which cancels any store or expander still pending or
			// running.
			stopSelf();
		}

		// The superclass still queues the CANCEL intent, and onHandleIntent does nothing with it.
		return super.onStartCommand(intent, flags, startId);
	}
	
}
