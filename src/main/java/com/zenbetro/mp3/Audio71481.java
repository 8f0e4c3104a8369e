/*
 * Shows a playlist of bundled tracks in a list and drives playback by sending play, pause, stop,
 * skip, download and ringtone intents to AudioService, AudioCacheService and SetRingtoneService.
 * Playlists come from Audio71481_PlaylistManager by broadcast, or are built straight from resource
 * arrays when they cannot be expanded. onStart starts binding to AudioService and registers three
 * broadcast receivers that hold this activity, and onStop unbinds, unregisters them and drops
 * cached views. Playlist state lives both in the playlist field and in the service's playlist, and
 * isPlayingHere compares them to decide whether controls act through the service or only move this
 * playlist's cursor. Shuffle and repeat modes persist in shared preferences, which are read before
 * the in-memory playlist.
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
import android.graphics.drawable.Drawable;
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

public class Audio71481 extends SherlockListActivity implements View.OnClickListener
{
	private static boolean isAutoAdvanceEnabled = true;
	
	/**
	 * Shared by all instances; onCreate asks it whether the action bar shows home-as-up.
	 */
	private static HomeUpState themeHelper = new HomeUpState();
	/**
	 * -1 means not resolved yet; onCreate fills it from ActionBarHelper.getThemeId, and it is then
	 * passed to theme and app title lookups.
	 */
	int themeIndex = -1;

	/**
	 * Each receiver is non-null exactly while registered: onStart creates and registers it only
	 * when null, and onStop unregisters and nulls it, so repeated onStart calls never register
	 * twice.
	 */
	private Audio71481$SetRingtoneReceiver setRingtoneReceiver;
	private Audio71481$AudioServiceReceiver audioServiceReceiver;
	private Audio71481$PlaylistManagerReceiver playlistManagerReceiver;
	
	/**
	 * Last text passed to setTrackTitle, kept even when the title view is missing; saved in
	 * onSaveInstanceState and compared with the no-track string by the receiver before blanking
	 * the title.
	 */
	String statusText;
	
	/**
	 * Refreshed from PodcastPreferences on every onStart.
	 */
	private StreamType streamMode = StreamType.STREAM;
	
	/**
	 * One toast is created lazily and reused by showToast, so every mode message goes through the
	 * same toast instance.
	 */
	private Toast statusToast = null;
	
	/**
	 * Checked by playTrackAt and onStart before binding; onStop clears it after unbinding.
	 */
	boolean serviceBound = false;
	
	/**
	 * Set before each bindService call so onStart does not start a second bind while one is
	 * pending; onStop resets it together with serviceBound.
	 */
	private boolean bindingInProgress = false;
	
	boolean cacheBound;
	
	/**
	 * The activity's own playlist, replaced by the playlist manager receiver; it can differ from
	 * the service's playlist, which isPlayingHere checks.
	 */
	Playlist playlist;
	
	PlaybackRequest pendingRequest;
	
	/**
	 * These switches gate context menu entries and actions; nothing in this class changes them
	 * after initialization.
	 */
	private boolean ringtoneEnabled = true;
	private boolean notificationEnabled = true;
	private boolean alarmEnabled = true;
	private boolean shareEnabled = true;
	private boolean shareMenuEnabled = true;
	
	/**
	 * When set, the next updateListAdapter with a bound service and a playlist starts track 0 if
	 * the service is idle, then clears it; onCreate always resets it to false.
	 */
	boolean playlistNeedsSync;
	
	/**
	 * True between onRetainNonConfigurationInstance and the next onPause.
	 */
	private boolean retainingConfiguration;
	
	boolean blinkVisible = false;
	
	/**
	 * Used by onPrepareDialog to post error and toast runnables, so they run after the current
	 * call returns rather than inline.
	 */
	private final Handler uiHandler = new Handler();
	
	/**
	 * Started by startBlinking while paused and stopped by stopBlinking; it runs a BlinkRunnable4
	 * bound to this activity.
	 */
	ProgressTicker progressTicker = new ProgressTicker(new BlinkRunnable4(this));
	
	/**
	 * Posted by refreshSeekBar with a one second delay while the service is playing.
	 */
	Runnable progressRunnable = new ProgressUpdater2(this);
	
	/**
	 * Package-visible because stopBlinking reads it; found lazily by setCurrentTime, and
	 * stopBlinking does nothing until then.
	 */
	TextView timeCurrentView;
	
	private TextView timeTotalView;
	
	private TextView trackTitleView;
	
	AudioService audioService;
	
	AudioCacheService audioCacheService;
	
	/**
	 * -1 until onCreate reads the display rotation.
	 */
	private int lastRotation = -1;
	
	private ServiceConnection audioServiceConnection = new AudioServiceConnection5(this);
	
	private ServiceConnection cacheServiceConnection = new CacheServiceConnection7(this);
	
	/**
	 * Builds the "listening to" text for an item: its title, then in parentheses the non-empty
	 * artist, album and year joined by ", ", then the URI if the item has a link. Example: title
	 * Song, artist A, empty album, year 1999 and a link to u gives listening_to with "Song (A,
	 * 1999) u". An untitled item uses its URI alone, and a null item or one with neither title nor
	 * URI passes an empty argument, so the result is never an empty string.
	 */
	private String buildItemText(AudioItem item)
	{
		String itemText = "";
		if(item != null)
		{
			itemText = item.getTitle();
			if(itemText != null && itemText.length() > 0)
			{
				// An item with a title. Optionally add further parts. 
				String spokenByText = item.getArtist();
				String translatedByText = item.getAlbum();
				String authorsText = item.getYear();
				boolean hasSpokenBy = spokenByText != null && spokenByText.length() > 0;
				boolean hasTranslatedBy = translatedByText != null && translatedByText.length() > 0;
				boolean hasAuthors = authorsText != null && authorsText.length() > 0;
				// The parentheses are added only when at least one of the three parts is
				// non-empty, so a bare title gets no "()".
				if(hasSpokenBy || hasTranslatedBy || hasAuthors)
				{
					itemText = itemText + " (";
					if(hasSpokenBy)
					{
						itemText = itemText + spokenByText;
						if(hasTranslatedBy)
						{
							itemText = itemText + ", " + translatedByText;
						}
						if(hasAuthors)
						{
							itemText = itemText + ", " + authorsText;
						}
					}
					else if(hasTranslatedBy)
					{
						itemText = itemText + translatedByText;
						if(hasAuthors)
						{
							itemText = itemText + ", " + authorsText;
						}
					}
					else if(hasAuthors)
					{
						itemText = itemText + authorsText;
					}
					itemText = itemText + ")";
				}
				// The link URI is appended only to titled items; untitled items already use the
				// URI as their whole text.
				if(item.hasLink())
				{
					if(itemText.length() > 0)
					{
						itemText = itemText + " ";
					}
					itemText = itemText + item.getUri();
				}
			}
			else
			{
				// An item with no title. The URI becomes the title, and no other parts are added. 
				itemText = item.getUri();
				if(itemText != null && itemText.length() > 0)
				{
					itemText = item.getUri();
				}
				else
				{
					itemText = "";
				}
			}
		}
		return getString(R.string.listening_to, itemText);
	}
	
	/**
	 * Hands an item to SetRingtoneService after checks in order: external storage mounted,
	 * playlist present, index valid and item found, not a live stream, and telephony present when
	 * the type is a ringtone. Each failed check shows a long toast instead. ringtoneType must be
	 * one of the three RingtoneManager types, or getRingtoneTypeName throws on the paths that
	 * build a message.
	 */
	private void setItemAsRingtone(int itemIndex, int ringtoneType)
	{
		if(Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
		{
			if(playlist != null)
			{
				AudioItem item = null;
				if(playlist.isValidIndex(itemIndex))
				{
					item = playlist.getItem(itemIndex);
				}
				if(item != null)
				{
					if(item.getSource().isLiveStream())
					{
						Toast.makeText(Audio71481.this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
					}
					else if(hasTelephony() || ringtoneType != RingtoneManager.TYPE_RINGTONE)
					{
						Intent setRingtoneIntent = new Intent(this, SetRingtoneService.class);
						setRingtoneIntent.putExtra("com.zenbetro.mp3.SetRingtoneService.AUDIO_ITEM", item);
						setRingtoneIntent.putExtra("com.zenbetro.mp3.SetRingtoneService.AUDIO_FOLDER", playlist.getFolder());
						setRingtoneIntent.putExtra("com.zenbetro.mp3.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
						startService(setRingtoneIntent);
					}
					else
					{
						Toast.makeText(Audio71481.this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					}
				}
				else
				{
					Toast.makeText(Audio71481.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			}
			else
			{
				Toast.makeText(Audio71481.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else
		{
			Toast.makeText(Audio71481.this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
		}
	}
	
	/**
	 * Asks Audio71481_PlaylistManager to load the saved playlist file, passing maxAgeMs as its age
	 * limit; the outcome comes back to playlistManagerReceiver as a PLAYLIST_LOADED or
	 * PLAYLIST_NOT_LOADED broadcast.
	 */
	private void loadPlaylist(long maxAgeMs)
	{
		Intent loadIntent = new Intent("com.zenbetro.mp3.Audio71481.PlaylistManager.action.LOAD", null, Audio71481.this, Audio71481_PlaylistManager.class);
		loadIntent.putExtra("com.zenbetro.mp3.PlaylistManager.extra.FILENAME", "Audio71481_playlist.json");
		loadIntent.putExtra("com.zenbetro.mp3.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMs);
		startService(loadIntent);
	}
	
	// Refresh the UI with the new list of items. 
	private void updateListAdapter(ListView listView)
	{
		if(listView != null)
		{
			// The first call creates the adapter; later calls only swap its playlist, so the list
			// keeps its adapter instance.
			if(getListAdapter() == null)
			{
				setListAdapter(new PlaylistAdapter(this, playlist, R.layout.audio_list_row_audio71481));
			}
			else
			{
				PlaylistAdapter adapter = (PlaylistAdapter) getListAdapter();
				if(adapter != null)
				{
					adapter.setPlaylist(playlist);
				}
			}

			SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
			if(preferences != null)
			{
				// Restores the position saved by savePlaybackPosition; with nothing saved, 0 and 0
				// put the first row at the top.
				int listIndex = preferences.getInt("listIndex", 0);
				int listTop = preferences.getInt("listTop", 0);
				getListView().setSelectionFromTop(listIndex, listTop);
			}
			
			// Needs a bound service and a playlist; if either is missing, the flag stays set for a
			// later call.
			if(playlistNeedsSync && playlist != null && audioService != null)
			{
				boolean playingFromThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());

				// Starts track 0 whenever the service is idle, whichever playlist it holds.
				if(audioService.isIdle() || (audioService.isIdle() && !playingFromThisPlaylist))
				{
					playTrackAt(0);
				}
				
				playlistNeedsSync = false;
			}
		}
	}

	/**
	 * Any mode other than SHUFFLE shows the off icon, because default falls into the SEQUENTIAL
	 * case.
	 */
	private void updateShuffleIndicator(PlaylistMode mode)
	{
		ImageView shuffleIndicator = (ImageView) findViewById(R.id.indicator_shuffle);
		if(shuffleIndicator != null)
		{
			Drawable drawable;
			switch(mode)
			{
			default:
			case SEQUENTIAL:
				drawable = getResources().getDrawable(R.drawable.ic_indicator_shuffle_off);
				shuffleIndicator.setImageDrawable(drawable);
				break;
			case SHUFFLE:
				drawable = getResources().getDrawable(R.drawable.ic_indicator_shuffle_on);
				shuffleIndicator.setImageDrawable(drawable);
				break;
			}
		}
	}
	
	/**
	 * Applies a shuffle mode to the activity playlist and the service playlist, updates the
	 * indicator, stores the mode under PLAYLIST_MODE in the file getShuffleMode reads, and toasts
	 * statusMessage when it is non-empty. Choosing SHUFFLE reshuffles the activity playlist every
	 * time, even if it was already shuffled.
	 */
	private void setShuffleMode(PlaylistMode mode, String statusMessage)
	{
		if(playlist != null)
		{
			playlist.setPlaylistMode(mode);
			
			if(mode == PlaylistMode.SHUFFLE)
			{
				playlist.shuffle();
			}
		}
		
		Playlist servicePlaylist = null;
		if(audioService != null)
		{
			servicePlaylist = audioService.getPlaylist();
		}
		if(servicePlaylist != null)
		{
			servicePlaylist.setPlaylistMode(mode);
			
			if(mode == PlaylistMode.SHUFFLE)
			{
				// The service copy is shuffled only when hasSameOrder reports false against the
				// activity playlist, or when there is no activity playlist.
				if(playlist != null)
				{
					if(!servicePlaylist.hasSameOrder(playlist))
					{
						servicePlaylist.shuffle();
					}
				}
				else
				{
					servicePlaylist.shuffle();
				}
			}
		}
		
		updateShuffleIndicator(mode);
		
		SharedPreferences preferences = getSharedPreferences("com.zenbetro.mp3.AudioActivity", Context.MODE_PRIVATE);
		if(preferences != null)
		{
			SharedPreferences.Editor editor = preferences.edit();
			if(editor != null)
			{
				editor.putString("PLAYLIST_MODE", mode.name());
				// commit writes synchronously, so a getShuffleMode call right after sees the new
				// value.
				editor.commit();
			}
		}

		if(statusMessage != null && statusMessage.length() > 0)
		{
			showToast(statusMessage);
		}
	}

	private void updateRepeatIndicator(RepeatMode repeatMode)
	{
		ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
		if(repeatIndicator != null)
		{
			Drawable drawable;
			switch(repeatMode)
			{
			default:
			case OFF:
				drawable = getResources().getDrawable(R.drawable.ic_indicator_repeat_off);
				repeatIndicator.setImageDrawable(drawable);
				break;
			case ONE_TRACK:
				drawable = getResources().getDrawable(R.drawable.ic_indicator_repeat_one);
				repeatIndicator.setImageDrawable(drawable);
				break;
			case ALL_TRACKS:
				drawable = getResources().getDrawable(R.drawable.ic_indicator_repeat_all);
				repeatIndicator.setImageDrawable(drawable);
				break;
			}
		}
	}
	
	/**
	 * Sets the repeat mode on the service and the activity playlist, updates the indicator, stores
	 * it under REPEAT_MODE in the file getRepeatMode reads, and toasts statusMessage when
	 * non-empty.
	 */
	private void setRepeatMode(RepeatMode mode, String statusMessage)
	{
		if(audioService != null)
		{
			audioService.setRepeatMode(mode);
		}
		if(playlist != null)
		{
			playlist.setRepeatMode(mode);
		}
		
		updateRepeatIndicator(mode);
		
		SharedPreferences preferences = getSharedPreferences("com.zenbetro.mp3.AudioActivity", Context.MODE_PRIVATE);
		if(preferences != null)
		{
			SharedPreferences.Editor editor = preferences.edit();
			if(editor != null)
			{
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}
		
		if(statusMessage != null && statusMessage.length() > 0)
		{
			showToast(statusMessage);
		}
	}

	/**
	 * Does nothing for a null or empty message; otherwise reuses statusToast, changing its text
	 * before showing it.
	 */
	private void showToast(String statusMessage)
	{
		if(statusMessage != null && statusMessage.length() > 0)
		{
			if(statusToast == null)
			{
				statusToast = Toast.makeText(Audio71481.this, "", Toast.LENGTH_SHORT);
			}
			if(statusToast != null)
			{
				statusToast.setText(statusMessage);
				statusToast.show();
			}
		}
	}
	
	// Shows the pause button while this playlist is playing, otherwise the play button.
	private void updatePlayPauseButtons(boolean isPlaying)
	{
		boolean hasItem = false;
		if(isPlaying)
		{
			// The pause button needs both isPlaying and the service playing this playlist.
			// Example: the service playing another playlist with isPlaying true gives hasItem
			// false, so play shows and pause hides.
			hasItem = isPlayingHere();
		}
		
		if(playButton == null)
		{
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if(playButton != null)
		{
			if(hasItem)
			{
				playButton.setVisibility(View.GONE);
			}
			else
			{
				playButton.setVisibility(View.VISIBLE);
			}
		}
		
		if(pauseButton == null)
		{
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if(pauseButton != null)
		{
			if(hasItem)
			{
				pauseButton.setVisibility(View.VISIBLE);
			}
			else
			{
				pauseButton.setVisibility(View.GONE);
			}
		}
	}
	
	/**
	 * Found lazily and cached by both onCreate and updatePlayPauseButtons.
	 */
	private ImageButton playButton;
	
	private ImageButton pauseButton;
	
	/**
	 * Moves this playlist's cursor to listIndex, installs the playlist in the service and sends
	 * the play action with TRACK_INDEX. The item is read from the list adapter, so listIndex is an
	 * adapter position and the adapter must already be set. Nothing is sent while audioService is
	 * null, although the cursor has already moved.
	 */
	private void playTrackAt(int listIndex)
	{
		if(playlist != null)
		{
			playlist.setCurrentIndex(listIndex);
		}
		
		AudioItem item = (AudioItem) getListAdapter().getItem(listIndex);
		if(item != null)
		{
			// Found object at listIndex. Send request to audio service to load it.
			if(audioService != null)
			{
				audioService.setPlaylist(playlist);
				audioService.clearPendingState();
				// Pending state and auto-resume are cleared so the explicit track choice is what
				// plays.
				audioService.setAutoResume(false);
				Intent audioIntent = new Intent(audioService.getPlayAction(), null, Audio71481.this, audioService.getClass());
				audioIntent.putExtra("com.zenbetro.mp3.extra.TRACK_INDEX", listIndex);
				startService(audioIntent);
				
				// Dropping the cached title view makes refreshSeekBar reload the title from the
				// service's now-playing text.
				trackTitleView = null;
				
				// Without a binding, the same play intent is used to bind; once bound, the seek
				// bar is refreshed at once.
				if(!serviceBound)
				{
					bindingInProgress = true;
					
					bindService(audioIntent, audioServiceConnection, BIND_AUTO_CREATE);
				}
				else
				{
					refreshSeekBar();
				}
			}
		}
	}
	
	/**
	 * Finds the total-time view once and caches it; does nothing if the layout lacks it.
	 */
	private void setTotalTime(String time)
	{
		if(timeTotalView == null)
		{
			timeTotalView = (TextView) findViewById(R.id.time_total);
		}
		if(timeTotalView != null)
		{
			timeTotalView.setText(time);
		}
	}

	/**
	 * Maps a RingtoneManager type to its display name for toasts; any other value throws
	 * IllegalArgumentException.
	 */
	private String getRingtoneTypeName(int ringtoneType)
	{
		switch(ringtoneType)
		{
		case RingtoneManager.TYPE_ALARM:
			return getString(R.string.alarm_sound);
		case RingtoneManager.TYPE_NOTIFICATION:
			return getString(R.string.notification_sound);
		case RingtoneManager.TYPE_RINGTONE:
			return getString(R.string.ringtone);
		default:
			throw new IllegalArgumentException("Invalid type: " + ringtoneType);
		}
	}
	
	private void setCurrentTime(String time)
	{
		if(timeCurrentView == null)
		{
			timeCurrentView = (TextView) findViewById(R.id.time_current);
		}
		if(timeCurrentView != null)
		{
			timeCurrentView.setText(time);
		}
	}
	
	/**
	 * statusText is updated before the view lookup, so the title survives recreation even when the
	 * view is not found.
	 */
	final void setTrackTitle(String title)
	{
		statusText = title;
		if(trackTitleView == null)
		{
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if(trackTitleView != null)
		{
			trackTitleView.setText(title);
		}
	}
	
	/**
	 * Builds a playlist with the current modes but, unlike onCreate, no tracks, and hands it to
	 * Audio71481_PlaylistManager.setPlaylist. The EXPAND action then passes the resource array ids
	 * so the manager fills and saves it; the result returns as PLAYLIST_EXPANDED or an ERROR
	 * broadcast, and the refresh spinner shows until hideRefreshProgress. If build returns null, a
	 * toast shows and the adapter is refreshed with the existing playlist field.
	 */
	final void expandPlaylist()
	{
		Intent loadIntent = new Intent("com.zenbetro.mp3.Audio71481.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio71481_PlaylistManager.class);
		Playlist playlist =
			new PlaylistBuilder(this)
			.setFolder("Audio71481/playlist_488280_503402_71481")
			.setRefreshMode(PlaylistRefreshMode.AUTOMATIC)
			.setPlaylistMode(getShuffleMode())
			.setRepeatMode(getRepeatMode())
			.setOwner(getClass().getName())
			.build();
		if(playlist != null)
		{
			Audio71481_PlaylistManager.setPlaylist(playlist);
			
			loadIntent.putExtra("com.zenbetro.mp3.PlaylistManager.extra.FILES_RES_ID", R.array.Audio71481_track_files);
			loadIntent.putExtra("com.zenbetro.mp3.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio71481_track_titles);
			loadIntent.putExtra("com.zenbetro.mp3.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio71481_track_descriptions);
			loadIntent.putExtra("com.zenbetro.mp3.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio71481_track_types);
			loadIntent.putExtra("com.zenbetro.mp3.PlaylistManager.extra.FILENAME", "Audio71481_playlist.json");
			loadIntent.putExtra("com.zenbetro.mp3.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
			startService(loadIntent);
			
			showRefreshProgress();
		}
		else
		{
			Toast.makeText(this, R.string.unable_to_expand_playlist, Toast.LENGTH_LONG).show();
			
			updateListAdapter(getListView());
		}
	}
	
	/**
	 * Reads the mode from the shared preference file, defaulting to OFF when nothing is stored.
	 * The fallback to the playlist, the service and then OFF runs only if getSharedPreferences
	 * returns null. A stored string that names no RepeatMode constant makes valueOf throw.
	 */
	final RepeatMode getRepeatMode()
	{
		RepeatMode mode = null;
		SharedPreferences preferences = getSharedPreferences("com.zenbetro.mp3.AudioActivity", Context.MODE_PRIVATE);
		if(preferences != null)
		{
			mode = RepeatMode.valueOf(preferences.getString("REPEAT_MODE", RepeatMode.OFF.name()));
		}
		if(mode == null)
		{
			if(playlist != null)
			{
				mode = playlist.getRepeatMode();
			}
			else if(audioService != null)
			{
				mode = audioService.getRepeatMode();
			}
			else
			{
				mode = RepeatMode.OFF;
			}
		}
		return mode;
	}
	
	/**
	 * Same lookup as getRepeatMode for the PLAYLIST_MODE key, defaulting to SEQUENTIAL, with the
	 * same fallback and valueOf rules.
	 */
	final PlaylistMode getShuffleMode()
	{
		PlaylistMode mode = null;
		SharedPreferences preferences = getSharedPreferences("com.zenbetro.mp3.AudioActivity", Context.MODE_PRIVATE);
		if(preferences != null)
		{
			mode = PlaylistMode.valueOf(preferences.getString("PLAYLIST_MODE", PlaylistMode.SEQUENTIAL.name()));
		}
		if(mode == null)
		{
			if(playlist != null)
			{
				mode = playlist.getPlaylistMode();
			}
			else if(audioService != null)
			{
				mode = audioService.getPlaylistMode();
			}
			else
			{
				mode = PlaylistMode.SEQUENTIAL;
			}
		}
		return mode;
	}

	/**
	 * Added to list positions to get playlist indices; nothing in this class assigns it, so it
	 * stays 0.
	 */
	private int listOffset;

	// State variables for the track info dialog.

	private View trackInfoView;
	
	/**
	 * The item whose info is being fetched; set before the progress dialog opens and saved under
	 * GettingTrackInfo.
	 */
	AudioItem pendingTrackInfoItem;
	
	/**
	 * These texts fill the track info dialog in onPrepareDialog and are saved and restored with
	 * the instance state; a null or empty one hides its section.
	 */
	String trackInfoTitle;
	
	String trackInfoAlbum;
	
	String trackInfoArtist;
	
	String trackInfoYear;
	
	String trackInfoShoutcast;
	
	String trackInfoDescription;
	
	/**
	 * Scroll offset of the track info view, saved only while the dialog's view exists.
	 */
	int trackInfoScrollY;

	// Loads the track info shown in the track info dialog.
	TrackInfoTask trackInfoLoader;
	
	private TrackInfoTask trackInfoTask;
	
	/**
	 * Restored from the bundle in onCreate; together with a pending item it makes onCreate refuse
	 * a cached playlist.
	 */
	boolean showingTrackInfo;
	
	/**
	 * Set from the bundle in onRestoreInstanceState and applied once in onResume, then cleared.
	 */
	private Parcelable listState;
	
	/**
	 * Null until the options menu is built, and also when the menu drops the refresh item.
	 */
	private MenuItem refreshItem;
	
	/**
	 * Records a spinner request made before refreshItem existed; onCreateOptionsMenu replays it.
	 */
	private boolean refreshPending;
	
	/**
	 * Decides whether onCreateOptionsMenu keeps the refresh item; set for expandable playlists.
	 */
	private boolean needRefreshAction;
	
	private boolean playlistExpandable;
	
	/**
	 * Runs on every pause and before a refresh, and also stores the playlist's player state and
	 * current index when there is a playlist.
	 */
	private void savePlaybackPosition()
	{
		// Save the scroll position and index of the top-most row in the settings. Next time this
		// activity is opened, the current list position is restored to this point.
		int listIndex = getListView().getFirstVisiblePosition();
		int listTop = 0;
		View topView = getListView().getChildAt(0);
		if(topView != null)
		{
			// Pixel offset of the top row, negative when partly scrolled off; setSelectionFromTop
			// uses it to restore the exact scroll.
			listTop = topView.getTop();
		}
		SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
		if(preferences != null)
		{
			SharedPreferences.Editor editor = preferences.edit();
			if(editor != null)
			{
				editor.putInt("listIndex", listIndex);
				editor.putInt("listTop", listTop);
				if(playlist != null)
				{
					editor.putString("playerState", playlist.getPlayerState().name());
					editor.putInt("currentTrack", playlist.getCurrentIndex());
				}
				editor.commit();
			}
		}
	}

	/**
	 * True only when the service is connected, a playlist exists and isSamePlaylist matches the
	 * service's playlist. It gates all receiver updates and routes prev and next through the
	 * service.
	 */
	final boolean isPlayingHere()
	{
		return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
	}

	private boolean hasTelephony()
	{
		TelephonyManager telephony = (TelephonyManager)
        	getSystemService(Context.TELEPHONY_SERVICE);
		// The result is true when no TelephonyManager exists or the device has a phone radio.
		return (telephony == null || telephony.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
	}
	
	/**
	 * Uses the service's now-playing text and link URI when it has an item, else the current item
	 * of this playlist through buildItemText, else the app title. Example: service text X with no
	 * link gives listening_to with X.
	 */
	private Intent buildShareIntent()
	{
		// Build the share intent.
		String itemText = "";
		if(audioService != null && audioService.hasAudioItem())
		{
			String title = audioService.getNowPlayingText();
			// The no-track placeholder is not shared as a title.
			if(title != null && title.length() > 0 && !title.equals(getString(R.string.no_track)))
			{
				itemText = getString(R.string.listening_to, title);
			}
			AudioItem currentItem = audioService.getCurrentItem();
			if(currentItem != null && currentItem.hasLink())
			{
				if(itemText.length() > 0)
				{
					itemText = itemText + " ";
				}
				itemText = itemText + currentItem.getUri();
			}
		}
		else if(playlist != null && playlist.getCurrentIndex() != -1)
		{
			itemText = buildItemText(playlist.getCurrentItem());
		}
		
		// Reached when neither source gave text, for example service text equal to no-track with
		// no link, or no current item anywhere.
		if(itemText.length() == 0)
		{
			itemText = getString(R.string.listening_to, ActionBarHelper.getAppTitle(this, themeIndex));
		}
		
		Intent shareIntent = new Intent(Intent.ACTION_SEND);
		shareIntent.setType("text/plain");
		shareIntent.putExtra(Intent.EXTRA_TEXT, itemText);
		
		return shareIntent;
	}
	
	/**
	 * Before the menu exists, the request is only remembered; onCreateOptionsMenu calls this again
	 * once refreshItem is set.
	 */
	private void showRefreshProgress()
	{
		if(refreshItem != null)
		{
			refreshItem.setActionView(R.layout.actionbar_indeterminate_progress);
			refreshPending = false;
		}
		else
		{
			refreshPending = true;
		}
	}
	
	/**
	 * Clears refreshPending as well, so a request made before the menu existed is dropped too.
	 */
	final void hideRefreshProgress()
	{
		if(refreshItem != null)
		{
			refreshItem.setActionView(null);
		}
		refreshPending = false;
	}
	
	/**
	 * Found again on each refreshSeekBar and nulled in onStop; receivers check it for null before
	 * use.
	 */
	SeekBar seekBar;

	/**
	 * Syncs the seek bar, times, title and buttons with the service, enabling the bar only while
	 * the service plays this playlist. A -1 position or duration is shown as 0:00. While playing,
	 * it posts progressRunnable with a one second delay.
	 */
	final void refreshSeekBar()
	{
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if(seekBar != null)
		{
			if(audioService != null && isPlayingHere())
			{
				seekBar.setEnabled(true);
				if(audioService.hasAudioItem())
				{
					// The maximum is set before the progress so a progress beyond the old maximum
					// is not cut short.
					seekBar.setMax(audioService.getDuration());
					if(trackTitleView == null)
					{
						setTrackTitle(audioService.getNowPlayingText());
					}
					int currentSeekPos = audioService.getCurrentPosition();
					if(currentSeekPos != -1)
					{
						seekBar.setProgress(currentSeekPos);
						setCurrentTime(TimeFormatter.format(currentSeekPos));
					}
					else
					{
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}

					int audioLength = audioService.getDuration();
					if(audioLength != -1)
					{
						setTotalTime(TimeFormatter.format(audioLength));
					}
					else
					{
						setTotalTime("0:00");
					}

					if(audioService.isPlaying())
					{
						seekBar.postDelayed(progressRunnable, 1000L);
					}
				}
				else
				{
					seekBar.setProgress(0);
				}
				
				// A new listener is attached on each refresh, replacing the previous one.
				seekBar.setOnSeekBarChangeListener(new SeekBarListener5(this));
				
				updatePlayPauseButtons(audioService.isPlaying());
			}
			else
			{
				seekBar.setEnabled(false);
			}
		}
	}
	
	/**
	 * The playlist is handed to the manager before the SAVE intent starts, so the service writes
	 * this playlist to the JSON file; the receiver ignores the PLAYLIST_SAVED reply.
	 */
	final void savePlaylist()
	{
		Intent saveIntent = new Intent("com.zenbetro.mp3.Audio71481.PlaylistManager.action.SAVE", null, Audio71481.this, Audio71481_PlaylistManager.class);
		saveIntent.putExtra("com.zenbetro.mp3.PlaylistManager.extra.FILENAME", "Audio71481_playlist.json");
		Audio71481_PlaylistManager.setPlaylist(playlist);
		startService(saveIntent);
	}

	// Helpers used by the receivers and listeners of this activity.

	static String formatTime(int position)
	{
		return TimeFormatter.format(position);
	}

	static void updateListAdapter(Audio71481 activity, ListView listView)
	{
		activity.updateListAdapter(listView);
	}

	// Whether the file for the given URI is present in the audio cache.
	static boolean isCached(Audio71481 activity, String uri)
	{
		// False for a null or empty URI or an unbound cache service; otherwise checks whether the
		// cache path for the URI exists on disk.
		return activity.audioCacheService != null && uri != null && uri.length() > 0 && new File(activity.audioCacheService.getPath(uri)).exists();
	}

	// Installs the given playlist in the service, keeping the service's current track if it is found in it.
	static void installPlaylist(Audio71481 activity, Playlist playlist)
	{
		if(activity.audioService != null && playlist != null)
		{
			Playlist servicePlaylist = activity.audioService.getPlaylist();
			if(servicePlaylist != null)
			{
				// Look for the currently playing track in the new playlist.
				Playlist.initialize();
				// Compares with activity.playlist, which the receivers set to the new playlist
				// before calling; when it equals the service copy the index search is skipped and
				// only the player state is copied.
				if(!servicePlaylist.isEqualTo(activity.playlist))
				{
					if(!servicePlaylist.isSamePlaylist(playlist))
					{
						// A service playing an unrelated playlist is left alone: no state copy and
						// no setPlaylist.
						return;
					}
					
					// Service playlist and new playlist match. Find the item in the new playlist
					// that should be playing. 
					// Case 1: index of current item in service playlist matches index of 
					// current item in new playlist.
					int currentItemIndex = servicePlaylist.getCurrentIndex();
					// Case 1 keeps the service index when the new playlist has the same item
					// there. Example: service at index 3 whose item moved to 5 after a refresh
					// fails case 1, and case 2 finds it at 5.
					if(currentItemIndex == -1 || !AudioItem.isSame(playlist.getItem(currentItemIndex), activity.audioService.getCurrentItem()))
					{
						// Case 2: look up the service's current item in the new playlist.
						AudioItem currentItem = activity.audioService.getCurrentItem();
						if(currentItem != null)
						{
							currentItemIndex = playlist.indexOf(currentItem);
							// Check just the URIs.
							if(currentItemIndex == -1)
							{
								currentItemIndex = playlist.indexOfUri(currentItem.getUri());
							}
						}
						else
						{
							currentItemIndex = -1;
						}
					}
					
					// An index of -1 from a failed search leaves the new playlist's current index
					// unchanged.
					if(playlist.isValidIndex(currentItemIndex))
					{
						playlist.setCurrentIndex(currentItemIndex);
					}
				}
				
				// Carry the player state over to the new playlist.
				playlist.setPlayerState(activity.audioService.getState());
			}
			
			// Install the new playlist in the service.
			activity.audioService.setPlaylist(playlist);
			
			activity.audioService.clearPendingState();
		}
	}

	static void updatePlayPauseButtons(Audio71481 activity, boolean isPlaying)
	{
		activity.updatePlayPauseButtons(isPlaying);
	}

	static AudioItem clearPendingTrackInfoItem(Audio71481 activity)
	{
		// Returns the value just stored, null.
		activity.pendingTrackInfoItem = null;
		return null;
	}

	static int resetTrackInfoScrollY(Audio71481 activity)
	{
		activity.trackInfoScrollY = 0;
		return 0;
	}

	static TrackInfoTask clearTrackInfoLoader(Audio71481 activity)
	{
		activity.trackInfoLoader = null;
		return null;
	}

	static void setCurrentTime(Audio71481 activity, String time)
	{
		activity.setCurrentTime(time);
	}

	/**
	 * Does nothing until timeCurrentView has been found; the elapsed time is made visible again
	 * when the ticker stops.
	 */
	static void stopBlinking(Audio71481 activity)
	{
		if(activity.progressTicker != null && activity.timeCurrentView != null)
		{
			activity.progressTicker.stop();
			activity.timeCurrentView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Unlike stopBlinking, this finds the seek bar itself if it is not cached.
	 */
	static void resetSeekBar(Audio71481 activity)
	{
		if(activity.seekBar == null)
		{
			activity.seekBar = (SeekBar) activity.findViewById(R.id.seekbar);
		}
		if(activity.seekBar != null)
		{
			activity.seekBar.setProgress(0);
		}
		activity.setCurrentTime("0:00");
	}

	static void startBlinking(Audio71481 activity)
	{
		if(activity.progressTicker != null)
		{
			activity.progressTicker.start();
		}
	}

	// Reflect the playlist and repeat modes in the indicators.
	static void updateModeIndicators(Audio71481 activity)
	{
		activity.updateShuffleIndicator(activity.getShuffleMode());
		activity.updateRepeatIndicator(activity.getRepeatMode());
	}

	static void playFirstTrack(Audio71481 activity)
	{
		activity.playTrackAt(0);
	}

	static boolean clearPlaylistNeedsSync(Audio71481 activity)
	{
		activity.playlistNeedsSync = false;
		return false;
	}

	static PlaybackRequest clearPlaybackRequest(Audio71481 activity)
	{
		activity.pendingRequest = null;
		return null;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	@Override
	public void onBackPressed() 
	{
		ActivityTracker.onBackPressed(this);

		super.onBackPressed();
	}
	
	/**
	 * Play and prev or next act through the service; the shuffle and repeat boxes change the
	 * stored modes and show a toast.
	 */
	@Override
	public void onClick(View view)
	{
		if(view != null)
		{
			int viewId = view.getId();
			if(viewId == R.id.play)
			{
				// Play installs this playlist and starts its current index, or 0 without a
				// playlist; nothing happens before the service is connected.
				if(audioService != null)
				{
					audioService.setPlaylist(playlist);
					audioService.clearPendingState();
					Intent startIntent = new Intent(audioService.getPlayAction(), null, Audio71481.this, audioService.getClass());
					startIntent.putExtra("com.zenbetro.mp3.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
					startIntent.putExtra("com.zenbetro.mp3.extra.PLAYER_TYPE", 0);
					startService(startIntent);
					Analytics.trackEvent("Audio", "Play", "Audio71481");
				}
			}
			else if(viewId == R.id.pause)
			{
				if(audioService != null)
				{
					Intent pauseIntent = new Intent(audioService.getPauseAction(), null, Audio71481.this, audioService.getClass());
					startService(pauseIntent);
				}
			}
			else if(viewId == R.id.stop)
			{
				if(audioService != null)
				{
					Intent stopIntent = new Intent(audioService.getStopAction(), null, Audio71481.this, audioService.getClass());
					startService(stopIntent);
				}
			}
			else if(viewId == R.id.prev)
			{
				// With the service on this playlist, the service changes track; otherwise only
				// this playlist's cursor moves and the rows redraw, without starting playback.
				if(isPlayingHere())
				{
					Intent prevIntent = new Intent(audioService.getPreviousAction(), null, Audio71481.this, audioService.getClass());
					startService(prevIntent);
				}
				else if(playlist != null)
				{
					playlist.moveToPrevious();
					
					BaseAdapter adapter = (BaseAdapter) getListAdapter();
					if(adapter != null)
					{
						adapter.notifyDataSetChanged();
					}
				}
				else
				{
					Toast.makeText(Audio71481.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
			else if(viewId == R.id.next)
			{
				if(isPlayingHere())
				{
					Intent nextIntent = new Intent(audioService.getNextAction(), null, Audio71481.this, audioService.getClass());
					startService(nextIntent);
				}
				else if(playlist != null)
				{
					playlist.moveToNext(AdvanceMode.MANUAL);
					
					BaseAdapter adapter = (BaseAdapter) getListAdapter();
					if(adapter != null)
					{
						adapter.notifyDataSetChanged();
					}
				}
				else
				{
					Toast.makeText(Audio71481.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
			else if(viewId == R.id.indicator_shuffle_box)
			{
				if(getShuffleMode() == PlaylistMode.SEQUENTIAL)
				{
					setShuffleMode(PlaylistMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				}
				else
				{
					setShuffleMode(PlaylistMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			}
			else if(viewId == R.id.indicator_repeat_box)
			{
				RepeatMode repeatMode = getRepeatMode();
				// Each tap cycles OFF, ONE_TRACK, ALL_TRACKS, then back to OFF.
				switch(repeatMode)
				{
				case OFF:
					setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
					break;
				case ONE_TRACK:
					setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
					break;
				case ALL_TRACKS:
					setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
					break;
				}
			}
		}
	}

	/**
	 * The group id picks the action and the item id carries the row position, turned into a
	 * playlist index by adding listOffset. Every handled group returns true even when its checks
	 * fail; item id -1 or an unknown group goes to the superclass.
	 */
	@Override
	public boolean onContextItemSelected(android.view.MenuItem item)
	{
		int itemId = item.getItemId();
		if(itemId != -1)
		{
			Intent intent = null;
			int itemIndex = listOffset + itemId;
			switch(item.getGroupId())
			{
			// Each of the four groups added by onCreateContextMenu is still rechecked against its
			// switch here.
			case 1:
				// Set as Ringtone.
				if(ringtoneEnabled)
				{
					setItemAsRingtone(itemIndex, RingtoneManager.TYPE_RINGTONE);
				}
				return true;
			case 2:
				// Set as notification sound.
				if(notificationEnabled)
				{
					setItemAsRingtone(itemIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				return true;
			case 3:
				// Set as alarm sound.
				if(alarmEnabled)
				{
					setItemAsRingtone(itemIndex, RingtoneManager.TYPE_ALARM);
				}
				return true;
			case 4:
				// Share
				if(shareEnabled)
				{
					if(playlist != null)
					{
						AudioItem selectedItem = playlist.getItem(itemIndex);
						if(selectedItem != null)
						{
							String itemText = buildItemText(selectedItem);
							if(itemText.length() == 0)
							{
								itemText = getString(R.string.listening_to, ActionBarHelper.getAppTitle(this, themeIndex));
							}
							intent = new Intent(Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(Intent.EXTRA_TEXT, itemText);
						}
						else
						{
							Toast.makeText(Audio71481.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
					}
					else
					{
						Toast.makeText(Audio71481.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
					if(intent != null)
					{
						startActivity(intent);
					}
				}
				return true;
			// Only stores the item and opens the progress dialog; onPrepareDialog starts the fetch
			// from pendingTrackInfoItem.
			case 6:
				// Get Track Info
				if(playlist != null)
				{
					AudioItem audioItem = playlist.getItem(itemIndex);
					if(audioItem != null)
					{
						audioItem.getSource().isLiveStream();
						// Show the progress dialog while the track info is loaded.
						pendingTrackInfoItem = audioItem;
						showDialog(DIALOG_GETTING_TRACK_INFO);
					}
				}
				return true;
			case 11:
				// Download and play the selected track.
				if(playlist != null)
				{
					AudioItem selectedItem = playlist.getItem(itemIndex);
					if(selectedItem != null)
					{
						if(selectedItem.isDownloadable())
						{
							if(!selectedItem.getSource().isLiveStream())
							{
								// A bound cache service downloads directly; otherwise the DOWNLOAD
								// intent starts the service with AUTOPLAY true.
								if(audioCacheService != null)
								{
									audioCacheService.download(selectedItem.getUri(), false, true);
								}
								else
								{
									Intent cacheIntent = new Intent("com.zenbetro.mp3.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
									cacheIntent.putExtra("com.zenbetro.mp3.extra.FROM_URI", selectedItem.getUri());
									cacheIntent.putExtra("com.zenbetro.mp3.extra.AUTOPLAY", true);
									startService(cacheIntent);
								}
								Analytics.trackEvent("Audio", "Play", "Audio71481");
							}
						}
					}
				}
				return true;
				
			// Same checks as the group above, but AUTOPLAY is false and no analytics event is
			// sent.
			case 12:
				// Download the selected track.
				if(playlist != null)
				{
					AudioItem selectedItem = playlist.getItem(itemIndex);
					if(selectedItem != null && selectedItem.isDownloadable() && !selectedItem.getSource().isLiveStream())
					{
						if(audioCacheService != null)
						{
							audioCacheService.download(selectedItem.getUri(), false, false);
						}
						else
						{
							Intent cacheIntent = new Intent("com.zenbetro.mp3.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							cacheIntent.putExtra("com.zenbetro.mp3.extra.FROM_URI", selectedItem.getUri());
							cacheIntent.putExtra("com.zenbetro.mp3.extra.AUTOPLAY", false);
							startService(cacheIntent);
						}
					}
				}
				return true;
				
			// Cancelling needs a bound cache service; there is no intent fallback here.
			case 13:
				if(playlist != null && audioCacheService != null)
				{
					AudioItem selectedItem = playlist.getItem(itemIndex);
					if(selectedItem != null)
					{
						audioCacheService.cancelDownload(selectedItem.getUri());
					}
				}
				return true;

			case 14:
				// Play the selected track.
				playTrackAt(itemIndex);
				Analytics.trackEvent("Audio", "Play", "Audio71481");
				return true;
				
			case 15:
				// Play the selected track.
				playTrackAt(itemIndex);
				Analytics.trackEvent("Audio", "Play", "Audio71481");
				return true;
				
			case 16:
				// Pause. Requires that the item selected be the one currently playing.
				if(audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemIndex))
				{
					audioService.clearPendingState();
					audioService.setAutoResume(false);
					Intent audioIntent = new Intent(audioService.getPauseAction(), null, Audio71481.this, audioService.getClass());
					startService(audioIntent);
				}
				return true;
			case 17:
				// Stop. Requires that the item selected be the one currently playing.
				if(audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemIndex))
				{
					audioService.clearPendingState();
					audioService.setAutoResume(false);
					Intent audioIntent = new Intent(audioService.getStopAction(), null, Audio71481.this, audioService.getClass());
					startService(audioIntent);
				}
				return true;
			case 18:
				// Retry playback or download.
				boolean retry = false;
				// Retry rewinds the service to 0 when the row is playing here and resets the
				// cache's saved position for the row's URI to 0; rows redraw only if one of these
				// happened.
				if(audioService != null && playlist != null)
				{
					if(playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemIndex))
					{
						audioService.clearPendingState();
						audioService.setAutoResume(false);
						audioService.seekTo(0);
						if(audioCacheService != null)
						{
							audioCacheService.savePosition(playlist.getUri(itemIndex), 0);
						}
						retry = true;
					}
					else 
					{
						if(audioCacheService != null)
						{
							audioCacheService.savePosition(playlist.getUri(itemIndex), 0);
							retry = true;
						}
					}
					if(retry)
					{
						// Refresh the list view.
						BaseAdapter adapter = (BaseAdapter) getListAdapter();
						if(adapter != null)
						{
							adapter.notifyDataSetChanged();
						}
					}
				}
				return true;
				
			case 19:
				// Remove the selected track from the cache.
				if(playlist != null)
				{
					AudioItem selectedItem = playlist.getItem(itemIndex);
					if(selectedItem != null)
					{
						if(audioCacheService != null)
						{
							audioCacheService.deleteCachedFile(selectedItem.getUri());
						}
						else
						{
							Intent cacheIntent = new Intent("com.zenbetro.mp3.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
							cacheIntent.putExtra("com.zenbetro.mp3.extra.FROM_URI", selectedItem.getUri());
							startService(cacheIntent);
						}
					}
				}
				return true;
			}
		}
		return super.onContextItemSelected(item);
	}

	/**
	 * Inflates the controls, wires click listeners, applies the theme and restores dialog and
	 * title state from the bundle. It then either asks the manager to load a saved playlist,
	 * builds the playlist from resources, or waits for a manager job already running.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		setContentView(R.layout.audio_list);
		
		ViewStub musicControlsStub = (ViewStub) findViewById(R.id.music_controls);
		if(musicControlsStub != null)
		{
			musicControlsStub.setLayoutResource(R.layout.music_controls);
			musicControlsStub.setInflatedId(View.NO_ID);
			View inflatedView = musicControlsStub.inflate();
			if(inflatedView == null)
			{
				musicControlsStub.setVisibility(View.GONE);
			}
			else
			{
				TextView trackTitle =
					(TextView) inflatedView.findViewById(R.id.track_title);
				if(trackTitle != null)
				{
					// A color parse failure is ignored and keeps the layout's color.
					try
					{
						trackTitle.setTextColor(
							ColorParser.parseColor("#bebebe"));
					}
					catch(IllegalArgumentException x) {}
				}
			}
		}
		
		if(playButton == null)
		{
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if(playButton != null)
		{
			playButton.setOnClickListener(this);
		}
		
		if(pauseButton == null)
		{
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if(pauseButton != null)
		{
			pauseButton.setOnClickListener(this);
		}

		ImageButton button = (ImageButton) findViewById(R.id.prev);
		if(button != null)
		{
			button.setOnClickListener(this);
		}

		button = (ImageButton) findViewById(R.id.next);
		if(button != null)
		{
			button.setOnClickListener(this);
		}

		View boxView = findViewById(R.id.indicator_shuffle_box);
		if(boxView != null)
		{
			boxView.setOnClickListener(this);
		}
		boxView = findViewById(R.id.indicator_repeat_box);
		if(boxView != null)
		{
			boxView.setOnClickListener(this);
		}

		Analytics.init(this);

		if(themeIndex == -1)
		{
			themeIndex = ActionBarHelper.getThemeId(this);
		}
		ActionBar actionBar = getSupportActionBar();
		if(actionBar != null)
		{
			ActionBarHelper.setDisplayOptions(actionBar, false, Audio71481.themeHelper.shouldUseHomeAsUp(this, "classic"));
			ActionBarHelper.applyTheme(this, actionBar, themeIndex);
		}
		
		ListView listView = getListView();
		registerForContextMenu(listView);
		
		backgroundImage = (ImageView) findViewById(R.id.background_image);
		if(backgroundImage != null)
		{
			ImageLoader.loadImage(backgroundImage, getResources(), R.drawable.audio71481_background_image);
		}
		View backgroundFrosting = findViewById(R.id.background_frosting);
		if(backgroundFrosting != null)
		{
			backgroundFrosting.setBackgroundColor(0x7F333333);
		}

		// Counts a pending track info fetch as well as a shown dialog.
		boolean trackInfoActive = false;
		if(savedInstanceState != null)
		{
			// Restore the track info state.
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			if(showingTrackInfo)
			{
				trackInfoActive = true;
			}
			pendingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			if(pendingTrackInfoItem != null)
			{
				trackInfoActive = true;
			}
			
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			
			statusText = savedInstanceState.getString("StatusText");
			if(statusText != null)
			{
				setTrackTitle(statusText);
			}
			
			refreshPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		
		playlistNeedsSync = false;
		// A manager job already loading or expanding will deliver its own broadcast, so no new
		// load starts.
		if(!Audio71481_PlaylistManager.isLoadingOrExpanding(this))
		{
			// Load the saved playlist if it can be expanded, otherwise build it from the resources.
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio71481_track_types, R.array.Audio71481_track_files);
			if(playlistExpandable)
			{
				needRefreshAction = true;
				
				// Accept a saved playlist up to a day old, unless track info is being shown.
				long maxCacheAge = DateUtils.DAY_IN_MILLIS;
				if(showingTrackInfo || trackInfoActive)
				{
					maxCacheAge = 0L;
				}
				loadPlaylist(maxCacheAge);
			}
			else
			{
				// Non-expandable playlists are built synchronously with their tracks and shown at
				// once.
				playlist =
					new PlaylistBuilder(this)
					.setFolder("Audio71481/playlist_488280_503402_71481")
					.setTracks(this, R.array.Audio71481_track_files, R.array.Audio71481_track_titles, R.array.Audio71481_track_descriptions, R.array.Audio71481_track_types)
					.setRefreshMode(PlaylistRefreshMode.AUTOMATIC)
					.setPlaylistMode(getShuffleMode())
					.setRepeatMode(getRepeatMode())
					.setOwner(getClass().getName())
					.build();

				updateListAdapter(listView);
			}
		}
		else
		{
			// Only a fresh start recomputes these; after recreation the values restored from the
			// bundle are kept.
			if(savedInstanceState == null)
			{
				playlistExpandable = Playlist.isExpandable(this, R.array.Audio71481_track_types, R.array.Audio71481_track_files);
				needRefreshAction = playlistExpandable;
			}
			if(Audio71481_PlaylistManager.isExpanding(this))
			{
				showRefreshProgress();
			}
		}
		
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		
		ActivityTracker.onActivityCreated(this);
		
		ActivityTracker2.register(this);
		
		// Remember the display rotation.
		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if(display != null)
		{
			lastRotation = display.getRotation();
		}
	}
	
	/**
	 * Item ids are raw list positions, so onContextItemSelected adds listOffset to reach the
	 * playlist index; nothing is added for an invalid index.
	 */
	@Override
	public void onCreateContextMenu(ContextMenu contextMenu, View view, ContextMenu.ContextMenuInfo menuInfo)
	{
		super.onCreateContextMenu(contextMenu, view, menuInfo);
		
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
		int selectedItemIndex = info.position + listOffset;

		if(playlist != null && playlist.isValidIndex(selectedItemIndex))
		{
			AudioItem selectedItem = playlist.getItem(selectedItemIndex);
			if(selectedItem != null)
			{
				contextMenu.setHeaderTitle(selectedItem.getTitle());

				// Track info appears only for a non-null item, and the ringtone entry also needs
				// telephony.
				contextMenu.add(6, info.position, 0, R.string.audio_context_menu_track_info);
			}
			else
			{
				contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			if(ringtoneEnabled && hasTelephony())
			{
				contextMenu.add(1, info.position, 0, R.string.audio_context_menu_ringtone);
			}

			if(notificationEnabled)
			{
				contextMenu.add(2, info.position, 0, R.string.audio_context_menu_notification_sound);
			}

			if(alarmEnabled)
			{
				contextMenu.add(3, info.position, 0, R.string.audio_context_menu_alarm_sound);
			}

			if(shareEnabled)
			{
				contextMenu.add(4, info.position, 0, R.string.audio_context_menu_share);
			}
		}
	}

	private static final int DIALOG_ABOUT = 0; 
	private static final int DIALOG_TRACK_INFO = 2;
	private static final int DIALOG_GETTING_TRACK_INFO = 3;

	/**
	 * Track info and its progress dialog get listeners bound to this activity; unknown ids go to
	 * the superclass.
	 */
	@Override
	protected Dialog onCreateDialog(int id) 
	{
		Dialog dialog;
		switch(id)
		{
		case DIALOG_TRACK_INFO:
			// The inflated view is kept so onPrepareDialog and onSaveInstanceState can reach its
			// children.
			trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
			dialog =
				new AlertDialog.Builder(this)
					.setTitle(R.string.track_info_dialog_title)
					.setView(trackInfoView)
					.setPositiveButton(android.R.string.ok, new DismissLoadingListener(this))
					.setOnCancelListener(new CancelLoadingListener(this))
					.create();
			break;
		case DIALOG_ABOUT:
			dialog = DialogFactory.createDialog(this);
			break;
		case DIALOG_GETTING_TRACK_INFO:
			ProgressDialog progressDialog = new ProgressDialog(this);
			dialog = progressDialog;
			progressDialog.setMessage(getString(R.string.getting_track_info));
			progressDialog.setIndeterminate(true);
			progressDialog.setOnCancelListener(new CancelTrackInfoListener2(this));
			break;
		default:
			dialog = super.onCreateDialog(id);
			break;
		}
		return dialog;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) 
	{
		MenuInflater menuInflater = getSupportMenuInflater();
		menuInflater.inflate(R.menu.audio_list_options_menu, menu);
		
		if(shareMenuEnabled)
		{
			MenuItem shareItem = menu.findItem(R.id.share);
			if(shareItem != null)
			{
				ShareActionProvider shareProvider = (ShareActionProvider) shareItem.getActionProvider();
				if(shareProvider != null)
				{
					shareProvider.setShareHistoryFileName("share_history.xml");
					// The share intent reflects playback at menu creation time.
					shareProvider.setShareIntent(buildShareIntent());
				}
			}
		}
		else
		{
			menu.removeItem(R.id.share);
		}
		
		ActionBarHelper.addMenuItems(menuInflater, menu);

		// The refresh item stays only for expandable playlists, and a spinner requested earlier
		// shows now that the item exists.
		if(needRefreshAction)
		{
			refreshItem = menu.findItem(R.id.refresh);
			if(refreshPending)
			{
				showRefreshProgress();
			}
		}
		else
		{
			refreshItem = null;
			
			menu.removeItem(R.id.refresh);
		}
	
		return super.onCreateOptionsMenu(menu); 
	} 

	/**
	 * Cancels any track info fetch, drops the service reference and clears the background image's
	 * drawables.
	 */
	@Override
	protected void onDestroy()
	{
		ActivityTracker.onActivityDestroyed(this);
		
		super.onDestroy();

		if(trackInfoLoader != null) 
		{
			trackInfoLoader.cancel(true);
			trackInfoLoader = null;
		}
		pendingTrackInfoItem = null;

		this.audioService = null;
		
		if(backgroundImage != null)
		{
			backgroundImage.setImageDrawable(null);
			backgroundImage.setBackgroundDrawable(null);
			backgroundImage = null;
		}
	}

	private ImageView backgroundImage;
	
	/**
	 * Tapping a row plays it at once and logs an analytics event.
	 */
	@Override
	protected void onListItemClick(ListView listView, View view, int listPosition, long id) 
	{
		int itemPosition = listOffset + listPosition;
		if(itemPosition >= 0)
		{
			// Send request to audio service to load the item. 
			playTrackAt(itemPosition);
			Analytics.trackEvent("Audio", "Play", "Audio71481");
		}
		
		super.onListItemClick(listView, view, listPosition, id);
	}

	/**
	 * Shuffle items leave success false, so they also reach ActionBarHelper and the superclass;
	 * repeat items count as handled only with a playlist.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) 
	{
		boolean success = false;
		switch(item.getItemId())
		{
		case R.id.stop:
			if(audioService != null)
			{
				Intent stopIntent = new Intent(audioService.getStopAction(), null, Audio71481.this, audioService.getClass());
				startService(stopIntent);
			}
			success = true;
			break;
		case R.id.refresh:
			// The list position is saved first, because the expansion replaces the adapter's
			// playlist.
			savePlaybackPosition();
			
			expandPlaylist();
			
			Analytics.trackEvent("Audio", "Refresh", "Audio71481");
			Analytics.reportEvent("Audio", "Refresh", null);

			success = true;
			break;
		case R.id.share:
			startActivity(buildShareIntent());
			success = true;
			break;
		case R.id.shuffle_mode_on:
			setShuffleMode(PlaylistMode.SHUFFLE, null);
			break;
		case R.id.shuffle_mode_off:
			setShuffleMode(PlaylistMode.SEQUENTIAL, null);
			break;
		case R.id.repeat_mode_off:
			if(playlist != null)
			{
				setRepeatMode(RepeatMode.OFF, null);
				success = true;
			}
			break;
		case R.id.repeat_mode_single:
			if(playlist != null)
			{
				setRepeatMode(RepeatMode.ONE_TRACK, null);
				success = true;
			}
			break;
		case R.id.repeat_mode_all:
			if(playlist != null)
			{
				setRepeatMode(RepeatMode.ALL_TRACKS, null);
				success = true;
			}
			break;
		case R.id.goto_current_track:
			Toast.makeText(Audio71481.this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			success = true;
			break;
		}
		return success || ActionBarHelper.handleMenuItem(this, item) || super.onOptionsItemSelected(item);
	}

	/**
	 * Saves the list position on every pause and clears the retaining flag.
	 */
	@Override
	protected void onPause()
	{
		ActivityTracker.onActivityPaused(this);
		
		super.onPause();
		
		savePlaybackPosition();

		retainingConfiguration = false;
	}
	
	/**
	 * For track info, fills each section from the trackInfo fields, hiding heading, separator and
	 * text when empty. For the progress dialog, starts the fetch: live streams use InfoFetchTask,
	 * assets open a descriptor under the playlist folder, and other items use RemoteInfoTask; the
	 * task is kept in trackInfoLoader so onDestroy can cancel it.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);
		
		if(id == DIALOG_TRACK_INFO)
		{
			if(showingTrackInfo && trackInfoView != null)
			{
				// Note that the trackInfoView has already been set as the dialog view by 
				// onCreateDialog().
				TextView dialogText = (TextView) trackInfoView.findViewById(R.id.title_text);
				if(dialogText != null)
				{
					if(trackInfoTitle != null && trackInfoTitle.length() > 0)
					{
						dialogText.setText(trackInfoTitle);
					}
					else
					{
						dialogText.setText(getString(R.string.track_has_no_title));
					}
				}

				View artistLabel = trackInfoView.findViewById(R.id.artist_heading);
				View artistSeparator = trackInfoView.findViewById(R.id.artist_line);
				dialogText = (TextView) trackInfoView.findViewById(R.id.artist_text);
				if(trackInfoArtist != null && trackInfoArtist.length() > 0)
				{
					if(artistLabel != null) artistLabel.setVisibility(View.VISIBLE);
					if(artistSeparator != null) artistSeparator.setVisibility(View.VISIBLE);
					if(dialogText != null)
					{
						dialogText.setText(trackInfoArtist);
						dialogText.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if(artistLabel != null) artistLabel.setVisibility(View.GONE);
					if(artistSeparator != null) artistSeparator.setVisibility(View.GONE);
					if(dialogText != null)
					{
						dialogText.setVisibility(View.GONE);
					}
				}
				
				View albumLabel = trackInfoView.findViewById(R.id.album_heading);
				View albumSeparator = trackInfoView.findViewById(R.id.album_line);
				dialogText = (TextView) trackInfoView.findViewById(R.id.album_text);
				if(trackInfoAlbum != null && trackInfoAlbum.length() > 0)
				{
					if(albumLabel != null) albumLabel.setVisibility(View.VISIBLE);
					if(albumSeparator != null) albumSeparator.setVisibility(View.VISIBLE);
					if(dialogText != null)
					{
						dialogText.setText(trackInfoAlbum);
						dialogText.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if(albumLabel != null) albumLabel.setVisibility(View.GONE);
					if(albumSeparator != null) albumSeparator.setVisibility(View.GONE);
					if(dialogText != null)
					{
						dialogText.setVisibility(View.GONE);
					}
				}
				
				View yearLabel = trackInfoView.findViewById(R.id.year_heading);
				View yearSeparator = trackInfoView.findViewById(R.id.year_line);
				dialogText = (TextView) trackInfoView.findViewById(R.id.year_text);
				if(trackInfoYear != null && trackInfoYear.length() > 0)
				{
					if(yearLabel != null) yearLabel.setVisibility(View.VISIBLE);
					if(yearSeparator != null) yearSeparator.setVisibility(View.VISIBLE);
					if(dialogText != null)
					{
						dialogText.setText(trackInfoYear);
						dialogText.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if(yearLabel != null) yearLabel.setVisibility(View.GONE);
					if(yearSeparator != null) yearSeparator.setVisibility(View.GONE);
					if(dialogText != null)
					{
						dialogText.setVisibility(View.GONE);
					}
				}
				
				View shoutcastLabel = trackInfoView.findViewById(R.id.shoutcast_heading);
				View shoutcastSeparator = trackInfoView.findViewById(R.id.shoutcast_line);
				dialogText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
				if(trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
				{
					if(shoutcastLabel != null) shoutcastLabel.setVisibility(View.VISIBLE);
					if(shoutcastSeparator != null) shoutcastSeparator.setVisibility(View.VISIBLE);
					if(dialogText != null)
					{
						dialogText.setText(trackInfoShoutcast);
						dialogText.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if(shoutcastLabel != null) shoutcastLabel.setVisibility(View.GONE);
					if(shoutcastSeparator != null) shoutcastSeparator.setVisibility(View.GONE);
					if(dialogText != null)
					{
						dialogText.setVisibility(View.GONE);
					}
				}
				
				View descriptionLabel = trackInfoView.findViewById(R.id.description_heading);
				View descriptionSeparator = trackInfoView.findViewById(R.id.description_line);
				dialogText = (TextView) trackInfoView.findViewById(R.id.description_text);
				if(trackInfoDescription != null && trackInfoDescription.length() > 0)
				{
					if(descriptionLabel != null) descriptionLabel.setVisibility(View.VISIBLE);
					if(descriptionSeparator != null) descriptionSeparator.setVisibility(View.VISIBLE);
					if(dialogText != null)
					{
						dialogText.setText(trackInfoDescription);
						dialogText.setVisibility(View.VISIBLE);
						
						ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
						if(scrollView != null)
						{
							// Posted to the scroll view's queue, so it runs after this method
							// returns.
							scrollView.post(new ScrollRunnable2(this, scrollView));
						}
					}
				}
				else
				{
					if(descriptionLabel != null) descriptionLabel.setVisibility(View.GONE);
					if(descriptionSeparator != null) descriptionSeparator.setVisibility(View.GONE);
					if(dialogText != null)
					{
						dialogText.setVisibility(View.GONE);
					}
				}
			}
		}
		else if(id == DIALOG_GETTING_TRACK_INFO)
		{
			AudioItem item = pendingTrackInfoItem;
			if(item != null)
			{
				if(item.getSource().isLiveStream())
				{
					// Start loading track info.
					InfoFetchTask streamInfoTask;
					pendingTrackInfoItem = item;
					TrackInfoStreamCallbackAlt callback = new TrackInfoStreamCallbackAlt(this, item);
					streamInfoTask = new InfoFetchTask(callback);
					trackInfoLoader = streamInfoTask;
					streamInfoTask.execute(item.getUri());
				}
				else
				{
					pendingTrackInfoItem = item;
					
					TrackInfoCallback3 callback = new TrackInfoCallback3(this, item);
					
					if(item.isAsset())
					{
						AssetInfoTask task = new AssetInfoTask(callback);
						trackInfoLoader = task;
						try
						{
							AssetFileDescriptor assetFile = null;
							String filename = item.getUri();
							String path = playlist != null ? playlist.getFolder() : "Audio71481/playlist_488280_503402_71481";
							// Example: folder f and URI a.mp3 open f/a.mp3; a null or empty folder
							// opens the URI as is.
							filename = (path != null && !"".equals(path)) ? path + "/" + filename : filename;
							assetFile = getAssets().openFd(filename);
							task.execute(assetFile);
						}
						catch(IOException x)
						{
							x.printStackTrace();
							
							trackInfoLoader = null;
							pendingTrackInfoItem = null;
							
							if(uiHandler != null)
							{
								uiHandler.post(new TrackInfoErrorRunnable5(this, item));
							}
						}
					}
					else
					{
						RemoteInfoTask task = new RemoteInfoTask(callback);
						trackInfoLoader = task;
						task.execute(item.getUri());
					}
				}
			}
			else
			{
				// A missing item shows a toast through the handler and reports an analytics error.
				if(uiHandler != null)
				{
					uiHandler.post(new TrackInfoToastRunnable2(this));
				}
				
				Analytics.reportEvent("Audio", "Show Track Info", "Error (AudioItem null)");
			}
		}
		else if(id == (DIALOG_ABOUT))
		{
			DialogFactory.prepareDialog(dialog);
		}
	}

	/**
	 * Checks the submenu entries matching the stored modes each time the menu opens.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		MenuItem shuffleModeItem = menu.findItem(R.id.shuffle_mode);
		if(shuffleModeItem != null)
		{
			SubMenu shuffleModeMenu = shuffleModeItem.getSubMenu();
			if(shuffleModeMenu != null)
			{
				PlaylistMode mode = getShuffleMode();

				MenuItem option = shuffleModeMenu.findItem(mode == PlaylistMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
				if(option != null)
				{
					option.setChecked(true);
				}
			}
		}
		
		MenuItem repeatModeItem = menu.findItem(R.id.repeat_mode);
		if(repeatModeItem != null)
		{
			SubMenu repeatModeMenu = repeatModeItem.getSubMenu();
			if(repeatModeMenu != null)
			{
				RepeatMode mode = getRepeatMode();
				
				int optionId;
				switch(mode)
				{
				case OFF:
				default:
					optionId = R.id.repeat_mode_off;
					break;
				case ONE_TRACK:
					optionId = R.id.repeat_mode_single;
					break;
				case ALL_TRACKS:
					optionId = R.id.repeat_mode_all;
					break;
				}
				
				MenuItem option = repeatModeMenu.findItem(optionId);
				if(option != null)
				{
					option.setChecked(true);
				}
			}
		}
		
		return super.onPrepareOptionsMenu(menu); 
	}

	/**
	 * For expandable playlists, reads the manager's last status: EXPANDED starts a fresh
	 * expansion, SAVED reloads the saved file, and other statuses do nothing.
	 */
	@Override
	protected void onRestart()
	{
		super.onRestart();
		
		if(playlistExpandable)
		{
			ActivityTracker.onRestart();
			
			PlaylistStatus playlistStatus = Audio71481_PlaylistManager.readStatus(this);
			if(playlistStatus == PlaylistStatus.EXPANDED)
			{
				expandPlaylist();
			}
			else if(playlistStatus == PlaylistStatus.SAVED)
			{
				// Load the saved playlist, accepting it if it is up to a day old.
				loadPlaylist(DateUtils.DAY_IN_MILLIS);
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
		
		// Applied in onResume, once the list view is ready.
		listState = savedInstanceState.getParcelable("listState");
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		
		if(listState != null)
		{
			getListView().onRestoreInstanceState(listState);
			listState = null;
		}
		
		ActivityTracker.onActivityResumed(this);
	}

	@Override
	public Object onRetainNonConfigurationInstance()
	{
		// Returns only what the superclass returns; the flag lasts until the next onPause.
		retainingConfiguration = true;
		return super.onRetainNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		
		listState = getListView().onSaveInstanceState();
		outState.putParcelable("listState", listState);
		
		if(pendingTrackInfoItem != null)
		{
			outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
		}

		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll offset is written only while the dialog view exists; otherwise onCreate reads
		// 0.
		if(showingTrackInfo && trackInfoView != null)
		{
			// Save the scroll position of any track info view currently showing.
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if(scrollView != null)
			{
				trackInfoScrollY = scrollView.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);
		
		// These keys are the ones onCreate reads back.
		outState.putBoolean("StartProgressWhenActionReady", refreshPending);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		
		outState.putString("StatusText", statusText);
	}

	/**
	 * Binds to the service and registers the three receivers before refreshSeekBar, so updates
	 * after that call reach this activity.
	 */
	@Override
	protected void onStart()
	{
		super.onStart();
		
		ActivityTracker.onActivityStarted(this);
		
		ActionBarHelper.updateTheme(getSupportActionBar(), this.themeIndex);
		
		streamMode = PodcastPreferences.getStreamType(this);
		
		// The bind intent uses the START action with player type 0; bindingInProgress blocks a
		// second bind until onStop resets it.
		if(!serviceBound && !bindingInProgress)
		{
			bindingInProgress = true;
			
			Intent bindIntent = new Intent("com.zenbetro.mp3.audio.action.START", null, Audio71481.this, AudioService.class);
			bindIntent.putExtra("com.zenbetro.mp3.extra.PLAYER_TYPE", 0);
			bindService(bindIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
		}

		if(audioServiceReceiver == null)
		{
			IntentFilter audioServiceFilter = new IntentFilter("com.zenbetro.mp3.broadcast.STATE_CHANGED");
			audioServiceFilter.addAction("com.zenbetro.mp3.broadcast.NOW_PLAYING_TEXT_CHANGED");
			audioServiceFilter.addAction("com.zenbetro.mp3.broadcast.POSITION_CHANGED");
			audioServiceFilter.addAction("com.zenbetro.mp3.broadcast.TRACK_CHANGED");
			audioServiceFilter.addAction("com.zenbetro.mp3.broadcast.ERROR");
			audioServiceFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new Audio71481$AudioServiceReceiver(this);
			if(audioServiceReceiver != null)
			{
				registerReceiver(audioServiceReceiver, audioServiceFilter);
			}
		}
		
		if(setRingtoneReceiver == null)
		{
			IntentFilter ringtoneFilter = new IntentFilter("com.zenbetro.mp3.SetRingtoneService.RINGTONE_SET");
			ringtoneFilter.addAction("com.zenbetro.mp3.SetRingtoneService.ERROR");
			ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new Audio71481$SetRingtoneReceiver(this);
			if(setRingtoneReceiver != null)
			{
				registerReceiver(setRingtoneReceiver, ringtoneFilter);
			}
		}
		
		if(playlistManagerReceiver == null)
		{
			IntentFilter loadedFilter = new IntentFilter("com.zenbetro.mp3.Audio71481.PlaylistManager.broadcast.PLAYLIST_LOADED");
			loadedFilter.addAction("com.zenbetro.mp3.Audio71481.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			loadedFilter.addAction("com.zenbetro.mp3.Audio71481.PlaylistManager.broadcast.PLAYLIST_SAVED");
			loadedFilter.addAction("com.zenbetro.mp3.Audio71481.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			loadedFilter.addAction("com.zenbetro.mp3.Audio71481.PlaylistManager.broadcast.ERROR");
			loadedFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new Audio71481$PlaylistManagerReceiver(this);
			if(playlistManagerReceiver != null)
			{
				registerReceiver(playlistManagerReceiver, loadedFilter);
			}
		}
		
		refreshSeekBar();
		
		Analytics.startSession(this, "Audio");
	}

	/**
	 * Saves the playlist unless the manager is already saving or expanding, then unbinds,
	 * unregisters every receiver and drops cached views so the next onStart finds them again.
	 */
	@Override
	protected void onStop()
	{
		super.onStop();
		
		if(playlistExpandable && !Audio71481_PlaylistManager.isSavingOrExpanding(this))
		{
			// Save the playlist for quick loading next time.
			savePlaylist();
		}
		
		if(trackInfoTask != null)
		{
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		
		if(serviceBound)
		{
			unbindService(audioServiceConnection);
			serviceBound = false;
			bindingInProgress = false;
		}
		
		if(audioServiceReceiver != null)
		{
			unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		
		if(setRingtoneReceiver != null)
		{
			unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}
		
		if(playlistManagerReceiver != null)
		{
			unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}
		
		trackTitleView = null;
		seekBar = null;
		
		// Also clears refreshPending, so a spinner request does not carry over to the next start.
		hideRefreshProgress();
		
		ActivityTracker.onActivityStopped(this);
	
		Analytics.endSession(this);
	}

	@Override
	protected void onUserLeaveHint()
	{
	}

}
