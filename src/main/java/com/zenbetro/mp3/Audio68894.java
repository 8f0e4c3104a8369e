/*
 * Plays a fixed playlist of audio tracks in a list screen with play, pause, skip, shuffle and
 * repeat controls, a seek bar and per-track context actions. Playback runs in AudioService: the
 * activity binds to it in onStart and sends commands as startService intents carrying the
 * service's own action names. It learns of state changes through three broadcast receivers that
 * are registered in onStart and removed in onStop. The playlist is either built directly from
 * resource arrays or loaded and expanded by Audio68894_PlaylistManager, which hands the result
 * back through a static holder and a broadcast. Shuffle and repeat modes live in SharedPreferences
 * under ACTIVITY_KEY and are applied to both the activity's playlist and the service's playlist.
 */
package com.zenbetro.mp3;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Parcelable;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockListActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.actionbarsherlock.view.SubMenu;

import java.io.File;
import java.io.IOException;

public class Audio68894 extends SherlockListActivity implements View.OnClickListener
{
	private Audio68894$AudioServiceReceiver		audioServiceReceiver;
	private Audio68894$SetRingtoneReceiver		setRingtoneReceiver;
	private Audio68894$PlaylistManagerReceiver	playlistManagerReceiver;
	/**
	 * Drives the blinking elapsed-time view while paused: blinkCurrentTime starts it and
	 * showCurrentTime stops it.
	 */
	ProgressTicker						progressTicker;
	TextView							currentTimeView;
	SeekBar								seekBar;
	private TextView					totalTimeView;
	private TextView					trackTitleView;
	private ImageButton					playButton;
	private ImageButton					pauseButton;
	/**
	 * True while the track info dialog is on screen; onPrepareDialog fills that dialog only when
	 * this is set, and the flag is saved across recreation.
	 */
	boolean								showingTrackInfo;
	private View						trackInfoView;
	int									trackInfoScrollY;
	/**
	 * Item whose info is being fetched; when it is non-null in saved state, onCreate treats a
	 * track info request as pending.
	 */
	AudioItem							trackInfoItem;
	String								trackInfoTitle;
	String								trackInfoAlbum;
	String								trackInfoArtist;
	String								trackInfoYear;
	String								trackInfoShoutcast;
	String								trackInfoDescription;
	TrackInfoTask						trackInfoTask;
	/**
	 * The activity's own copy of the playlist; it is compared with the service's copy through
	 * isSamePlaylist to decide whether this screen controls playback.
	 */
	Playlist							playlist;
	/**
	 * Bound audio service, or null before binding and after onDestroy; nearly every playback path
	 * checks it first.
	 */
	AudioService						audioService;
	private TrackInfoTask				expandTask;
	private boolean						playlistExpandable;
	/**
	 * When true, refreshListView starts track 0 once and then clears the flag; onCreate sets it
	 * false.
	 */
	boolean								listNeedsSelection;
	/**
	 * File name the playlist manager uses to load and save this playlist.
	 */
	private final static String			PLAYLIST_FILENAME			= "Audio68894_playlist.json";
	private boolean						configChanging;
	private Parcelable					listState;
	private MenuItem					refreshMenuItem;
	/**
	 * Remembers a spinner request made before the refresh menu item existed; onCreateOptionsMenu
	 * honours it, and it is saved across recreation.
	 */
	private boolean						startProgressWhenReady;
	/**
	 * Whether the options menu keeps the refresh item; onCreate sets it only for playlists that
	 * can be expanded.
	 */
	private boolean						needRefreshAction;
	private ImageView					backgroundImage;
	/**
	 * Added to list view positions to turn them into playlist indexes.
	 */
	private int							listOffset;
	/**
	 * Last text passed to setTrackTitle; the receivers compare it with the no_track string, and it
	 * is saved across recreation.
	 */
	String								statusText;
	/**
	 * -1 until onCreate resolves the theme through ActionBarHelper.
	 */
	int									themeId						= -1;
	boolean								serviceBound;
	/**
	 * Set when a bind has been issued, so onStart and playTrack do not bind twice; onStop clears
	 * it along with serviceBound.
	 */
	private boolean						bindRequested;
	boolean								cacheServiceBound;

	/**
	 * Refreshed from PodcastPreferences in every onStart.
	 */
	private StreamType					playbackType				= StreamType.STREAM;

	private final static String			ACTIVITY_KEY				= "com.zenbetro.mp3.AudioActivity";

	private static boolean				enabled						= true;

	/**
	 * The playlist id
	 */
	final static String					PLAYLIST					= "Audio68894/playlist_488280_503402_68894";

	private ServiceConnection			serviceConnection;
	private ServiceConnection			cacheServiceConnection;
	private static HomeUpState			themeHelper					= new HomeUpState();

	/**
	 * Created with the activity on the main thread, so runnables posted from onPrepareDialog run
	 * on the UI thread.
	 */
	private final Handler				handler						= new Handler();
	/**
	 * -1 until onCreate records the display's rotation.
	 */
	private int							displayRotation				= -1;
	/**
	 * These flags gate which context menu entries are offered and which selections are acted on.
	 */
	private boolean						canSetRingtone				= true;
	private boolean						canSetNotificationSound		= true;
	private boolean						canSetAlarmSound			= true;
	private boolean						canShare					= true;
	private boolean						shareEnabled				= true;
	boolean								blinkVisible				= false;
	TrackInfoLoader						pendingTrackInfoLoader;
	/**
	 * Posted on the seek bar one second ahead by updateSeekBar while a track plays.
	 */
	Runnable							progressUpdater;
	/**
	 * Bound cache service, or null; cache actions call it directly when it is set and fall back to
	 * startService intents otherwise.
	 */
	AudioCacheService					audioCacheService;
	/**
	 * One toast reused by showToast, so repeated mode changes update the same toast rather than
	 * creating a new one each time.
	 */
	private Toast						toast						= null;

	/**
	 * The service connections and progress runnables are created with the activity, so they exist
	 * before onStart first binds and before the seek bar schedules updates.
	 */
	public Audio68894()
	{
		super();
		this.serviceConnection = new AudioServiceConnectionAlt( this );
		this.cacheServiceConnection = new CacheServiceConnectionAlt( this );
		this.progressTicker = new ProgressTicker( new BlinkVisibilityRunnableAlt( this ) );
		this.progressUpdater = new AudioProgressTicker( this );
	}

	/**
	 * Builds the share text for one track. A titled track becomes the title followed by whichever
	 * of artist, album and year are present, in brackets, then the uri when the item has a link;
	 * for example, title "Song", artist "A", no album and year "1999" give "Song (A, 1999)". A
	 * null item gives an empty description, and the result is always wrapped in the listening_to
	 * string.
	 */
	private String describeItem( AudioItem item )
	{
		String description = "";
		if (item != null)
		{
			description = item.getTitle();
			// With no title, metadata and link are skipped and the uri alone describes the item.
			if (description == null || description.length() <= 0)
			{
				description = item.getUri();
				if (description == null || description.length() <= 0)
				{
					description = "";
				}
				else
				{
					description = item.getUri();
				}
			}
			else
			{
				String artist = item.getArtist();
				String album = item.getAlbum();
				String year = item.getYear();
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasYear = year != null && year.length() > 0;
				if (hasArtist || hasAlbum || hasYear)
				{
					description += " (";
					if (hasArtist)
					{
						description += artist;
						if (hasAlbum)
						{
							description += ", " + album;
						}
						if (hasYear)
						{
							description += ", " + year;
						}
					}
					else
					{
						if (hasAlbum)
						{
							description += album;
							if (hasYear)
							{
								description += ", " + year;
							}
						}
						else
						{
							if (hasYear)
							{
								description += year;
							}
						}
					}
					description += ")";
				}
				// The uri is appended after a space only for items that have a link.
				if (item.hasLink())
				{
					if (description.length() > 0)
					{
						description += " ";
					}
					description += item.getUri();
				}
			}
		}
		return getString( R.string.listening_to, description );
	}

	/**
	 * Validates the request, then hands the item, the playlist folder and the ringtone type to
	 * SetRingtoneService, whose outcome is broadcast back to the SetRingtoneReceiver. Each failure
	 * shows a long toast instead: storage not mounted, no playlist, a bad index, a live stream, or
	 * a ringtone requested on a device without telephony.
	 */
	private void setAsRingtone( int position, int type )
	{
		String storageState = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals( storageState ))
		{
			if (this.playlist != null)
			{
				AudioItem item = null;
				// getItem is only called for a valid index, so an out-of-range position falls
				// through to the could-not-get-item toast.
				if (playlist.isValidIndex( position ))
				{
					item = this.playlist.getItem( position );
				}
				if (item != null)
				{
					if (item.getSource().isLiveStream())
					{
						Toast
								.makeText( this, getString( R.string.unable_to_set_live_stream, ringtoneTypeName( type ) ),
										Toast.LENGTH_LONG ).show();
					}
					else
					{
						boolean canSetRingtone = true;
						// Notification and alarm sounds are allowed on any device; only
						// TYPE_RINGTONE needs a phone.
						if (!isPhone() && type == RingtoneManager.TYPE_RINGTONE)
						{
							canSetRingtone = false;
							Toast.makeText( this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG ).show();
						}
						if (canSetRingtone)
						{
							Intent setIntent = new Intent( this, SetRingtoneService.class );
							setIntent.putExtra( "com.zenbetro.mp3.SetRingtoneService.AUDIO_ITEM", item );
							setIntent.putExtra( "com.zenbetro.mp3.SetRingtoneService.AUDIO_FOLDER", this.playlist.getFolder() );
							setIntent.putExtra( "com.zenbetro.mp3.SetRingtoneService.RINGTONE_TYPE", type );
							startService( setIntent );
						}
					}
				}
				else
				{
					Toast.makeText( this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG ).show();
				}
			}
			else
			{
				Toast.makeText( this, R.string.error_no_playlist, Toast.LENGTH_LONG ).show();
			}
		}
		else
		{
			Toast.makeText( this, getString( R.string.unable_to_set_no_external_storage, ringtoneTypeName( type ) ),
					Toast.LENGTH_LONG ).show();
		}
	}

	/**
	 * Asks the playlist manager service to load the saved playlist file, passing how old the saved
	 * copy may be; the answer arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED in the
	 * PlaylistManagerReceiver.
	 */
	private void loadPlaylist( long maxAgeMillisecs )
	{
		Intent loadIntent = new Intent( "com.zenbetro.mp3.Audio68894.PlaylistManager.action.LOAD", null, this,
				Audio68894_PlaylistManager.class );
		loadIntent.putExtra( "com.zenbetro.mp3.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME );
		loadIntent.putExtra( "com.zenbetro.mp3.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillisecs );
		startService( loadIntent );
	}

	/* package */void refreshListView( ListView listView )
	{
		if (listView != null)
		{
			if (getListAdapter() == null)
			{
				setListAdapter( new PlaylistAdapter( this, this.playlist, R.layout.audio_list_row_audio68894 ) );
			}
			else
			{
				PlaylistAdapter adapter = (PlaylistAdapter) getListAdapter();
				if (adapter != null)
				{
					adapter.setPlaylist( this.playlist );
				}
			}
			SharedPreferences settings = getPreferences( Context.MODE_PRIVATE );
			if (settings != null)
			{
				// Defaults of 0 and 0 scroll to the top when nothing was saved; a saved index of 5
				// with top -20 puts row 5 twenty pixels above the list's top edge.
				int index = settings.getInt( "listIndex", 0 );
				int top = settings.getInt( "listTop", 0 );
				getListView().setSelectionFromTop( index, top );
			}
			// Auto-start happens once: track 0 plays when the service is idle, or when it is
			// active on a different playlist.
			if (listNeedsSelection && playlist != null && audioService != null)
			{
				boolean isPlaying = playlist.isSamePlaylist( audioService.getPlaylist() );
				if (audioService.isIdle())
				{
					playTrack( 0 );
				}
				else if (audioService.isActive() && !isPlaying)
				{
					playTrack( 0 );
				}
				listNeedsSelection = false;
			}
		}
	}

	/**
	 * Any mode other than SHUFFLE shows the shuffle-off icon.
	 */
	private void updateShuffleIndicator( PlaylistMode playlistMode )
	{
		ImageView iconView = (ImageView) findViewById( R.id.indicator_shuffle );
		if (iconView != null)
		{
			switch (playlistMode)
			{
				case SEQUENTIAL:
				{
					iconView.setImageDrawable( getResources().getDrawable( R.drawable.ic_indicator_shuffle_off ) );
					break;
				}
				case SHUFFLE:
				{
					iconView.setImageDrawable( getResources().getDrawable( R.drawable.ic_indicator_shuffle_on ) );
					break;
				}
				default:
				{
					iconView.setImageDrawable( getResources().getDrawable( R.drawable.ic_indicator_shuffle_off ) );
					break;
				}
			}
		}
	}

	/**
	 * Applies the mode to both the activity's playlist and the service's playlist, then updates
	 * the icon, stores the mode name as PLAYLIST_MODE, and shows the message if it is non-empty.
	 */
	private void setPlaylistMode( final PlaylistMode playlistMode, String message )
	{
		if (playlist != null)
		{
			playlist.setPlaylistMode( playlistMode );
			if (playlistMode == PlaylistMode.SHUFFLE)
			{
				playlist.shuffle();
			}
		}
		Playlist existingPlaylist = null;
		if (audioService != null)
		{
			existingPlaylist = audioService.getPlaylist();
		}
		if (existingPlaylist != null)
		{
			existingPlaylist.setPlaylistMode( playlistMode );
			if (playlistMode == PlaylistMode.SHUFFLE)
			{
				// After the activity's list was shuffled above, the service's list is shuffled
				// only if hasSameOrder reports a different order, so lists already in the same
				// order are not shuffled a second time.
				boolean playlistsAreEqual = false;
				if (playlist != null)
				{
					playlistsAreEqual = existingPlaylist.hasSameOrder( playlist );
				}
				if (!playlistsAreEqual)
				{
					existingPlaylist.shuffle();
				}
			}
		}
		updateShuffleIndicator( playlistMode );
		SharedPreferences prefs = getSharedPreferences( ACTIVITY_KEY, Context.MODE_PRIVATE );
		if (prefs != null)
		{
			SharedPreferences.Editor edit = prefs.edit();
			if (edit != null)
			{
				edit.putString( "PLAYLIST_MODE", playlistMode.name() );
				// commit writes synchronously, so getPlaylistMode sees the new value as soon as
				// this returns.
				edit.commit();
			}
		}
		if (message != null && message.length() > 0)
		{
			showToast( message );
		}
	}

	/**
	 * Any mode other than the three listed shows the repeat-off icon.
	 */
	private void updateRepeatIndicator( RepeatMode repeatMode )
	{
		ImageView iconView = (ImageView) findViewById( R.id.indicator_repeat );
		if (iconView != null)
		{
			switch (repeatMode)
			{
				case OFF:
				{
					iconView.setImageDrawable( getResources().getDrawable( R.drawable.ic_indicator_repeat_off ) );
					break;
				}
				case ONE_TRACK:
				{
					iconView.setImageDrawable( getResources().getDrawable( R.drawable.ic_indicator_repeat_one ) );
					break;
				}
				case ALL_TRACKS:
				{
					iconView.setImageDrawable( getResources().getDrawable( R.drawable.ic_indicator_repeat_all ) );
					break;
				}
				default:
				{
					iconView.setImageDrawable( getResources().getDrawable( R.drawable.ic_indicator_repeat_off ) );
					break;
				}
			}
		}
	}

	/**
	 * Repeat mode goes to the service directly and to the activity's playlist, then to the icon
	 * and to preferences as REPEAT_MODE; a null or empty message shows no toast.
	 */
	private void setRepeatMode( final RepeatMode repeatMode, String message )
	{
		if (this.audioService != null)
		{
			this.audioService.setRepeatMode( repeatMode );
		}
		if (this.playlist != null)
		{
			this.playlist.setRepeatMode( repeatMode );
		}
		updateRepeatIndicator( repeatMode );
		SharedPreferences prefs = getSharedPreferences( ACTIVITY_KEY, Context.MODE_PRIVATE );
		if (prefs != null)
		{
			SharedPreferences.Editor edit = prefs.edit();
			if (edit != null)
			{
				edit.putString( "REPEAT_MODE", repeatMode.name() );
				edit.commit();
			}
		}
		if (message != null && message.length() > 0)
		{
			showToast( message );
		}
	}

	/**
	 * Null or empty messages are dropped; the toast is created lazily with empty text, and its
	 * text is replaced on each call.
	 */
	private void showToast( String message )
	{
		if (message != null && message.length() > 0)
		{
			if (this.toast == null)
			{
				this.toast = Toast.makeText( this, "", Toast.LENGTH_SHORT );
			}
			if (this.toast != null)
			{
				this.toast.setText( message );
				this.toast.show();
			}
		}
	}

	/* package */void updatePlayPauseButtons( boolean isPlaying )
	{
		boolean displayPauseButton = isPlaying && isPlayingPlaylist();
		if (this.playButton == null)
		{
			this.playButton = (ImageButton) findViewById( R.id.play );
		}
		if (this.playButton != null)
		{
			if (displayPauseButton)
			{
				this.playButton.setVisibility( View.GONE );
			}
			else
			{
				this.playButton.setVisibility( View.VISIBLE );
			}
		}
		if (this.pauseButton == null)
		{
			this.pauseButton = (ImageButton) findViewById( R.id.pause );
		}
		if (this.pauseButton != null)
		{
			if (displayPauseButton)
			{
				this.pauseButton.setVisibility( View.VISIBLE );
			}
			else
			{
				this.pauseButton.setVisibility( View.GONE );
			}
		}
	}

	// True when the cache service holds a downloaded file for this uri.
	/* package */boolean isCachedFile( String uri )
	{
		return this.audioCacheService != null && uri != null && uri.length() > 0
				&& new File( this.audioCacheService.getPath( uri ) ).exists();
	}

	/* package */void syncPlaylistWithService( Playlist newPlaylist )
	{
		if (this.audioService != null && newPlaylist != null)
		{
			Playlist existingPlaylist = this.audioService.getPlaylist();
			if (existingPlaylist != null)
			{
				Playlist.initialize();
				if (!existingPlaylist.isEqualTo( this.playlist ))
				{
					// A service playing some other playlist is left alone; the method returns
					// before installing newPlaylist.
					if (!existingPlaylist.isSamePlaylist( newPlaylist ))
					{
						return;
					}
					int currentTrackIndex = existingPlaylist.getCurrentIndex();
					// -1 means the old playlist has no current index, and a mismatch means the
					// new playlist holds another track there. In both cases the index is taken
					// from the service's actual current item.
					if (currentTrackIndex == -1
							|| !AudioItem.isSame( newPlaylist.getItem( currentTrackIndex ),
									this.audioService.getCurrentItem() ))
					{
						AudioItem serviceCurrentTrack = this.audioService.getCurrentItem();
						if (serviceCurrentTrack != null)
						{
							// Example: the playing track was at index 3 in the old list and now
							// sits at 5 in newPlaylist, so indexOf returns 5; if it returns -1,
							// the uri lookup is tried.
							currentTrackIndex = newPlaylist.indexOf( serviceCurrentTrack );
							if (currentTrackIndex == -1)
							{
								// Fall back to an item with the same uri
								currentTrackIndex = newPlaylist.indexOfUri( serviceCurrentTrack.getUri() );
							}
						}
						else
						{
							currentTrackIndex = -1;
						}
					}
					// An index that is still -1 or out of range leaves newPlaylist's own current
					// index unchanged.
					if (newPlaylist.isValidIndex( currentTrackIndex ))
					{
						newPlaylist.setCurrentIndex( currentTrackIndex );
					}
				}
				// Also reached when the lists are equal, so the player state is copied whenever
				// the service had a playlist.
				newPlaylist.setPlayerState( this.audioService.getState() );
			}
			this.audioService.setPlaylist( newPlaylist );
			// Every setPlaylist call on the service in this class is followed by
			// clearPendingState.
			this.audioService.clearPendingState();
		}
	}

	/* package */void showCurrentTime()
	{
		if (this.progressTicker != null && this.currentTimeView != null)
		{
			this.progressTicker.stop();
			this.currentTimeView.setVisibility( View.VISIBLE );
		}
	}

	/* package */void resetProgress()
	{
		if (this.seekBar == null)
		{
			this.seekBar = (SeekBar) findViewById( R.id.seekbar );
		}
		if (this.seekBar != null)
		{
			this.seekBar.setProgress( 0 );
		}
		setCurrentTime( "0:00" );
	}

	/* package */void blinkCurrentTime()
	{
		if (this.progressTicker != null)
		{
			this.progressTicker.start();
		}
	}

	/* package */void updateModeIndicators()
	{
		updateShuffleIndicator( getPlaylistMode() );
		updateRepeatIndicator( getRepeatMode() );
	}

	/* package */void playTrack( int position )
	{
		if (this.playlist != null)
		{
			this.playlist.setCurrentIndex( position );
		}
		AudioItem item = (AudioItem) getListAdapter().getItem( position );
		// Only an existing item and a bound service start playback; otherwise only the current
		// index has moved.
		if (item != null && this.audioService != null)
		{
			this.audioService.setPlaylist( this.playlist );
			this.audioService.clearPendingState();
			this.audioService.setAutoResume( false );
			Intent audioServiceIntent = new Intent( this.audioService.getPlayAction(), null, this,
					this.audioService.getClass() );
			audioServiceIntent.putExtra( "com.zenbetro.mp3.extra.TRACK_INDEX", position );
			startService( audioServiceIntent );
			// Clearing the cached title view makes the next updateSeekBar reload the title from
			// the service.
			this.trackTitleView = null;
			// When not bound, the same play intent is used to bind; once bound, the seek bar is
			// refreshed right away.
			if (!this.serviceBound)
			{
				this.bindRequested = true;
				bindService( audioServiceIntent, this.serviceConnection, Context.BIND_AUTO_CREATE );
			}
			else
			{
				updateSeekBar();
			}
		}
	}

	private void setTotalTime( String text )
	{
		if (this.totalTimeView == null)
		{
			this.totalTimeView = (TextView) findViewById( R.id.time_total );
		}
		if (this.totalTimeView != null)
		{
			this.totalTimeView.setText( text );
		}
	}

	/**
	 * Only the three RingtoneManager types are accepted; any other value throws
	 * IllegalArgumentException.
	 */
	private String ringtoneTypeName( int type )
	{
		String typeName = null;
		switch (type)
		{
			case RingtoneManager.TYPE_ALARM:
			{
				typeName = getString( R.string.alarm_sound );
				break;
			}
			case RingtoneManager.TYPE_NOTIFICATION:
			{
				typeName = getString( R.string.notification_sound );
				break;
			}
			case RingtoneManager.TYPE_RINGTONE:
			{
				typeName = getString( R.string.ringtone );
				break;
			}
			default:
			{
				throw new IllegalArgumentException( "Invalid type: " + type );
			}
		}
		return typeName;
	}

	/* package */void setCurrentTime( String text )
	{
		if (this.currentTimeView == null)
		{
			this.currentTimeView = (TextView) findViewById( R.id.time_current );
		}
		if (this.currentTimeView != null)
		{
			this.currentTimeView.setText( text );
		}
	}

	/* package */final void setTrackTitle( String text )
	{
		this.statusText = text;
		if (this.trackTitleView == null)
		{
			this.trackTitleView = (TextView) findViewById( R.id.track_title );
		}
		if (this.trackTitleView != null)
		{
			this.trackTitleView.setText( text );
		}
	}

	/**
	 * Rebuilds the playlist from the track resource arrays in the background. A playlist with
	 * folder, modes and owner, but no tracks set here, goes to the manager's static holder. The
	 * intent carries the resource ids of the file, title, description and type arrays plus the
	 * file name, and asks for saving once expansion ends. If the builder returns null, a toast is
	 * shown and the list is redrawn with the existing playlist.
	 */
	final void expandPlaylist()
	{
		Intent playlistManagerIntent = new Intent( "com.zenbetro.mp3.Audio68894.PlaylistManager.action.EXPAND", null,
				getApplicationContext(), Audio68894_PlaylistManager.class );
		PlaylistBuilder expander = new PlaylistBuilder( this );
		Playlist newPlaylist = expander.setFolder( PLAYLIST ).setRefreshMode( PlaylistRefreshMode.AUTOMATIC )
				.setPlaylistMode( getPlaylistMode() ).setRepeatMode( getRepeatMode() )
				.setOwner( getClass().getName() ).build();
		if (newPlaylist != null)
		{
			Audio68894_PlaylistManager.setPlaylist( newPlaylist );
			playlistManagerIntent.putExtra( "com.zenbetro.mp3.PlaylistManager.extra.FILES_RES_ID",
					R.array.Audio68894_track_files );
			playlistManagerIntent.putExtra( "com.zenbetro.mp3.PlaylistManager.extra.TITLES_RES_ID",
					R.array.Audio68894_track_titles );
			playlistManagerIntent.putExtra( "com.zenbetro.mp3.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
					R.array.Audio68894_track_descriptions );
			playlistManagerIntent.putExtra( "com.zenbetro.mp3.PlaylistManager.extra.TRACK_TYPES_RES_ID",
					R.array.Audio68894_track_types );
			playlistManagerIntent.putExtra( "com.zenbetro.mp3.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME );
			playlistManagerIntent.putExtra( "com.zenbetro.mp3.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true );
			startService( playlistManagerIntent );
			showRefreshProgress();
		}
		else
		{
			Toast.makeText( this, R.string.unable_to_expand_playlist, Toast.LENGTH_LONG ).show();
			refreshListView( getListView() );
		}
	}

	/**
	 * The stored preference wins, and its default is OFF, so once preferences are available the
	 * fallback chain to the playlist, then the service, then OFF is not reached. A stored name
	 * that is not a RepeatMode constant makes valueOf throw.
	 */
	final RepeatMode getRepeatMode()
	{
		RepeatMode repeatMode = null;
		SharedPreferences prefs = getSharedPreferences( ACTIVITY_KEY, Context.MODE_PRIVATE );
		if (prefs != null)
		{
			String sRepeatMode = prefs.getString( "REPEAT_MODE", RepeatMode.OFF.name() );
			repeatMode = RepeatMode.valueOf( sRepeatMode );
		}
		if (repeatMode == null)
		{
			if (this.playlist != null)
			{
				repeatMode = this.playlist.getRepeatMode();
			}
			else
			{
				if (this.audioService != null)
				{
					repeatMode = this.audioService.getRepeatMode();
				}
				else
				{
					repeatMode = RepeatMode.OFF;
				}
			}
		}
		return repeatMode;
	}

	/**
	 * Same lookup as getRepeatMode, for the PLAYLIST_MODE key with SEQUENTIAL as the default.
	 */
	final PlaylistMode getPlaylistMode()
	{
		PlaylistMode playlistMode = null;
		SharedPreferences prefs = getSharedPreferences( ACTIVITY_KEY, Context.MODE_PRIVATE );
		if (prefs != null)
		{
			String sPlaylistMode = prefs.getString( "PLAYLIST_MODE", PlaylistMode.SEQUENTIAL.name() );
			playlistMode = PlaylistMode.valueOf( sPlaylistMode );
		}
		if (playlistMode == null)
		{
			if (this.playlist != null)
			{
				playlistMode = this.playlist.getPlaylistMode();
			}
			else
			{
				if (this.audioService != null)
				{
					playlistMode = this.audioService.getPlaylistMode();
				}
				else
				{
					playlistMode = PlaylistMode.SEQUENTIAL;
				}
			}
		}
		return playlistMode;
	}

	/**
	 * Saves the first visible row and its pixel offset for refreshListView, plus the playlist's
	 * player state and current index; an empty list has no child 0, so the offset saved is 0.
	 */
	private void savePlaybackPosition()
	{
		int listIndex = getListView().getFirstVisiblePosition();
		View v = getListView().getChildAt( 0 );
		int top = (v == null) ? 0 : v.getTop();
		SharedPreferences settings = getPreferences( Context.MODE_PRIVATE );
		if (settings != null)
		{
			SharedPreferences.Editor edit = settings.edit();
			if (edit != null)
			{
				edit.putInt( "listIndex", listIndex );
				edit.putInt( "listTop", top );
				if (this.playlist != null)
				{
					edit.putString( "playerState", this.playlist.getPlayerState().name() );
					edit.putInt( "currentTrack", this.playlist.getCurrentIndex() );
				}
				edit.commit();
			}
		}
	}

	/**
	 * True only when the service is bound, the activity has a playlist, and the service plays that
	 * same playlist; the seek bar, buttons and receivers all depend on it.
	 */
	final boolean isPlayingPlaylist()
	{
		return this.audioService != null && this.playlist != null
				&& this.playlist.isSamePlaylist( this.audioService.getPlaylist() );
	}

	/**
	 * A missing TelephonyManager counts as a phone; only PHONE_TYPE_NONE rules the device out.
	 */
	private boolean isPhone()
	{
		TelephonyManager telManager = (TelephonyManager) getSystemService( Context.TELEPHONY_SERVICE );
		return telManager == null || telManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	/**
	 * Builds a plain-text share intent. With a prepared service, it uses the now-playing text
	 * unless that is the no_track string, plus the current item's uri when the item has a link.
	 * Otherwise it describes the playlist's current item, and as a last resort it names the app.
	 */
	private Intent createShareIntent()
	{
		String desc = "";
		if (this.audioService != null && this.audioService.isPrepared())
		{
			String nowPlaying = this.audioService.getNowPlayingText();
			if (nowPlaying != null && nowPlaying.length() > 0)
			{
				if (!nowPlaying.equals( getString( R.string.no_track ) ))
				{
					desc = getString( R.string.listening_to, nowPlaying );
				}
			}
			AudioItem item = this.audioService.getCurrentItem();
			if (item != null)
			{
				if (item.hasLink())
				{
					if (desc.length() > 0)
					{
						desc += " ";
					}
					desc += item.getUri();
				}
			}
		}
		else
		{
			if (this.playlist != null && playlist.getCurrentIndex() != -1)
			{
				desc = describeItem( this.playlist.getCurrentItem() );
			}
		}
		if (desc.length() == 0)
		{
			desc = getString( R.string.listening_to, ActionBarHelper.getAppTitle( this, themeId ) );
		}
		Intent shareIntent = new Intent( Intent.ACTION_SEND );
		shareIntent.setType( "text/plain" );
		shareIntent.putExtra( Intent.EXTRA_TEXT, desc );
		return shareIntent;
	}

	/**
	 * If the refresh menu item does not exist yet, the request is remembered in startProgressWhenReady.
	 * onCreateOptionsMenu then shows the spinner once the item is created.
	 */
	private void showRefreshProgress()
	{
		if (this.refreshMenuItem != null)
		{
			this.refreshMenuItem.setActionView( R.layout.actionbar_indeterminate_progress );
			this.startProgressWhenReady = false;
		}
		else
		{
			this.startProgressWhenReady = true;
		}
	}

	/* package */final void hideRefreshProgress()
	{
		if (this.refreshMenuItem != null)
		{
			this.refreshMenuItem.setActionView( null );
		}
		this.startProgressWhenReady = false;
	}

	/* package */final void updateSeekBar()
	{
		seekBar = (SeekBar) findViewById( R.id.seekbar );
		if (seekBar != null)
		{
			boolean isAvailable = false;
			if (audioService != null)
			{
				if (isPlayingPlaylist())
				{
					isAvailable = true;
				}
			}
			if (isAvailable)
			{
				seekBar.setEnabled( true );
				int position = 0;
				if (audioService.isPrepared())
				{
					seekBar.setMax( audioService.getDuration() );
					// The title is filled from the service only when the cached title view was
					// cleared, as playTrack and onStop do.
					if (trackTitleView == null)
					{
						setTrackTitle( audioService.getNowPlayingText() );
					}
					position = audioService.getCurrentPosition();
					if (position != -1)
					{
						seekBar.setProgress( position );
						setCurrentTime( TimeFormatter.format( position ) );
					}
					else
					{
						seekBar.setProgress( 0 );
						setCurrentTime( "0:00" );
					}
					int duration = audioService.getDuration();
					if (duration != -1)
					{
						setTotalTime( TimeFormatter.format( duration ) );
					}
					else
					{
						setTotalTime( "0:00" );
					}
					if (audioService.isPlaying())
					{
						// While playing, progressUpdater is scheduled on the seek bar's queue one
						// second later.
						seekBar.postDelayed( progressUpdater, 1000 );
					}
				}
				else
				{
					seekBar.setProgress( 0 );
				}
				seekBar.setOnSeekBarChangeListener( new SeekBarListener3( this ) );
				// The buttons follow the service's own playing flag here, not a broadcast.
				updatePlayPauseButtons( audioService.isPlaying() );
			}
			else
			{
				seekBar.setEnabled( false );
			}
		}
	}

	/**
	 * Asks the manager to save the current playlist. The intent carries only the file name, so the
	 * playlist itself goes through the manager's static setter before the request starts.
	 */
	final void savePlaylist()
	{
		Intent playlistManagerIntent = new Intent( "com.zenbetro.mp3.Audio68894.PlaylistManager.action.SAVE", null,
				this, Audio68894_PlaylistManager.class );
		playlistManagerIntent.putExtra( "com.zenbetro.mp3.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME );
		Audio68894_PlaylistManager.setPlaylist( this.playlist );
		startService( playlistManagerIntent );
	}

	@Override
	protected void onActivityResult( int requestCode, int resultCode, Intent text )
	{
		super.onActivityResult( requestCode, resultCode, text );
	}

	@Override
	public void onBackPressed()
	{
		// ActivityTracker hears about the back press before the superclass handles it.
		ActivityTracker.onBackPressed( this );
		super.onBackPressed();
	}

	@Override
	public void onClick( View view )
	{
		if (view != null)
		{
			int viewId = view.getId();
			if (viewId == R.id.play)
			{
				if (this.audioService != null)
				{
					// Play first installs this activity's playlist in the service, so playback
					// uses this list's current index, or index 0 when there is no playlist.
					this.audioService.setPlaylist( playlist );
					this.audioService.clearPendingState();
					Intent serviceIntent = new Intent( this.audioService.getPlayAction(), null, this, this.audioService
							.getClass() );
					serviceIntent
							.putExtra( "com.zenbetro.mp3.extra.TRACK_INDEX",
									this.playlist != null ? playlist.getCurrentIndex() : 0 );
					serviceIntent.putExtra( "com.zenbetro.mp3.extra.PLAYER_TYPE", 0 );
					startService( serviceIntent );
					Analytics.trackEvent( "Audio", "Play", "Audio68894" );
				}
			}
			else if (viewId == R.id.pause)
			{
				if (this.audioService != null)
				{
					startService( new Intent( this.audioService.getPauseAction(), null, this, this.audioService
							.getClass() ) );
				}
			}
			else if (viewId == R.id.stop)
			{
				if (this.audioService != null)
				{
					startService( new Intent( this.audioService.getStopAction(), null, this, this.audioService
							.getClass() ) );
				}
			}
			else if (viewId == R.id.prev)
			{
				// When the service is playing this playlist, it moves tracks itself; otherwise
				// only the activity's cursor moves and the list redraws to show it, without
				// starting playback.
				if (isPlayingPlaylist())
				{
					startService( new Intent( this.audioService.getPreviousAction(), null, this, this.audioService
							.getClass() ) );
				}
				else
				{
					if (this.playlist != null)
					{
						this.playlist.moveToPrevious();
						BaseAdapter adapter = (BaseAdapter) getListAdapter();
						if (adapter != null)
						{
							adapter.notifyDataSetChanged();
						}
					}
					else
					{
						Toast.makeText( this, R.string.error_no_playlist, Toast.LENGTH_LONG ).show();
					}
				}
			}
			else if (viewId == R.id.next)
			{
				if (isPlayingPlaylist())
				{
					startService( new Intent( this.audioService.getNextAction(), null, this, this.audioService
							.getClass() ) );
				}
				else
				{
					if (this.playlist != null)
					{
						this.playlist.moveToNext( AdvanceMode.MANUAL );
						BaseAdapter adapter = (BaseAdapter) getListAdapter();
						if (adapter != null)
						{
							adapter.notifyDataSetChanged();
						}
					}
					else
					{
						Toast.makeText( this, R.string.error_no_playlist, Toast.LENGTH_LONG ).show();
					}
				}
			}
			else if (viewId == R.id.indicator_shuffle_box)
			{
				// Any mode other than SEQUENTIAL counts as on, so the toggle turns it off.
				if (getPlaylistMode() == PlaylistMode.SEQUENTIAL)
				{
					setPlaylistMode( PlaylistMode.SHUFFLE, getString( R.string.audio_shuffle_is_on ) );
				}
				else
				{
					setPlaylistMode( PlaylistMode.SEQUENTIAL, getString( R.string.audio_shuffle_is_off ) );
				}
			}
			else if (viewId == R.id.indicator_repeat_box)
			{
				RepeatMode repeatMode = getRepeatMode();
				// Repeat cycles from OFF to ONE_TRACK to ALL_TRACKS and back to OFF, each step
				// with a toast.
				switch (repeatMode)
				{
					case OFF:
					{
						setRepeatMode( RepeatMode.ONE_TRACK, getString( R.string.repeating_current_song ) );
						break;
					}
					case ONE_TRACK:
					{
						setRepeatMode( RepeatMode.ALL_TRACKS, getString( R.string.repeating_all_songs ) );
						break;
					}
					case ALL_TRACKS:
					{
						setRepeatMode( RepeatMode.OFF, getString( R.string.repeat_is_off ) );
						break;
					}
				}
			}
		}
	}

	@Override
	public boolean onContextItemSelected( android.view.MenuItem item )
	{
		boolean handled = false;
		int position = item.getItemId();
		if (position != -1)
		{
			position = this.listOffset + position;
			switch (item.getGroupId())
			{
				case SET_RINGTONE_ID: // Set as ringtone
				{
					// Each set-sound entry is checked against its capability flag here as well as
					// when the menu is built.
					if (this.canSetRingtone)
					{
						setAsRingtone( position, RingtoneManager.TYPE_RINGTONE );
					}
					break;
				}
				case SET_NOTIFICATION_SOUND_ID: // Set as notification sound
				{
					if (this.canSetNotificationSound)
					{
						setAsRingtone( position, RingtoneManager.TYPE_NOTIFICATION );
					}
					break;
				}
				case SET_ALARM_SOUND_ID: // Set as alarm sound
				{
					if (this.canSetAlarmSound)
					{
						setAsRingtone( position, RingtoneManager.TYPE_ALARM );
					}
					break;
				}
				case SHARE_ID: // Share
				{
					if (this.canShare)
					{
						Intent shareIntent = null;
						if (this.playlist != null)
						{
							// Sharing a single track uses describeItem, the same text the share
							// action builds when the service is not prepared.
							AudioItem selectedItem = this.playlist.getItem( position );
							if (selectedItem != null)
							{
								String desc = describeItem( selectedItem );
								if (desc.length() == 0)
								{
									desc = getString( R.string.listening_to,
											ActionBarHelper.getAppTitle( this, themeId ) );
								}
								shareIntent = new Intent( Intent.ACTION_SEND );
								shareIntent.setType( "text/plain" );
								shareIntent.putExtra( Intent.EXTRA_TEXT, desc );
							}
							else
							{
								Toast.makeText( this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG )
										.show();
							}
						}
						else
						{
							Toast.makeText( this, R.string.error_no_playlist, Toast.LENGTH_LONG ).show();
						}
						if (shareIntent != null)
						{
							startActivity( shareIntent );
						}
					}
					break;
				}
				case TRACK_INFO_ID: // Track info
				{
					if (this.playlist != null)
					{
						AudioItem selectedItem = this.playlist.getItem( position );
						if (selectedItem != null)
						{
							selectedItem.getSource().isLiveStream();
							// Only the item is stored here; showDialog leads to onPrepareDialog,
							// which starts the fetch for it.
							this.trackInfoItem = selectedItem;
							showDialog( DIALOG_GETTING_TRACK_INFO );
						}
					}
					break;
				}
				case 11: // Cache and play
				{
					if (this.playlist != null)
					{
						AudioItem audioItem = this.playlist.getItem( position );
						if (audioItem != null)
						{
							// Caching applies only to downloadable, non-live items. A bound cache
							// service is called directly; otherwise a DOWNLOAD intent starts the
							// service with the uri and the AUTOPLAY flag.
							if (audioItem.isDownloadable())
							{
								if (!audioItem.getSource().isLiveStream())
								{
									if (audioCacheService != null)
									{
										// Cache-and-play and plain caching differ only in the last
										// download argument and in the AUTOPLAY extra.
										audioCacheService.download( audioItem.getUri(), false, true );
									}
									else
									{
										Intent downloadIntent = new Intent(
												"com.zenbetro.mp3.AudioCache.action.DOWNLOAD", null,
												getApplicationContext(), AudioCacheService.class );
										downloadIntent.putExtra( "com.zenbetro.mp3.extra.FROM_URI", audioItem.getUri() );
										downloadIntent.putExtra( "com.zenbetro.mp3.extra.AUTOPLAY", true );
										startService( downloadIntent );
									}
									Analytics.trackEvent( "Audio", "Play", "Audio68894" );
								}
							}
						}
					}
					break;
				}
				case 12: // Cache
				{
					if (this.playlist != null)
					{
						AudioItem audioItem = this.playlist.getItem( position );
						if (audioItem != null)
						{
							if (audioItem.isDownloadable())
							{
								if (!audioItem.getSource().isLiveStream())
								{
									if (audioCacheService != null)
									{
										audioCacheService.download( audioItem.getUri(), false, false );
									}
									else
									{
										Intent downloadIntent = new Intent(
												"com.zenbetro.mp3.AudioCache.action.DOWNLOAD", null,
												getApplicationContext(), AudioCacheService.class );
										downloadIntent.putExtra( "com.zenbetro.mp3.extra.FROM_URI", audioItem.getUri() );
										downloadIntent.putExtra( "com.zenbetro.mp3.extra.AUTOPLAY", false );
										startService( downloadIntent );
									}
								}
							}
						}
					}
					break;
				}
				case 13: // Cancel download
				{
					// Cancelling needs a bound cache service; without one the request is dropped.
					if (this.playlist != null && audioCacheService != null)
					{
						AudioItem audioItem = this.playlist.getItem( position );
						if (audioItem != null)
						{
							audioCacheService.cancelDownload( audioItem.getUri() );
						}
					}
					break;
				}
				case 14: // Play track
				{
					playTrack( position );
					Analytics.trackEvent( "Audio", "Play", "Audio68894" );
					break;
				}
				case 15: // Play track
				{
					playTrack( position );
					Analytics.trackEvent( "Audio", "Play", "Audio68894" );
					break;
				}
				case 16: // Pause
				{
					if (this.audioService != null)
					{
						// Pause acts only when the chosen row is the current track of the playlist
						// the service is playing; other rows are ignored.
						boolean playingThisTrack = false;
						boolean isPlaying = false;
						if (this.playlist != null)
						{
							isPlaying = this.playlist.isSamePlaylist( this.audioService.getPlaylist() );
							if (isPlaying)
							{
								playingThisTrack = this.playlist.isCurrentIndex( position );
							}
						}
						if (playingThisTrack)
						{
							this.audioService.clearPendingState();
							this.audioService.setAutoResume( false );
							startService( new Intent( this.audioService.getPauseAction(), null, this, this.audioService
									.getClass() ) );
						}
					}
					break;
				}
				case 17: // Stop
				{
					if (this.audioService != null)
					{
						boolean playingThisTrack = false;
						boolean isPlaying = false;
						if (this.playlist != null)
						{
							isPlaying = this.playlist.isSamePlaylist( this.audioService.getPlaylist() );
							if (isPlaying)
							{
								playingThisTrack = this.playlist.isCurrentIndex( position );
							}
						}
						if (playingThisTrack)
						{
							this.audioService.clearPendingState();
							this.audioService.setAutoResume( false );
							startService( new Intent( this.audioService.getStopAction(), null, this, this.audioService
									.getClass() ) );
						}
					}
					break;
				}
				case 18: // Rewind
				{
					if (this.audioService != null && this.playlist != null)
					{
						boolean playingThisTrack = false;
						boolean isPlaying = false;
						boolean refreshListView = false;
						if (this.playlist != null)
						{
							isPlaying = this.playlist.isSamePlaylist( this.audioService.getPlaylist() );
							if (isPlaying)
							{
								playingThisTrack = this.playlist.isCurrentIndex( position );
							}
						}
						// The playing track is rewound in the service. For any row, when a cache
						// service is bound, the saved position for its uri is reset to 0 and the
						// list is redrawn.
						if (playingThisTrack)
						{
							this.audioService.clearPendingState();
							this.audioService.setAutoResume( false );
							this.audioService.seekTo( 0 );
							if (audioCacheService != null)
							{
								audioCacheService.savePosition( this.playlist.getUri( position ), 0 );
							}
							refreshListView = true;
						}
						else
						{
							if (audioCacheService != null)
							{
								audioCacheService.savePosition( this.playlist.getUri( position ), 0 );
								refreshListView = true;
							}
						}
						if (refreshListView)
						{
							BaseAdapter adapter = (BaseAdapter) getListAdapter();
							if (adapter != null)
							{
								adapter.notifyDataSetChanged();
							}
						}
					}
					break;
				}
				case 19: // Delete cached download
				{
					if (this.playlist != null)
					{
						AudioItem audioItem = this.playlist.getItem( position );
						if (audioItem != null)
						{
							if (audioCacheService != null)
							{
								audioCacheService.deleteCachedFile( audioItem.getUri() );
							}
							else
							{
								// Without a bound cache service, the deletion goes through a
								// DELETE intent carrying the uri.
								Intent deleteCacheIntent = new Intent( "com.zenbetro.mp3.AudioCache.action.DELETE",
										null, getApplicationContext(), AudioCacheService.class );
								deleteCacheIntent.putExtra( "com.zenbetro.mp3.extra.FROM_URI", audioItem.getUri() );
								startService( deleteCacheIntent );
							}
						}
					}
					break;
				}
				default:
				{
					return super.onContextItemSelected( item );
				}
			}
			handled = true;
		}
		else
		{
			handled = super.onContextItemSelected( item );
		}
		return handled;
	}

	@Override
	public void onCreate( Bundle savedInstanceState )
	{
		super.onCreate( savedInstanceState );
		setContentView( R.layout.audio_list );
		ViewStub mediaControlPanelView = (ViewStub) findViewById( R.id.music_controls );
		if (mediaControlPanelView != null)
		{
			mediaControlPanelView.setLayoutResource( R.layout.music_controls );
			// NO_ID lets the inflated panel keep its own id instead of receiving a replacement.
			mediaControlPanelView.setInflatedId( View.NO_ID );
			View panel = mediaControlPanelView.inflate();
			if (panel == null)
			{
				mediaControlPanelView.setVisibility( View.GONE );
			}
			else
			{
				TextView title = (TextView) panel.findViewById( R.id.track_title );
				if (title != null)
				{
					try
					{
						// A color that fails to parse leaves the title's default color.
						title.setTextColor( ColorParser.parseColor( "#bebebe" ) );
					}
					catch (IllegalArgumentException e)
					{
					}
				}
			}
		}
		if (this.playButton == null)
		{
			this.playButton = (ImageButton) findViewById( R.id.play );
		}
		if (this.playButton != null)
		{
			this.playButton.setOnClickListener( this );
		}
		if (this.pauseButton == null)
		{
			this.pauseButton = (ImageButton) findViewById( R.id.pause );
		}
		if (this.pauseButton != null)
		{
			this.pauseButton.setOnClickListener( this );
		}
		ImageButton prevButton = (ImageButton) findViewById( R.id.prev );
		if (prevButton != null)
		{
			prevButton.setOnClickListener( this );
		}
		ImageButton nextButton = (ImageButton) findViewById( R.id.next );
		if (nextButton != null)
		{
			nextButton.setOnClickListener( this );
		}
		View shuffleButton = findViewById( R.id.indicator_shuffle_box );
		if (shuffleButton != null)
		{
			shuffleButton.setOnClickListener( this );
		}
		View repeatButton = findViewById( R.id.indicator_repeat_box );
		if (repeatButton != null)
		{
			repeatButton.setOnClickListener( this );
		}
		Analytics.init( this );
		// themeId is resolved only once per instance.
		if (themeId == -1)
		{
			themeId = ActionBarHelper.getThemeId( this );
		}
		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null)
		{
			ActionBarHelper.setDisplayOptions( actionBar, false, themeHelper.shouldUseHomeAsUp( Audio68894.this, "classic" ) );
			ActionBarHelper.applyTheme( this, actionBar, themeId );
		}
		ListView listView = getListView();
		boolean needShowTrackInfoDialog = false;
		registerForContextMenu( listView );
		this.backgroundImage = (ImageView) findViewById( R.id.background_image );
		if (this.backgroundImage != null)
		{
			ImageLoader.loadImage( this.backgroundImage, getResources(), R.drawable.audio68894_background_image );
		}

		View frostingView = findViewById( R.id.background_frosting );
		if (frostingView != null)
		{
			// ARGB color with alpha 0x7F, about half transparent, drawn over the background image.
			frostingView.setBackgroundColor( 0x7F333333 );
		}

		// Restores the track info and status fields saved by onSaveInstanceState; a saved track
		// info item means the info dialog was in progress.
		if (savedInstanceState != null)
		{
			this.showingTrackInfo = savedInstanceState.getBoolean( "ShowingTrackInfo" );
			this.trackInfoItem = savedInstanceState.getParcelable( "GettingTrackInfo" );
			if (this.trackInfoItem != null)
			{
				needShowTrackInfoDialog = true;
			}
			this.trackInfoTitle = savedInstanceState.getString( "TrackInfoTitle" );
			this.trackInfoAlbum = savedInstanceState.getString( "TrackInfoAlbum" );
			this.trackInfoArtist = savedInstanceState.getString( "TrackInfoArtist" );
			this.trackInfoYear = savedInstanceState.getString( "TrackInfoYear" );
			this.trackInfoShoutcast = savedInstanceState.getString( "TrackInfoShoutcast" );
			this.trackInfoDescription = savedInstanceState.getString( "TrackInfoDescription" );
			this.trackInfoScrollY = savedInstanceState.getInt( "TrackInfoScrollY", 0 );
			this.statusText = savedInstanceState.getString( "StatusText" );
			if (this.statusText != null)
			{
				setTrackTitle( this.statusText );
			}
			this.startProgressWhenReady = savedInstanceState.getBoolean( "StartProgressWhenActionReady" );
			this.needRefreshAction = savedInstanceState.getBoolean( "NeedRefreshAction" );
			this.playlistExpandable = savedInstanceState.getBoolean( "PlaylistIsExpandable" );
		}
		// Auto-start of track 0 in refreshListView is switched off for this screen.
		this.listNeedsSelection = false;
		if (!Audio68894_PlaylistManager.isLoadingOrExpanding( this ))
		{
			playlistExpandable = Playlist.isExpandable( this, R.array.Audio68894_track_types,
					R.array.Audio68894_track_files );
			if (playlistExpandable)
			{
				{
					needRefreshAction = true;
					// A pending or visible track info dialog requests a max age of 0; otherwise a
					// saved copy up to one day old is accepted.
					long maxAgeInMillisecs = needShowTrackInfoDialog || showingTrackInfo ? 0 : DateUtils.DAY_IN_MILLIS;
					loadPlaylist( maxAgeInMillisecs );
				}
			}
			else
			{
				PlaylistBuilder expander = new PlaylistBuilder( this );
				// Not expandable: the playlist is built synchronously from the four track arrays
				// and shown right away.
				this.playlist = expander.setFolder( PLAYLIST ).setTracks( this,
						R.array.Audio68894_track_files,
						R.array.Audio68894_track_titles,
						R.array.Audio68894_track_descriptions,
						R.array.Audio68894_track_types )
						.setRefreshMode( PlaylistRefreshMode.AUTOMATIC ).setPlaylistMode( getPlaylistMode() )
						.setRepeatMode( getRepeatMode() ).setOwner( getClass().getName() ).build();
				refreshListView( listView );
			}
		}
		else
		{
			// The manager is still loading or expanding. Expandability is recomputed only on a
			// fresh start, since restored state already carries it, and the spinner shows if
			// expansion is running.
			if (savedInstanceState == null)
			{
				playlistExpandable = Playlist.isExpandable( this, R.array.Audio68894_track_types,
						R.array.Audio68894_track_files );
				needRefreshAction = playlistExpandable;
			}
			if (Audio68894_PlaylistManager.isExpanding( this ))
			{
				showRefreshProgress();
			}
		}
		// Volume keys adjust the music stream on this screen.
		setVolumeControlStream( AudioManager.STREAM_MUSIC );
		ActivityTracker.onActivityCreated( this );
		ActivityTracker2.register( this );
		Display display = ((WindowManager) getSystemService( Context.WINDOW_SERVICE )).getDefaultDisplay();
		if (display != null)
		{
			displayRotation = display.getRotation();
		}
	}

	@Override
	public void onCreateContextMenu( ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo )
	{
		super.onCreateContextMenu( menu, view, menuInfo );
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
		int position = info.position + this.listOffset;
		if (this.playlist != null)
		{
			if (this.playlist.isValidIndex( position ))
			{
				AudioItem selectedItem = this.playlist.getItem( position );
				if (selectedItem != null)
				{
					menu.setHeaderTitle( selectedItem.getTitle() );
					// Track info is offered only when the row has an item; the other entries
					// depend on the capability flags.
					menu.add( Audio68894.TRACK_INFO_ID, info.position, 0, R.string.audio_context_menu_track_info );
				}
				else
				{
					menu.setHeaderTitle( R.string.audio_context_menu_title );
				}
				if (this.canSetRingtone)
				{
					// The ringtone entry is left out on devices without telephony.
					if (isPhone())
					{
						menu.add( Audio68894.SET_RINGTONE_ID, info.position, 0, R.string.audio_context_menu_ringtone );
					}
				}
				if (this.canSetNotificationSound)
				{
					menu.add( Audio68894.SET_NOTIFICATION_SOUND_ID, info.position, 0,
							R.string.audio_context_menu_notification_sound );
				}
				if (this.canSetAlarmSound)
				{
					menu.add( Audio68894.SET_ALARM_SOUND_ID, info.position, 0, R.string.audio_context_menu_alarm_sound );
				}
				if (this.canShare)
				{
					menu.add( Audio68894.SHARE_ID, info.position, 0, R.string.audio_context_menu_share );
				}
			}
		}
	}

	/**
	 * Dialog ids passed to showDialog; DIALOG_ABOUT is package-visible.
	 */
	static final int	DIALOG_ABOUT		= 0;
	private final static int	DIALOG_TRACK_INFO				= 2;
	private final static int	DIALOG_GETTING_TRACK_INFO		= 3;

	@Override
	protected Dialog onCreateDialog( int id )
	{
		Dialog dialog = null;
		switch (id)
		{
			case DIALOG_ABOUT:
			{
				dialog = DialogFactory.createDialog( this );
				break;
			}
			case DIALOG_TRACK_INFO:
			{
				LayoutInflater factory = LayoutInflater.from( this );
				// The inflated view is kept so onPrepareDialog can fill it and onSaveInstanceState
				// can read its scroll position.
				this.trackInfoView = factory.inflate( R.layout.audio_track_info, null );
				dialog = new AlertDialog.Builder( this ).setTitle( R.string.track_info_dialog_title )
						.setView( this.trackInfoView )
						.setPositiveButton( android.R.string.ok, new TrackInfoOkListener( this ) )
						.setOnCancelListener( new TrackInfoCancelListener2( this ) )
						.create();
				break;
			}
			case DIALOG_GETTING_TRACK_INFO:
			{
				ProgressDialog progressDialog = new ProgressDialog( this );
				dialog = progressDialog;
				progressDialog.setMessage( getString( R.string.getting_track_info ) );
				progressDialog.setIndeterminate( true );
				progressDialog.setOnCancelListener( new ProgressCancelListener( this ) );
				break;
			}
			default:
			{
				dialog = super.onCreateDialog( id );
			}
		}
		return dialog;
	}

	@Override
	public boolean onCreateOptionsMenu( Menu menu )
	{
		MenuInflater menuInflater = getSupportMenuInflater();
		menuInflater.inflate( R.menu.audio_list_options_menu, menu );
		if (this.shareEnabled)
		{
			MenuItem shareMenuItem = menu.findItem( R.id.share );
			if (shareMenuItem != null)
			{
				ShareActionProvider actionProvider = (ShareActionProvider) shareMenuItem.getActionProvider();
				if (actionProvider != null)
				{
					actionProvider.setShareHistoryFileName( "share_history.xml" );
					actionProvider.setShareIntent( createShareIntent() );
				}
			}
		}
		else
		{
			menu.removeItem( R.id.share );
		}
		ActionBarHelper.addMenuItems( menuInflater, menu );
		if (this.needRefreshAction)
		{
			this.refreshMenuItem = menu.findItem( R.id.refresh );
			if (this.startProgressWhenReady)
			{
				showRefreshProgress();
			}
		}
		else
		{
			this.refreshMenuItem = null;
			menu.removeItem( R.id.refresh );
		}
		return super.onCreateOptionsMenu( menu );
	}

	@Override
	protected void onDestroy()
	{
		ActivityTracker.onActivityDestroyed( this );
		super.onDestroy();
		if (this.trackInfoTask != null)
		{
			this.trackInfoTask.cancel( true );
			this.trackInfoTask = null;
		}
		this.trackInfoItem = null;
		this.audioService = null;
		if (this.backgroundImage != null)
		{
			this.backgroundImage.setImageDrawable( null );
			this.backgroundImage.setBackgroundDrawable( null );
			this.backgroundImage = null;
		}
	}

	@Override
	protected void onListItemClick( ListView listView, View view, int position, long id )
	{
		int index = this.listOffset + position;
		if (index >= 0)
		{
			playTrack( index );
			Analytics.trackEvent( "Audio", "Play", "Audio68894" );
		}
		super.onListItemClick( listView, view, position, id );
	}

	@Override
	public boolean onOptionsItemSelected( MenuItem item )
	{
		boolean handled = false;
		int itemId = item.getItemId();
		switch (itemId)
		{
			case R.id.stop:
			{
				if (this.audioService != null)
				{
					startService( new Intent( this.audioService.getStopAction(), null, this, this.audioService
							.getClass() ) );
				}
				handled = true;
				break;
			}
			case R.id.refresh:
			{
				// The scroll position is saved before expanding, so the refreshed list can return
				// to it.
				savePlaybackPosition();
				expandPlaylist();
				Analytics.trackEvent( "Audio", "Refresh", "Audio68894" );
				Analytics.reportEvent( "Audio", "Refresh", null );
				handled = true;
				break;
			}
			case R.id.share:
			{
				startActivity( createShareIntent() );
				handled = true;
				break;
			}
			case R.id.shuffle_mode_on:
			{
				// Shuffle items leave handled false, so they still pass on to ActionBarHelper and
				// the superclass.
				setPlaylistMode( PlaylistMode.SHUFFLE, null );
				break;
			}
			case R.id.shuffle_mode_off:
			{
				setPlaylistMode( PlaylistMode.SEQUENTIAL, null );
				break;
			}
			case R.id.repeat_mode_off:
			{
				// Repeat items count as handled only when a playlist exists.
				if (this.playlist != null)
				{
					setRepeatMode( RepeatMode.OFF, null );
					handled = true;
				}
				break;
			}
			case R.id.repeat_mode_single:
			{
				if (this.playlist != null)
				{
					setRepeatMode( RepeatMode.ONE_TRACK, null );
					handled = true;
				}
				break;
			}
			case R.id.repeat_mode_all:
			{
				if (this.playlist != null)
				{
					setRepeatMode( RepeatMode.ALL_TRACKS, null );
					handled = true;
				}
				break;
			}
			case R.id.goto_current_track:
			{
				Toast.makeText( this, R.string.no_current_track, Toast.LENGTH_LONG ).show();
				handled = true;
				break;
			}
		}
		if (!handled)
		{
			handled = ActionBarHelper.handleMenuItem( this, item );
		}
		if (!handled)
		{
			handled = super.onOptionsItemSelected( item );
		}
		return handled;
	}

	@Override
	protected void onPause()
	{
		ActivityTracker.onActivityPaused( this );
		super.onPause();
		savePlaybackPosition();
		this.configChanging = false;
	}

	@Override
	protected void onPrepareDialog( int id, Dialog dialog )
	{
		super.onPrepareDialog( id, dialog );
		switch (id)
		{
			case DIALOG_TRACK_INFO:
			{
				// Each of the five fields shows its heading, divider and text when it has a value,
				// and hides all three otherwise; an empty title shows track_has_no_title instead.
				if (this.showingTrackInfo && this.trackInfoView != null)
				{
					TextView titleText = (TextView) this.trackInfoView.findViewById( R.id.title_text );
					if (titleText != null)
					{
						if (this.trackInfoTitle != null && this.trackInfoTitle.length() > 0)
						{
							titleText.setText( this.trackInfoTitle );
						}
						else
						{
							titleText.setText( getString( R.string.track_has_no_title ) );
						}
					}
					View artistHeading = this.trackInfoView.findViewById( R.id.artist_heading );
					View artistLine = this.trackInfoView.findViewById( R.id.artist_line );
					TextView artistText = (TextView) this.trackInfoView.findViewById( R.id.artist_text );
					if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0)
					{
						if (artistHeading != null)
						{
							artistHeading.setVisibility( View.VISIBLE );
						}
						if (artistLine != null)
						{
							artistLine.setVisibility( View.VISIBLE );
						}
						if (artistText != null)
						{
							artistText.setText( this.trackInfoArtist );
							artistText.setVisibility( View.VISIBLE );
						}
					}
					else
					{
						if (artistHeading != null)
						{
							artistHeading.setVisibility( View.GONE );
						}
						if (artistLine != null)
						{
							artistLine.setVisibility( View.GONE );
						}
						if (artistText != null)
						{
							artistText.setVisibility( View.GONE );
						}
					}
					View albumHeading = this.trackInfoView.findViewById( R.id.album_heading );
					View albumLine = this.trackInfoView.findViewById( R.id.album_line );
					TextView albumText = (TextView) this.trackInfoView.findViewById( R.id.album_text );
					if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0)
					{
						if (albumHeading != null)
						{
							albumHeading.setVisibility( View.VISIBLE );
						}
						if (albumLine != null)
						{
							albumLine.setVisibility( View.VISIBLE );
						}
						if (albumText != null)
						{
							albumText.setText( this.trackInfoAlbum );
							albumText.setVisibility( View.VISIBLE );
						}
					}
					else
					{
						if (albumHeading != null)
						{
							albumHeading.setVisibility( View.GONE );
						}
						if (albumLine != null)
						{
							albumLine.setVisibility( View.GONE );
						}
						if (albumText != null)
						{
							albumText.setVisibility( View.GONE );
						}
					}
					View yearHeading = this.trackInfoView.findViewById( R.id.year_heading );
					View yearLine = this.trackInfoView.findViewById( R.id.year_line );
					TextView yearText = (TextView) this.trackInfoView.findViewById( R.id.year_text );
					if (this.trackInfoYear != null && this.trackInfoYear.length() > 0)
					{
						if (yearHeading != null)
						{
							yearHeading.setVisibility( View.VISIBLE );
						}
						if (yearLine != null)
						{
							yearLine.setVisibility( View.VISIBLE );
						}
						if (yearText != null)
						{
							yearText.setText( this.trackInfoYear );
							yearText.setVisibility( View.VISIBLE );
						}
					}
					else
					{
						if (yearHeading != null)
						{
							yearHeading.setVisibility( View.GONE );
						}
						if (yearLine != null)
						{
							yearLine.setVisibility( View.GONE );
						}
						if (yearText != null)
						{
							yearText.setVisibility( View.GONE );
						}
					}
					View shoutcastHeading = this.trackInfoView.findViewById( R.id.shoutcast_heading );
					View shoutcastLine = this.trackInfoView.findViewById( R.id.shoutcast_line );
					TextView shoutcastText = (TextView) this.trackInfoView.findViewById( R.id.shoutcast_text );
					if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0)
					{
						if (shoutcastHeading != null)
						{
							shoutcastHeading.setVisibility( View.VISIBLE );
						}
						if (shoutcastLine != null)
						{
							shoutcastLine.setVisibility( View.VISIBLE );
						}
						if (shoutcastText != null)
						{
							shoutcastText.setText( this.trackInfoShoutcast );
							shoutcastText.setVisibility( View.VISIBLE );
						}
					}
					else
					{
						if (shoutcastHeading != null)
						{
							shoutcastHeading.setVisibility( View.GONE );
						}
						if (shoutcastLine != null)
						{
							shoutcastLine.setVisibility( View.GONE );
						}
						if (shoutcastText != null)
						{
							shoutcastText.setVisibility( View.GONE );
						}
					}
					View descriptionHeading = this.trackInfoView.findViewById( R.id.description_heading );
					View descriptionLine = this.trackInfoView.findViewById( R.id.description_line );
					TextView descriptionText = (TextView) this.trackInfoView.findViewById( R.id.description_text );
					if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0)
					{
						if (descriptionHeading != null)
						{
							descriptionHeading.setVisibility( View.VISIBLE );
						}
						if (descriptionLine != null)
						{
							descriptionLine.setVisibility( View.VISIBLE );
						}
						if (descriptionText != null)
						{
							descriptionText.setText( this.trackInfoDescription );
							descriptionText.setVisibility( View.VISIBLE );
							ScrollView scrollView = (ScrollView) this.trackInfoView.findViewById( R.id.scrollview );
							if (scrollView != null)
							{
								// Posted so the scroll to the top runs after the new description
								// has been laid out.
								scrollView.post( new ScrollToTopRunnable( this, scrollView ) );
							}
						}
					}
					else
					{
						if (descriptionHeading != null)
						{
							descriptionHeading.setVisibility( View.GONE );
						}
						if (descriptionLine != null)
						{
							descriptionLine.setVisibility( View.GONE );
						}
						if (descriptionText != null)
						{
							descriptionText.setVisibility( View.GONE );
						}
					}
				}
				break;
			}
			case DIALOG_GETTING_TRACK_INFO:
			{
				// Starts the fetch for trackInfoItem: live streams go to InfoFetchTask by uri,
				// assets go to AssetInfoTask through a file descriptor, and other files go to
				// RemoteInfoTask by uri. The running task is kept in trackInfoTask so onDestroy
				// can cancel it.
				AudioItem item = this.trackInfoItem;
				if (item != null)
				{
					if (item.getSource().isLiveStream())
					{
						this.trackInfoItem = item;
						TrackInfoListenerAlt listener = new TrackInfoListenerAlt( this, item );
						InfoFetchTask fetchTask = new InfoFetchTask( listener );
						this.trackInfoTask = fetchTask;
						fetchTask.execute( new String[] { item.getUri() } );
					}
					else
					{
						this.trackInfoItem = item;
						TrackInfoCallback callback = new TrackInfoCallback( this, item );
						if (item.isAsset())
						{
							AssetInfoTask assetTask = new AssetInfoTask( callback );
							this.trackInfoTask = assetTask;
							try
							{
								String filename = item.getUri();
								// Folder "music" and file "a.mp3" give the asset path
								// "music/a.mp3"; a null or empty folder uses the file name alone.
								String folder = this.playlist != null ? this.playlist.getFolder() : PLAYLIST;
								String path = filename;
								if (folder != null && !"".equals( folder ))
								{
									path = folder + "/" + filename;
								}
								assetTask.execute( new AssetFileDescriptor[] { getAssets().openFd( path ) } );
							}
							catch (IOException e)
							{
								// An asset that cannot be opened clears the task and the item, and
								// the error runnable is posted to the handler.
								e.printStackTrace();
								this.trackInfoTask = null;
								this.trackInfoItem = null;
								if (handler != null)
								{
									handler.post( new TrackInfoErrorRunnable2( this, item ) );
								}
							}
						}
						else
						{
							RemoteInfoTask remoteTask = new RemoteInfoTask( callback );
							this.trackInfoTask = remoteTask;
							remoteTask.execute( new String[] { item.getUri() } );
						}
					}
				}
				else
				{
					// With no stored item, a runnable is posted and the failure is reported to
					// Analytics.
					if (handler != null)
					{
						handler.post( new NoItemRunnable( this ) );
					}
					Analytics.reportEvent( "Audio", "Show Track Info", "Error (AudioItem null)" );
				}
				break;
			}
			case DIALOG_ABOUT:
			{
				DialogFactory.prepareDialog( dialog );
				break;
			}
			default:
			{
				break;
			}
		}
	}

	@Override
	public boolean onPrepareOptionsMenu( Menu menu )
	{
		MenuItem shuffleMenuItem = menu.findItem( R.id.shuffle_mode );
		if (shuffleMenuItem != null)
		{
			SubMenu subMenu = shuffleMenuItem.getSubMenu();
			if (subMenu != null)
			{
				boolean playlistRandom = getPlaylistMode() != PlaylistMode.SEQUENTIAL;
				int subItemId = playlistRandom ? R.id.shuffle_mode_on : R.id.shuffle_mode_off;
				MenuItem subMenuItem = subMenu.findItem( subItemId );
				if (subMenuItem != null)
				{
					subMenuItem.setChecked( true );
				}
			}
		}
		MenuItem repeatMenuItem = menu.findItem( R.id.repeat_mode );
		if (repeatMenuItem != null)
		{
			SubMenu subMenu = repeatMenuItem.getSubMenu();
			if (subMenu != null)
			{
				RepeatMode repeatMode = getRepeatMode();
				int subItemId = R.id.repeat_mode_off;
				switch (repeatMode)
				{
					case OFF:
						subItemId = R.id.repeat_mode_off;
						break;
					case ONE_TRACK:
						subItemId = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						subItemId = R.id.repeat_mode_all;
						break;
					default:
						subItemId = R.id.repeat_mode_off;
						break;
				}
				MenuItem subMenuItem = subMenu.findItem( subItemId );
				if (subMenuItem != null)
				{
					subMenuItem.setChecked( true );
				}
			}
		}
		return super.onPrepareOptionsMenu( menu );
	}

	@Override
	protected void onRestart()
	{
		super.onRestart();
		if (this.playlistExpandable)
		{
			ActivityTracker.onRestart();
			PlaylistStatus playlistStatus = Audio68894_PlaylistManager.getStatus( this );
			if (playlistStatus == PlaylistStatus.EXPANDED)
			{
				expandPlaylist();
			}
			else if (playlistStatus == PlaylistStatus.SAVED)
			{
				long maxAgeInMillisecs = DateUtils.DAY_IN_MILLIS;
				loadPlaylist( maxAgeInMillisecs );
			}
		}
	}

	@Override
	protected void onRestoreInstanceState( Bundle savedInstanceState )
	{
		super.onRestoreInstanceState( savedInstanceState );
		this.listState = savedInstanceState.getParcelable( "listState" );
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		if (this.listState != null)
		{
			getListView().onRestoreInstanceState( this.listState );
			this.listState = null;
		}
		ActivityTracker.onActivityResumed( this );
	}

	@Override
	public Object onRetainNonConfigurationInstance()
	{
		this.configChanging = true;
		return super.onRetainNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState( Bundle outState )
	{
		super.onSaveInstanceState( outState );
		this.listState = getListView().onSaveInstanceState();
		outState.putParcelable( "listState", this.listState );
		if (this.trackInfoItem != null)
		{
			outState.putParcelable( "GettingTrackInfo", this.trackInfoItem );
		}
		outState.putBoolean( "ShowingTrackInfo", this.showingTrackInfo );
		// The scroll offset is read from the dialog only while it is showing; otherwise the last
		// stored value is saved.
		if (this.showingTrackInfo && this.trackInfoView != null)
		{
			View scrollView = this.trackInfoView.findViewById( R.id.scrollview );
			if (scrollView != null)
			{
				this.trackInfoScrollY = scrollView.getScrollY();
				outState.putInt( "TrackInfoScrollY", this.trackInfoScrollY );
			}
		}
		outState.putString( "TrackInfoTitle", this.trackInfoTitle );
		outState.putString( "TrackInfoAlbum", this.trackInfoAlbum );
		outState.putString( "TrackInfoArtist", this.trackInfoArtist );
		outState.putString( "TrackInfoYear", this.trackInfoYear );
		outState.putString( "TrackInfoShoutcast", this.trackInfoShoutcast );
		outState.putString( "TrackInfoDescription", this.trackInfoDescription );
		outState.putBoolean( "StartProgressWhenActionReady", this.startProgressWhenReady );
		outState.putBoolean( "NeedRefreshAction", this.needRefreshAction );
		outState.putBoolean( "PlaylistIsExpandable", this.playlistExpandable );
		outState.putString( "StatusText", statusText );
	}

	@Override
	protected void onStart()
	{
		super.onStart();
		ActivityTracker.onActivityStarted( this );
		ActionBarHelper.updateTheme( getSupportActionBar(), themeId );
		this.playbackType = PodcastPreferences.getStreamType( this );
		if (!this.serviceBound && !this.bindRequested)
		{
			this.bindRequested = true;
			Intent audioServiceIntent = new Intent( "com.zenbetro.mp3.audio.action.START", null, this,
					AudioService.class );
			audioServiceIntent.putExtra( "com.zenbetro.mp3.extra.PLAYER_TYPE", 0 );
			bindService( audioServiceIntent, this.serviceConnection, Context.BIND_AUTO_CREATE );
		}
		if (this.audioServiceReceiver == null)
		{
			IntentFilter playerFilter = new IntentFilter( "com.zenbetro.mp3.broadcast.STATE_CHANGED" );
			playerFilter.addAction( "com.zenbetro.mp3.broadcast.NOW_PLAYING_TEXT_CHANGED" );
			playerFilter.addAction( "com.zenbetro.mp3.broadcast.POSITION_CHANGED" );
			playerFilter.addAction( "com.zenbetro.mp3.broadcast.TRACK_CHANGED" );
			playerFilter.addAction( "com.zenbetro.mp3.broadcast.ERROR" );
			playerFilter.addCategory( Intent.CATEGORY_DEFAULT );
			this.audioServiceReceiver = new Audio68894$AudioServiceReceiver( this );
			if (this.audioServiceReceiver != null)
			{
				registerReceiver( this.audioServiceReceiver, playerFilter );
			}
		}
		if (this.setRingtoneReceiver == null)
		{
			IntentFilter filter = new IntentFilter( "com.zenbetro.mp3.SetRingtoneService.RINGTONE_SET" );
			filter.addAction( "com.zenbetro.mp3.SetRingtoneService.ERROR" );
			filter.addCategory( Intent.CATEGORY_DEFAULT );
			this.setRingtoneReceiver = new Audio68894$SetRingtoneReceiver( this );
			if (this.setRingtoneReceiver != null)
			{
				registerReceiver( this.setRingtoneReceiver, filter );
			}
		}
		if (this.playlistManagerReceiver == null)
		{
			IntentFilter filter = new IntentFilter(
					"com.zenbetro.mp3.Audio68894.PlaylistManager.broadcast.PLAYLIST_LOADED" );
			filter.addAction( "com.zenbetro.mp3.Audio68894.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED" );
			filter.addAction( "com.zenbetro.mp3.Audio68894.PlaylistManager.broadcast.PLAYLIST_SAVED" );
			filter.addAction( "com.zenbetro.mp3.Audio68894.PlaylistManager.broadcast.PLAYLIST_EXPANDED" );
			filter.addAction( "com.zenbetro.mp3.Audio68894.PlaylistManager.broadcast.ERROR" );
			filter.addCategory( Intent.CATEGORY_DEFAULT );
			this.playlistManagerReceiver = new Audio68894$PlaylistManagerReceiver( this );
			if (this.playlistManagerReceiver != null)
			{
				registerReceiver( this.playlistManagerReceiver, filter );
			}
		}
		// With no service, or with another playlist playing, this disables the seek bar.
		updateSeekBar();
		Analytics.startSession( this, "Audio" );
	}

	@Override
	protected void onStop()
	{
		super.onStop();
		if (this.playlistExpandable)
		{
			if (!Audio68894_PlaylistManager.isSavingOrExpanding( this ))
			{
				savePlaylist();
			}
		}
		if ( this.expandTask != null )
		{
			this.expandTask.cancel( true );
			this.expandTask = null;
		}
		if (this.serviceBound)
		{
			unbindService( this.serviceConnection );
			this.serviceBound = false;
			this.bindRequested = false;
		}
		if (this.audioServiceReceiver != null)
		{
			unregisterReceiver( this.audioServiceReceiver );
			this.audioServiceReceiver = null;
		}
		if (this.setRingtoneReceiver != null)
		{
			unregisterReceiver( this.setRingtoneReceiver );
			this.setRingtoneReceiver = null;
		}
		if (this.playlistManagerReceiver != null)
		{
			unregisterReceiver( this.playlistManagerReceiver );
			this.playlistManagerReceiver = null;
		}
		// Cached views are dropped, so the next updateSeekBar and setTrackTitle look them up
		// again.
		this.trackTitleView = null;
		this.seekBar = null;
		// Hides the spinner and clears any pending spinner request.
		hideRefreshProgress();
		ActivityTracker.onActivityStopped( this );
		Analytics.endSession( this );
	}

	@Override
	protected void onUserLeaveHint()
	{
	}

	/**
	 * Context menu group ids: onCreateContextMenu uses them as the group and onContextItemSelected
	 * switches on them.
	 */
	private static final int	SET_RINGTONE_ID				= 1;
	private static final int	SET_NOTIFICATION_SOUND_ID	= 2;
	private static final int	SET_ALARM_SOUND_ID			= 3;
	private static final int	SHARE_ID					= 4;
	private static final int	TRACK_INFO_ID				= 6;
}
