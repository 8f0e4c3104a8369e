/*
 * Shows one playlist of audio tracks with play, pause, previous, next, shuffle and repeat
 * controls, plus a context menu for ringtones, sharing and track info. Playback runs in
 * AudioService, bound in onStart and driven with intents; its broadcasts, and those of the
 * playlist manager and ringtone service, return through three receivers registered in onStart and
 * unregistered in onStop. The playlist is built from resource arrays or loaded and expanded by
 * Audio68415_PlaylistManager, handed over through that class's static playlist slot. Shuffle and
 * repeat modes live in shared preferences and are copied to both the activity's and the service's
 * playlist.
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
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Parcelable;
import android.telephony.TelephonyManager;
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
import android.widget.ListAdapter;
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

/**
 * List of audio tracks
 */

public class Audio68415 
	extends SherlockListActivity
	implements View.OnClickListener
	{
	
	// Preference keys
	private static final String PLAYLIST_MODE_PREF = "PLAYLIST_MODE";
	/**
	 * Preference keys in the PREFS_FILENAME file; their values are enum constant names, read back
	 * with valueOf by getShuffleMode and getRepeatMode.
	 */
	private static final String REPEAT_MODE_PREF = "REPEAT_MODE";

	// Dialog IDs
	private static final int DIALOG_ABOUT = 0;
	/**
	 * Used with showDialog; onCreateDialog builds each dialog and onPrepareDialog fills it in.
	 */
	private static final int DIALOG_TRACK_INFO = 2;
	/**
	 * Progress dialog shown while a track's info loads; preparing it is what starts the load task.
	 */
	private static final int DIALOG_GETTING_TRACK_INFO = 3;

	// Action bar theme
	private static HomeUpState themeHelper = new HomeUpState();
	/**
	 * -1 means not yet resolved; onCreate asks ActionBarHelper for the theme only in that case.
	 */
	int themeId = -1;
	
	// Stream type from the podcast preferences
	private StreamType sourceMode = StreamType.STREAM;

	// File name of the playlist that can be modified by the user
	private static final String STORED_PLAYLIST_FILENAME = "Audio68415_playlist.json";
	
	// Preferences file
	private static final String PREFS_FILENAME = "com.zenbetro.mp3.AudioActivity";
	
	// References to UI elements
	TextView currentTimeView;
	/**
	 * Views are looked up lazily by the setters that use them and cached in these fields.
	 */
	private TextView totalTimeView;
	/**
	 * Package-visible so the receivers can reset it; refreshPlaybackUi reassigns it on every call
	 * and onStop clears it.
	 */
	SeekBar seekBar;
	/**
	 * Cleared by playTrack and onStop so setTrackTitle and refreshPlaybackUi look it up again.
	 */
	private TextView trackTitleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageView backgroundImage;
	
	// Reused toast
	private Toast toast = null;
	
	// The list of tracks
	Playlist playlist;

	// If playlist could be expanded, keep track of whether it needs to be refreshed
	private boolean playlistExpandable;

	// Receives playlist manager broadcasts
	private Audio68415$PlaylistManagerReceiver playlistManagerReceiver;
	
	// Whether to sync playback when the list is next updated
	boolean playlistNeedsSync;

	// Keep track of media service binding state
	private final Handler mainHandler = new Handler();
	/**
	 * Every use is null-checked, since the service may not be connected; onDestroy drops the
	 * reference.
	 */
	AudioService audioService;
	/**
	 * Cleared together with bindRequested in onStop after unbinding.
	 */
	boolean serviceBound = false;
	/**
	 * Set when a bind is started so onStart and playTrack do not bind twice; onStop clears it only
	 * when the bind had completed.
	 */
	private boolean bindRequested = false;
	private ServiceConnection playerConnection = new AudioServiceConnection(this);
	private Audio68415$AudioServiceReceiver audioServiceReceiver;
	
	// Cache
	AudioCacheService cacheService;
	/**
	 * Cache service and its binding flags; when no service is bound, context-menu actions fall
	 * back to sending intents to AudioCacheService.
	 */
	boolean cacheServiceBound;
	boolean cacheBindRequested = false;
	private ServiceConnection cacheConnection = new CacheServiceConnection(this);

	// Save/restore the list state
	private Parcelable savedListState;
	
	// Periodically update the seek bar wherever we are
	ProgressTicker progressTicker = new ProgressTicker(new BlinkTask(this));
	// Blink phase: whether the next step shows the current time again
	boolean blinkVisible;
	/**
	 * Posted on the seek bar one second after a refresh while the service is playing.
	 */
	Runnable seekBarUpdater = new ProgressUpdater(this);
	
	// Loading track info
	AudioItem pendingTrackItem;
	/**
	 * Task loading the pending item's info; onDestroy cancels it.
	 */
	TrackInfoTask loadTask;
	
	/**
	 * Whether the refresh menu item is kept; set when the playlist is expandable and saved in the
	 * bundle.
	 */
	private boolean needRefreshAction; // Does the current playlist need refresh?
	/**
	 * Null while no options menu exists or while the playlist needs no refresh action.
	 */
	private MenuItem refreshMenuItem; // Refresh menu item can start & stop animations
	/**
	 * Set when the refresh indicator is requested before the options menu exists;
	 * onCreateOptionsMenu then shows it. Saved across recreation in the bundle.
	 */
	private boolean startProgressWhenReady; // reentrant for restoring state

	// Broadcast updates about setting ringtone, alarm, notification sound
	private Audio68415$SetRingtoneReceiver ringtoneReceiver;
	
	// Keep info popup's state
	boolean showingTrackInfo;
	/**
	 * Contents of the track info dialog, saved in onSaveInstanceState and restored in onCreate so
	 * the dialog can be refilled after recreation.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	int trackInfoScrollY;
	private View trackInfoView;
	
	// Keep track of state
	String statusText;
	
	// Offset from list positions to playlist indexes
	private int listOffset;
	
	// Background task cancelled on stop
	private CacheRefreshTask cacheRefreshTask;
	
	// Whether a configuration change is retaining this instance
	private boolean configRetained;
	
	// Context menu features
	private boolean ringtoneEnabled = true;
	/**
	 * Switches for the context-menu actions; ringtone, notification, alarm and share are each
	 * checked both when the menu is built and when a choice is handled, showShareAction only for
	 * the options menu.
	 */
	private boolean notificationEnabled = true;
	private boolean alarmEnabled = true;
	private boolean shareEnabled = true;
	private boolean showShareAction = true;

	// Display rotation at creation
	private int screenRotation = -1;
	
	/**
	 * Initialize the UI elements
	 */
	@Override
	public void onCreate(Bundle savedInstanceState)
		{
		// The layout must be set before any findViewById below; each view lookup is null-checked
		// so a layout lacking a control still opens.
		super.onCreate(savedInstanceState);
        setContentView(R.layout.audio_list);
        
        // Inflate the music controls
        final ViewStub controlsStub = (ViewStub) findViewById(R.id.music_controls);
        if (controlsStub != null)
        	{
            controlsStub.setLayoutResource(R.layout.music_controls);
            // NO_ID leaves the inflated view with its own id, so the ids inside the controls layout
            // stay reachable.
            controlsStub.setInflatedId(ViewStub.NO_ID);
            // inflate swaps the stub for the controls layout before any of its views are looked
            // up.
            View inflated = controlsStub.inflate();
            if (inflated == null)
            	{
            	// Stub not inflated: hide it
            	controlsStub.setVisibility(View.GONE);
            	}
            else
            	{
            	// Set the title text color
				TextView titleText = (TextView) inflated.findViewById(R.id.track_title);
				if (titleText != null)
					{
					try
						{
						// If ColorParser rejects the string, the title keeps its layout color.
						titleText.setTextColor(ColorParser.parseColor("#bebebe"));
						}
					catch (IllegalArgumentException e)
						{
						// Ignore
						}
					}
				}
        	}

        // Set up button click handlers
        if (playButton == null)
        	{
        	// All these controls route to onClick, which tells them apart by view id.
        	playButton = (ImageButton) findViewById(R.id.play);
        	}
        if (playButton != null)
        	{
        	playButton.setOnClickListener(this);
			}
        if (pauseButton == null)
        	{
        	pauseButton = (ImageButton) findViewById(R.id.pause);
        	}
        if (pauseButton != null)
        	{
        	pauseButton.setOnClickListener(this);
			}
        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null)
        	{
        	prevButton.setOnClickListener(this);
			}
        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null)
        	{
        	nextButton.setOnClickListener(this);
			}
        
        View shuffleBox = findViewById(R.id.indicator_shuffle_box);
        if (shuffleBox != null)
        	{
        	shuffleBox.setOnClickListener(this);
			}
        
        View repeatBox = findViewById(R.id.indicator_repeat_box);
        if (repeatBox != null)
        	{
        	repeatBox.setOnClickListener(this);
			}

        // Record a visit to this page
        Analytics.init(this);

        // Customize the action bar
		if (themeId == -1)
			themeId = ActionBarHelper.getThemeId((Context) this);
		final ActionBar actionBar = getSupportActionBar();
		if (actionBar != null)
			{
			final boolean hasExternalCustomContent = false;
			ActionBarHelper.setDisplayOptions(actionBar, hasExternalCustomContent, themeHelper.shouldUseHomeAsUp(this, "classic"));
			ActionBarHelper.applyTheme(this, actionBar, themeId);
			}
		
		// Register the list for context menus
		final ListView listView = getListView();
		// Long-pressing a row calls onCreateContextMenu; choices arrive in onContextItemSelected.
		registerForContextMenu(listView);

		// set background image
		backgroundImage = (ImageView) findViewById(R.id.background_image);
		if (backgroundImage != null)
			{
			// Background drawable loaded through ImageLoader; onDestroy clears it from the view.
			ImageLoader.loadImage(backgroundImage, getResources(), R.drawable.audio68415_background_image);
			}
		View frosting = findViewById(R.id.background_frosting);
		if (frosting != null)
			{
			// ARGB color: alpha 0x7f, about half opaque, over grey 0x333333.
			frosting.setBackgroundColor(0x7f333333);
			}
		
		// Restore UI state
		boolean needTrackInfo = false;
		if (savedInstanceState != null)
			{
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			pendingTrackItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			// The info dialog needs rebuilding if a load was pending or the dialog was showing.
			needTrackInfo = pendingTrackItem != null ? true : showingTrackInfo;
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null)
				{
				// Restores the title text saved in the bundle before the service reports again.
				setTrackTitle(statusText);
				}
			// These three flags decide the refresh item and its indicator once the options menu is
			// created.
			startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
			}
		
		// Get the current playlist
		playlistNeedsSync = false;
		// When the manager is already loading or expanding, the list is left to its reply
		// broadcast; otherwise this chooses between loading a saved list and building a fixed one
		// from resources.
		if (!Audio68415_PlaylistManager.isLoadingOrExpanding(this))
			{
			// There's no playlist saved yet - load or expand immediately
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio68415_track_types, R.array.Audio68415_track_files);
			if (playlistExpandable)
				{
				// Playlist can be expanded - need to refresh the data
				needRefreshAction = true;
				// Maximum age for the saved list: 24 × 60 × 60 × 1000 = 86,400,000 ms normally,
				// but 0 when the track info dialog was showing or pending.
				loadPlaylist(!showingTrackInfo && !needTrackInfo ? 24L * 60L * 60L * 1000L : 0L); // 24 hours
				}
			else
				{
				// Playlist is static - no need to expand now
				playlist = new PlaylistBuilder(this)
					.setFolder("Audio68415/playlist_488280_503402_68415")
					.setTracks(this, R.array.Audio68415_track_files,
							R.array.Audio68415_track_titles,
							R.array.Audio68415_track_descriptions,
							R.array.Audio68415_track_types)
					.setRefreshMode(PlaylistRefreshMode.AUTOMATIC)
					.setPlaylistMode(getShuffleMode())
					.setRepeatMode(getRepeatMode())
					.setOwner(getClass().getName())
					.build();
				// Built inline from the resource arrays, so it is shown at once without waiting
				// for the manager.
				updateListView(listView);
				}
			}
		else
			{
			// Load the saved playlist
			if (savedInstanceState == null)
				{
				// On a recreation these flags come from the bundle instead.
				playlistExpandable = Playlist.isExpandable(this, R.array.Audio68415_track_types, R.array.Audio68415_track_files);
				needRefreshAction = playlistExpandable;
				}
			if (Audio68415_PlaylistManager.isExpanding(this))
				{
				// A running expansion gets its indicator, deferred until the menu exists if
				// needed.
				showRefreshIndicator();
				}
			}

		// Set volume control stream type
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// Register with the activity trackers
		ActivityTracker.onActivityCreated(this);
		ActivityTracker2.register(this);
		
		// Remember the display rotation
		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null)
			{
			screenRotation = display.getRotation();
			}
		}
	
	/**
	 * Load playlist
	 * @param maxAgeMillisecs The oldest acceptable age of the playlist, in milliseconds
	 */
	private void loadPlaylist(long maxAgeMillisecs)
		{
		// Asks the playlist manager service to load the stored playlist file, accepting it only up
		// to maxAgeMillisecs old. PlaylistManagerReceiver handles the PLAYLIST_LOADED and
		// PLAYLIST_NOT_LOADED replies, the latter by starting an expansion.
		Intent intent = new Intent("com.zenbetro.mp3.Audio68415.PlaylistManager.action.LOAD",
				null,
				this,
				Audio68415_PlaylistManager.class);
		intent.putExtra("com.zenbetro.mp3.PlaylistManager.extra.FILENAME", STORED_PLAYLIST_FILENAME);
		intent.putExtra("com.zenbetro.mp3.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillisecs);
		this.startService(intent);
		}
	
	/**
	 * Shows the activity's playlist, creating the PlaylistAdapter on the first call and afterwards
	 * swapping the list into the existing adapter. The scroll position written by saveListPosition
	 * is then restored from this activity's own preferences.
	 */
	void updateListView(ListView listView)
		{
		if (listView != null)
			{
			if (getListAdapter() == null)
				{
				// Create a new view
				ListAdapter listAdapter = new PlaylistAdapter(this,
						playlist,
						R.layout.audio_list_row_audio68415);
				setListAdapter(listAdapter);
				}
			else
				{
				// View exists: just update playlist
				PlaylistAdapter listAdapter = (PlaylistAdapter) getListAdapter();
				if (listAdapter != null)
					{
					listAdapter.setPlaylist(playlist);
					}
				}				
			SharedPreferences settings = getPreferences(MODE_PRIVATE);
			if (settings != null)
				{
				int listIndex = settings.getInt("listIndex", 0);
				int listTop = settings.getInt("listTop", 0);
				// Defaults to row 0 at offset 0 when nothing was saved.
				getListView().setSelectionFromTop(listIndex, listTop);
				}
			// Runs only when playlistNeedsSync is set: if the service is idle, playback starts at
			// track 0, and the flag is cleared either way.
			if (playlistNeedsSync && (playlist != null) && (audioService != null))
				{
				boolean isSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isIdle() || (audioService.isIdle() && !isSamePlaylist))
					{
					playTrack(0);
					}
				playlistNeedsSync = false;
				}
			}
		}
	
	/**
	 * Update the image in the toolbar
	 */
	void updateShuffleIndicator(PlaylistMode mode)
		{
		// Any mode but SHUFFLE shows the shuffle-off icon.
		ImageView shuffleIndicator = (ImageView) findViewById(R.id.indicator_shuffle);
		if (shuffleIndicator != null)
			{
			switch (mode)
				{
				case SEQUENTIAL:
					shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_shuffle_off));
					break;
				case SHUFFLE:
					shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_shuffle_on));
					break;
				default:
					shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_shuffle_off));
					break;
				}
			}
		}
	
	/**
	 * Update the playlist shuffle mode
	 */
	private void setShuffleMode(PlaylistMode mode, String toastMessage)
		{
		// Update direct reference to playlist
		if (playlist != null)
			{
			// Sets and persists a shuffle mode. The activity's list is set and, for SHUFFLE,
			// reshuffled first; the service's list is then set too and reshuffled only when its
			// order differs from the activity's list. Example: switching to SHUFFLE while the
			// service's list already has the activity list's new order leaves the service's order
			// as is. Preferences are written even when there is no playlist.
			playlist.setPlaylistMode(mode);
			
			// Re-shuffle the playlist
			if (mode == PlaylistMode.SHUFFLE)
				{
				playlist.shuffle();
				}
			}
		
		// Keep track of currently-playing playlist, this allows services to update
		AudioService serviceRef = (audioService);
		Playlist trackList = serviceRef != null ? serviceRef.getPlaylist() : null;
		if (trackList != null)
			{
			trackList.setPlaylistMode(mode);
			
			// Re-shuffle the service's playlist unless it has this list's order
			if (	((mode == PlaylistMode.SHUFFLE))
				&&	  (playlist != null ? !trackList.hasSameOrder(playlist) : true))
				{
				trackList.shuffle();
				}
			}

		// Update display icon
		updateShuffleIndicator(mode);
		
		// Update shuffle mode preferences
		SharedPreferences settings = getSharedPreferences(PREFS_FILENAME, MODE_PRIVATE);
		if (settings != null)
			{
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null)
				{
				// Stored as the enum name so getShuffleMode can turn it back with valueOf; commit
				// writes synchronously.
				editor.putString(PLAYLIST_MODE_PREF, mode.name());
				editor.commit();
				}
			}

		// Menu selections pass null and so change the mode without a toast; the toolbar toggle
		// passes a message.
		if ((toastMessage != null) && (toastMessage.length() > 0))
			{
			showToast(toastMessage);
			}
		}
	
	/**
	 * Update the image in the toolbar
	 */
	void updateRepeatIndicator(RepeatMode mode)
		{
		// ONE_TRACK and ALL_TRACKS get their own icons; every other mode shows repeat-off.
		ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeatIndicator != null)
			{
			switch (mode)
				{
				case OFF:
					repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_repeat_off));
					break;
				case ONE_TRACK:
					repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_repeat_one));
					break;
				case ALL_TRACKS:
					repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_repeat_all));
					break;
				default:
					repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_repeat_off));
					break;
				}
			}
		}
	
	/**
	 * Update the preference
	 */
	private void setRepeatMode(RepeatMode mode, String toastMessage)
		{
		// Sets and persists a repeat mode on the service, the activity's list, the icon and
		// preferences, in that order; unlike shuffle, the service's mode is set through the
		// service itself rather than its playlist.
		if (audioService != null)
			{
			audioService.setRepeatMode(mode);
			}
		if (playlist != null)
			{
			playlist.setRepeatMode(mode);
			}
		updateRepeatIndicator(mode);

		// Update repeat mode preferences
		SharedPreferences settings = getSharedPreferences(PREFS_FILENAME, MODE_PRIVATE);
		if (settings != null)
			{
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null)
				{
				editor.putString(REPEAT_MODE_PREF, mode.name());
				editor.commit();
				}
			}

		if ((toastMessage != null) && (toastMessage.length() > 0))
			{
			showToast(toastMessage);
			}
		}

	/**
	 * Show a message in the reused toast
	 * @param message
	 */
	private void showToast(String message)
		{
		// One Toast is created on first use and reused, so a new message replaces the text of the
		// one still showing; null or empty messages are ignored.
		if ((message != null) && (message.length() > 0))
			{
			if (toast == null)
				{
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
				}
			if (toast != null)
				{
				toast.setText(message);
				toast.show();
				}
			}
		}
	
	/**
	 * Update playback state
	 */
	void updatePlayPauseButtons(boolean isActive)
		{
		// Set play/pause button's state only while playing current playlist
		boolean isPlaying = isActive && isPlayingPlaylist();
		// Exactly one of play and pause is visible: pause only when isActive is true and the
		// service is playing this activity's playlist. Example: isActive true while another
		// playlist plays shows play.
		if (playButton == null) playButton = (ImageButton) findViewById(R.id.play);
		if (playButton != null)
			{
			if (isPlaying)
				{
				playButton.setVisibility(View.GONE);
				}
			else
				{
				playButton.setVisibility(View.VISIBLE);
				}
			}
		if (pauseButton == null) pauseButton = (ImageButton) findViewById(R.id.pause);
		if (pauseButton != null)
			{
			if (isPlaying)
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
	 * Whether the cache holds a local copy of the given track
	 */
	boolean isCached(String uri)
		{
		// True only with a bound cache service and a non-empty uri whose cache path exists as a
		// file.
		return (cacheService != null)
			&&	(uri != null)
			&&	(uri.length() > 0)
			&&	new File(cacheService.getPath(uri)).exists();
		}
	
	/**
	 * Start playing a track
	 * @param whichTrack The zero-based index (relative to unfiltered playlist)
	 */
	void playTrack(int whichTrack)
		{
		// Selects whichTrack, a zero-based playlist index, then, with a connected service, hands
		// it the playlist and sends a play intent carrying that index. The adapter needs an item
		// at the same position; without a service nothing is sent.
		if (playlist != null)
			playlist.setCurrentIndex(whichTrack);
			
		// Sanity check: there must be a selected track
		AudioItem item = (AudioItem) getListAdapter().getItem(whichTrack);
		if (item != null)
			{
			if (audioService != null)
				{
				audioService.setPlaylist(playlist);
				audioService.clearPendingState();
				audioService.setAutoResume(false);
				// Play, pause, stop, previous and next are delivered with startService to the
				// service's own class, using action strings the service supplies.
				Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				intent.putExtra("com.zenbetro.mp3.extra.TRACK_INDEX", whichTrack);
				startService(intent);
				// Cleared so the next setTrackTitle looks the view up again.
				trackTitleView = null;
				// Not yet bound: bind with the same intent; already bound: refresh the seek bar
				// and buttons now.
				if (!serviceBound)
					{
					bindRequested = true;
					bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
					}
				else
					{
					refreshPlaybackUi();
					}
				}
			}
		}
	
	/**
	 * Hand a new playlist to the audio service, keeping its current track
	 * @param newList
	 */
	void mergePlaylist(Playlist newList)
		{
		// Hands newList to the service while keeping its current track. If the service's list is
		// not equal to the activity's, it must be the same playlist as newList, or the method
		// returns and the service is left untouched; the service's index is then kept when newList
		// holds the service's current item there, otherwise the item is searched by identity and
		// then by uri. Example: the service is at index 2 on item X and newList has X at 5; isSame
		// fails at 2, indexOf gives 5, and newList is set to 5.
		AudioService serviceRef = (audioService);
		if ((serviceRef != null) && (newList != null))
			{
			Playlist oldList = serviceRef.getPlaylist();
			if (oldList != null)
				{
				Playlist.initialize();
				if (!oldList.isEqualTo(playlist))
					{
					// The service's playlist is a different list
					if (!oldList.isSamePlaylist(newList))
						{
						return;
						}
					// Find the service's current track in the new list
					int selectedTrack = oldList.getCurrentIndex();
					if ((selectedTrack == -1)
						|| !AudioItem.isSame(newList.getItem(selectedTrack), serviceRef.getCurrentItem()))
						{
						// List positions don't match: try looking for current item
						AudioItem selectedItem = serviceRef.getCurrentItem();
						selectedTrack = selectedItem != null ? newList.indexOf(selectedItem) : -1;
						if (selectedTrack == -1)
							{
							selectedTrack = selectedItem != null ? newList.indexOfUri(selectedItem.getUri()) : -1;
							}
						}
					// When isValidIndex rejects the found index, newList keeps its own current
					// index.
					if (newList.isValidIndex(selectedTrack))
						{
						newList.setCurrentIndex(selectedTrack);
						}
					}
				// The service's player state is copied onto newList both when the lists were equal
				// and when a match was searched.
				newList.setPlayerState(serviceRef.getState());
				}
			serviceRef.setPlaylist(newList);
			serviceRef.clearPendingState();
			}
		}
	
	/**
	 * Show the total track time
	 * @param seekPosition
	 */
	private void setTotalTime(String seekPosition)
		{
		if (totalTimeView == null)
			totalTimeView = (TextView) findViewById(R.id.time_total);
		if (totalTimeView != null)
			{
			totalTimeView.setText(seekPosition);
			}
		}

	/**
	 * Get the localized name for a type of ringtone setting
	 * @param ringtoneType
	 * @return
	 * @throws IllegalArgumentException if the ringtone type is not valid
	 */
	private String ringtoneTypeName(int ringtoneType)
		{
		// Only the three RingtoneManager types have names; any other value throws
		// IllegalArgumentException.
		String ringtoneName;
		switch (ringtoneType)
			{
			case RingtoneManager.TYPE_RINGTONE:
				ringtoneName = getString(R.string.ringtone);
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				ringtoneName = getString(R.string.notification_sound);
				break;
			case RingtoneManager.TYPE_ALARM:
				ringtoneName = getString(R.string.alarm_sound);
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + ringtoneType);
			}
		return ringtoneName;
		}
	
	/**
	 * Send the ringtone to the service for processing
	 * @param itemIndex Which ringtone, counted from the unfiltered list of audio tracks
	 * @param ringtoneType The type of resource: ringtone, alarm, or notification sound
	 */
	private void setRingtoneFromTrack(int itemIndex, int ringtoneType)
		{
		// Sanity checks
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
			{
			// Checks in order: external storage mounted, a playlist, a valid index, not a live
			// stream, and for TYPE_RINGTONE a phone radio; each failure shows a long toast, and
			// only passing all of them starts SetRingtoneService.
			if (playlist != null)
				{
		    	AudioItem audioItem = playlist.isValidIndex(itemIndex) ? playlist.getItem(itemIndex) : null;
		    	if (audioItem != null)
					{
	    			if (audioItem.getSource().isLiveStream())
		    			{
		    			Toast.makeText(this, getString(R.string.unable_to_set_live_stream, ringtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
		    			}
	    			else if (!hasTelephony() && (ringtoneType == RingtoneManager.TYPE_RINGTONE))
	    				{
	    				Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
	    				}
		    		else
						{
						// Send action to service for processing
						Intent intent = new Intent(this, SetRingtoneService.class);
				    	// The item, its folder and the ringtone type travel as intent extras;
				    	// SetRingtoneReceiver receives the result broadcasts.
				    	intent.putExtra("com.zenbetro.mp3.SetRingtoneService.AUDIO_ITEM", audioItem);
				    	intent.putExtra("com.zenbetro.mp3.SetRingtoneService.AUDIO_FOLDER", playlist.getFolder());
						intent.putExtra("com.zenbetro.mp3.SetRingtoneService.RINGTONE_TYPE", ringtoneType); // one of RingtoneManager.TYPE_*
						startService(intent);
						}
					}
				else
		    		{
					// Notify the user
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
		    		}
				}
			else
				{
				// There's no playlist
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
		else
			{
    		Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, ringtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
			}
    	}
	
	/**
	 * Show the current playback time
	 * @param seekPosition
	 */
	final void setCurrentTime(String seekPosition)
		{
		if (currentTimeView == null)
			currentTimeView = (TextView) findViewById(R.id.time_current);
		if (currentTimeView != null)
			{
			currentTimeView.setText(seekPosition);
			}
		}
	
	/**
	 * Update the current track info
	 * @param text
	 */
	final void setTrackTitle(String text)
		{
		// Stored before the view lookup so the text is kept, and saved in the bundle, even while
		// the view is missing; the receivers compare against it.
		statusText = text;
		if (trackTitleView == null)
			trackTitleView = (TextView) findViewById(R.id.track_title);
		if (trackTitleView != null)
			{
			trackTitleView.setText(text);
			}
		}

	/**
	 * Download and expand the playlist
	 */
	final void expandPlaylist()
		{
		// Expansion starts from a playlist built without tracks but with the folder and current
		// modes, placed in the manager's static slot, plus the resource ids of the track arrays;
		// the manager is asked to save the result to the stored file. The PLAYLIST_EXPANDED reply
		// is handled by PlaylistManagerReceiver.
		Intent intent = new Intent("com.zenbetro.mp3.Audio68415.PlaylistManager.action.EXPAND",
				null,
				getApplicationContext(),
				Audio68415_PlaylistManager.class);
		Playlist testPlaylist = new PlaylistBuilder(this)
			.setFolder("Audio68415/playlist_488280_503402_68415")
			.setRefreshMode(PlaylistRefreshMode.AUTOMATIC)
			.setPlaylistMode(getShuffleMode())
			.setRepeatMode(getRepeatMode())
			.setOwner(getClass().getName())
			.build();
		if (testPlaylist != null)
			{
			Audio68415_PlaylistManager.setPlaylist(testPlaylist);
			intent.putExtra("com.zenbetro.mp3.PlaylistManager.extra.FILES_RES_ID", R.array.Audio68415_track_files);
			intent.putExtra("com.zenbetro.mp3.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio68415_track_titles);
			intent.putExtra("com.zenbetro.mp3.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio68415_track_descriptions);
			intent.putExtra("com.zenbetro.mp3.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio68415_track_types);
			intent.putExtra("com.zenbetro.mp3.PlaylistManager.extra.FILENAME", STORED_PLAYLIST_FILENAME);
			intent.putExtra("com.zenbetro.mp3.PlaylistManager.extra.SAVE_AFTER_EXPANDING",true);
			startService(intent);
			showRefreshIndicator();
			}
		else
			{
			// The builder gave no list: report it and redraw the list view with the current
			// playlist.
			Toast.makeText(this, R.string.unable_to_expand_playlist, Toast.LENGTH_LONG).show();
			updateListView(getListView());
			}
		}
	
	final RepeatMode getRepeatMode()
		{
		// Read from preferences with OFF as the default. Because valueOf either returns a constant
		// or throws, the fallback below runs only when getSharedPreferences returns null; a stored
		// name that is not a constant throws.
		RepeatMode mode = null;
		SharedPreferences settings = getSharedPreferences(PREFS_FILENAME, MODE_PRIVATE);
		if (settings != null)
			{
			mode = RepeatMode.valueOf(settings.getString(REPEAT_MODE_PREF, RepeatMode.OFF.name()));
			}
		if (mode == null)
			{
			// Get the mode from the playlist or the service
			if (playlist != null)
				{
				mode = playlist.getRepeatMode();
				}
			else if (audioService != null)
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


	final PlaylistMode getShuffleMode()
		{
		// Same scheme as getRepeatMode, with SEQUENTIAL as the default.
		PlaylistMode mode = null;
		SharedPreferences settings = getSharedPreferences(PREFS_FILENAME, MODE_PRIVATE);
		if (settings != null)
			{
			mode = PlaylistMode.valueOf(settings.getString(PLAYLIST_MODE_PREF, PlaylistMode.SEQUENTIAL.name()));
			}
		if (mode == null)
			{
			// Get the mode from the playlist or the service
			if (playlist != null)
				{
				mode = playlist.getPlaylistMode();
				}
			else if (audioService != null)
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
	 * Save the current list position
	 */
	private void saveListPosition()
		{
		// Read the current list position
		int listIndex = getListView().getFirstVisiblePosition();
		// Position is the first visible row and its top edge in pixels. Example: row 5 partly
		// scrolled out by 12 px gives listIndex 5 and listTop -12, which updateListView passes to
		// setSelectionFromTop.
		View listTopView = getListView().getChildAt(0);
		int listTop = listTopView == null ? 0 : listTopView.getTop();

		// Save it to the default state
		SharedPreferences settings = getPreferences(MODE_PRIVATE);
		if (settings != null)
			{
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null)
				{
				editor.putInt("listIndex", listIndex);
				editor.putInt("listTop", listTop);
				if (playlist != null)
					{
					// The player state and current index are stored as well, in the same activity
					// preferences.
					editor.putString("playerState", playlist.getPlayerState().name());
					editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
				editor.commit();
				}
			}
		}
	
	/**
	 * Bring the cache states of the list's tracks in line, in the background
	 */
	void scheduleCacheRefresh()
		{
		// A new task on each call; only the latest is kept, and onStop cancels it.
		cacheRefreshTask = new CacheRefreshTask();
		cacheRefreshTask.audio = this;
		cacheRefreshTask.execute();
		}
	
	/**
	 * Whether the audio service is playing this activity's playlist
	 */
	final boolean isPlayingPlaylist()
		{
		// True only when a service is connected, this activity has a list, and that list is the
		// same playlist as the service's.
		return (audioService != null) && (playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist());
		}
	
	/**
	 * Refresh the seek bar, times and buttons from the audio service
	 */
	final void refreshPlaybackUi()
		{
		// Update seek bar
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		// The field was just looked up again, since onStop clears it. The seek bar is enabled only
		// for this activity's playlist; position and duration are read only once the service is
		// prepared, with -1 shown as 0:00. While playing, seekBarUpdater is posted to run after
		// 1000 ms.
		if (seekBar != null)
			{
			// Only enable for current playlist
			if ((audioService != null) && isPlayingPlaylist())
				{
				seekBar.setEnabled(true);
				
				// Synchronize progress bar
				if (audioService.isPrepared()) // can't get duration until prepared
					{
					int duration = audioService.getDuration();
					seekBar.setMax(duration);
					// Fills the title only when the view has not been looked up yet, as after
					// playTrack or onStop.
					if (trackTitleView == null)
						{
						setTrackTitle(audioService.getNowPlayingText());
						}
					int seekPosition = audioService.getCurrentPosition();
					// A position of -1 puts the bar at the start and shows 0:00.
					if (seekPosition != -1)
						{
						seekBar.setProgress(seekPosition);
						setCurrentTime(TimeFormatter.format(seekPosition));
						}
					else
						{
						seekBar.setProgress(0);
						setCurrentTime("0:00");
						}
						
					// Update duration to reflect current time
					duration = audioService.getDuration();
					if (duration != -1)
						{
						setTotalTime(TimeFormatter.format(duration));
						}
					else
						{
						setTotalTime("0:00");
						}
						
					if (audioService.isPlaying())
						{
						seekBar.postDelayed(seekBarUpdater, 1000L);
						}
					}
				else
					{
					seekBar.setProgress(0);
					}
				
				// Add listener only when track is available
				seekBar.setOnSeekBarChangeListener(new SeekBarListener(this));
				// Update button state
				updatePlayPauseButtons(audioService.isPlaying());
				}
			else
				{
				seekBar.setEnabled(false);
				}
			}
		}
	
	/**
	 * Save the playlist to the file system for later re-use
	 */
	final void savePlaylist()
		{
		Intent intent = new Intent("com.zenbetro.mp3.Audio68415.PlaylistManager.action.SAVE",
				null,
				this,
				Audio68415_PlaylistManager.class);
		intent.putExtra("com.zenbetro.mp3.PlaylistManager.extra.FILENAME", STORED_PLAYLIST_FILENAME);
		// The list goes into the manager's static slot before the SAVE intent is sent; the intent
		// itself carries only the file name.
		Audio68415_PlaylistManager.setPlaylist(playlist);
		startService(intent);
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
	 * Handle the player control buttons
	 */
	@Override
	public void onClick(View button)
		{
		// Routes each control by view id. Play resends the playlist and its current index (0
		// without a list); previous and next go to the service only when it plays this playlist,
		// otherwise they just move this list's selection and redraw the rows.
		if (button != null)
			{
			int buttonId = button.getId();
			
			if (buttonId == R.id.play)
				{
				// Resume or continue playing current position
				if (audioService != null)
					{
					// The service is handed this activity's list and its pending state cleared
					// before the play intent, so the index refers to this list.
					audioService.setPlaylist(playlist);
					audioService.clearPendingState();
					Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					intent.putExtra("com.zenbetro.mp3.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
					intent.putExtra("com.zenbetro.mp3.extra.PLAYER_TYPE", 0);
					startService(intent);
		            Analytics.trackEvent("Audio", "Play", "Audio68415");
					}
				}
			else if (buttonId == R.id.pause)
				{
				// Pause current position
				if (audioService != null)
					{
					Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(intent);
					}
				}
			else if (buttonId == R.id.stop)
				{
				// Stop the background service
				if (audioService != null)
					{
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
					}
				}
			else if (buttonId == R.id.prev)
				{
				if (isPlayingPlaylist())
					{
					// Send intent to go to previous track
					Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
					startService(intent);
					}
				else if (playlist != null)
					{
					// Show previous item
					playlist.moveToPrevious();
					ListAdapter listAdapter = getListAdapter();
					if (listAdapter != null)
						{
						BaseAdapter adapter = (BaseAdapter) listAdapter;
						adapter.notifyDataSetChanged();
						}
					}
				else
					{
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			else if (buttonId == R.id.next)
				{
				if (isPlayingPlaylist())
					{
					// Send intent for continue to next track
					Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
					startService(intent);
					}
				else if (playlist != null)
					{
					// Show next item, respecting repeat and shuffle modes
					playlist.moveToNext(AdvanceMode.MANUAL);
					ListAdapter listAdapter = getListAdapter();
					if (listAdapter != null)
						{
						BaseAdapter adapter = (BaseAdapter) listAdapter;
						adapter.notifyDataSetChanged();
						}
					}
				else
					{
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			else if (buttonId == R.id.indicator_shuffle_box)
				{
				// toggle shuffle mode
				PlaylistMode playlistMode = getShuffleMode();
				// Any mode other than SEQUENTIAL counts as on, so the toggle turns it off.
				if (playlistMode == PlaylistMode.SEQUENTIAL)
					{
					// turn on
					setShuffleMode(PlaylistMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
					}
				else // turn off
					{
					setShuffleMode(PlaylistMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
					}
				}
			else if (buttonId == R.id.indicator_repeat_box)
				{
				// toggle repeat mode
				RepeatMode repeatMode = getRepeatMode();
				// Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, toasting the new mode.
				switch (repeatMode)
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
					default:
						break;
					}
				}
			}
		}

	/**
	 * Handle a context menu selection
	 */
	@Override
	public boolean onContextItemSelected(android.view.MenuItem item)
		{
		boolean handled;
		int itemId = item.getItemId();
		// Item ids are list positions, as onCreateContextMenu adds them; adding listOffset turns
		// them into playlist indexes, and the group id picks the action. The menu built here adds
		// only groups 1, 2, 3, 4 and 6; groups 11 to 19 have handlers as well. An id of -1 goes to
		// the superclass.
		if (itemId != -1)
	    	{
	    	itemId += listOffset;
	    	int groupId = item.getGroupId();
	    	switch (groupId)
	    		{
	    		case 1: // ringtone
	    			// Each feature flag is checked again here, not only when the menu is built.
	    			if (ringtoneEnabled)
	    				{
		    			setRingtoneFromTrack(itemId, RingtoneManager.TYPE_RINGTONE);
	    				}
		    		break;
	    		case 2: // notification sound
	    			if (notificationEnabled)
	    				{
		    			setRingtoneFromTrack(itemId, RingtoneManager.TYPE_NOTIFICATION);
	    				}
		    		break;
	    		case 3: // alarm sound
	    			if (alarmEnabled)
	    				{
		    			setRingtoneFromTrack(itemId, RingtoneManager.TYPE_ALARM);
	    				}
		    		break;
	    		case 4: // share
	    			if (shareEnabled)
	    				{
	    				Intent sendIntent = null;
						if (playlist != null)
							{
							AudioItem audioItem = playlist.getItem(itemId);
							if (audioItem != null)
								{
								String track = buildTrackLabel(audioItem);
								if (track.length() == 0)
									{
									// Fall back to the site name
									String siteName = ActionBarHelper.getAppTitle(this, themeId);
									track = getString(R.string.listening_to, siteName);
									}
								// Share text is the buildTrackLabel result, with the app title
								// used if it is empty.
								sendIntent = new Intent(Intent.ACTION_SEND);
								sendIntent.setType("text/plain");
								sendIntent.putExtra(Intent.EXTRA_TEXT, track);
								}
							else
								{
								Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
								}
							}
						else
							{
							Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
							}
						if (sendIntent != null)
							{
							startActivity(sendIntent);
							}
	    				}
		    		break;
	    		case 6: // track info
	    			if (playlist != null)
	    				{
	    				AudioItem audioItem = playlist.getItem(itemId);
		    			if (audioItem != null)
		    				{
		    				audioItem.getSource().isLiveStream();
		    				// Track info dialog
		    				pendingTrackItem = audioItem;
		    				showDialog(DIALOG_GETTING_TRACK_INFO);
		    				}
		    			}
		    		break;
	    		case 11: // download and play
	    			if (playlist != null)
	    				{
	    				AudioItem audioItem = playlist.getItem(itemId);
		    			if (	(audioItem != null)
		    				&&	(audioItem.isDownloadable()) && !audioItem.getSource().isLiveStream())
		    				{
		    				// With the cache service bound it is called directly; otherwise an
		    				// intent to AudioCacheService carries the uri with AUTOPLAY true, as
		    				// the third argument is true here.
		    				if (cacheService != null)
		    					{
		    					cacheService.download(audioItem.getUri(), false, true);
		    					}
		    				else
		    					{
								Intent intent = new Intent("com.zenbetro.mp3.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.zenbetro.mp3.extra.FROM_URI", audioItem.getUri());
								intent.putExtra("com.zenbetro.mp3.extra.AUTOPLAY", true);
		    					startService(intent);
		    					}
		    	            Analytics.trackEvent("Audio", "Play", "Audio68415");
		    				}
	    				}
		    		break;
	    		case 12: // download for playing later
	    			if (playlist != null)
	    				{
	    				AudioItem audioItem = playlist.getItem(itemId);
		    			if (	(audioItem != null)
		    				&&	(audioItem.isDownloadable()) && !audioItem.getSource().isLiveStream())
		    				{
		    				if (cacheService != null)
		    					{
		    					cacheService.download(audioItem.getUri(), false, false);
		    					}
		    				else
		    					{
								Intent intent = new Intent("com.zenbetro.mp3.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.zenbetro.mp3.extra.FROM_URI", audioItem.getUri());
								intent.putExtra("com.zenbetro.mp3.extra.AUTOPLAY", false);
		    					startService(intent);
		    					}
		    				}
	    				}
	    			break;
	    		case 13: // stop download
	    			if (	(playlist != null)
	    				&&	(cacheService != null))
	    				{
	    				// Cancelling needs the bound cache service; without it this choice does
	    				// nothing.
	    				AudioItem audioItem = playlist.getItem(itemId);
		    			if (audioItem != null)
		    				{
		    				cacheService.cancelDownload(audioItem.getUri());
		    				}
	    				}
		    		break;
	    		case 14: // play this track now
	    			// Set current track and try playing
	    			playTrack(itemId);
	    			Analytics.trackEvent("Audio", "Play", "Audio68415");
		    		break;
	    		case 15: // play this track now
	    			// Set current track and try playing
	    			playTrack(itemId);
	    			Analytics.trackEvent("Audio", "Play", "Audio68415");
		    		break;
	    		case 16: // pause
		    		if (	(audioService != null)
		    			&&	(playlist != null))
		    			{
			    		// Only the service's current track of this playlist can be paused from its
			    		// row; other rows do nothing.
			    		boolean isPlaying = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId);
			    		if (isPlaying)
			    			{
			    			audioService.clearPendingState();
			    			audioService.setAutoResume(false);
							Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
							startService(intent);
			    			}
		    			}
		    		break;
	    		case 17: // stop
		    		if (	(audioService != null)
		    			&&	(playlist != null))
		    			{
			    		boolean isPlaying = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId);
			    		if (isPlaying)
			    			{
			    			audioService.clearPendingState();
			    			audioService.setAutoResume(false);
							Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
							startService(intent);
			    			}
		    			}
		    		break;
	    		case 18: // resume
		    		if (	(audioService != null)
		    			&&	(playlist != null))
		    			{
		    			boolean resetDone;
			    		// Rewinds to 0 when the row is the service's current track, and resets the
			    		// cached resume position to 0 when a cache service is bound; the rows are
			    		// redrawn only if one of these happened.
			    		if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId))
			    			{
			    			// Rewind the current track
			    			audioService.clearPendingState();
			    			audioService.setAutoResume(false);
			    			audioService.seekTo(0);
			    			if (cacheService != null)
			    				{
			    				// Reset the cached resume position
			    				cacheService.savePosition(playlist.getUri(itemId), 0);
			    				}
			    			resetDone = true;
			    			}
		    			else if (cacheService != null)
		    				{
		    				// Reset the cached resume position
		    				cacheService.savePosition(playlist.getUri(itemId), 0);
		    				resetDone = true;
		    				}
		    			else
		    				{
		    				resetDone = false;
		    				}
			    		if (resetDone)
			    			{
				    		// Refresh list item text
							ListAdapter listAdapter = getListAdapter();
							if (listAdapter != null)
								{
								BaseAdapter adapter = (BaseAdapter) listAdapter;
								adapter.notifyDataSetChanged();
								}
			    			}
		    			}
		    		break;
	    		case 19: // delete media file
	    			if (playlist != null)
	    				{
	    				AudioItem audioItem = playlist.getItem(itemId);
		    			if (audioItem != null)
		    				{
		    				// Deletion goes through the bound service when available, otherwise
		    				// through a DELETE intent carrying the uri.
		    				if (cacheService != null)
		    					{
		    					cacheService.deleteCachedFile(audioItem.getUri());
		    					}
		    				else
		    					{
								Intent intent = new Intent("com.zenbetro.mp3.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.zenbetro.mp3.extra.FROM_URI", audioItem.getUri());
								startService(intent);
		    					}
		    				}
	    				}
	    			break;
	    		default:
	    			// Unknown groups are left to the superclass and skip handled = true.
	    			return super.onContextItemSelected(item);
	    		}
	    	handled = true;
	    	}
		else
	    	{
	    	handled = super.onContextItemSelected(item);
	    	}
		return handled;
		}

	/**
	 * Build the context menu for a track
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo)
		{
		super.onCreateContextMenu(menu, view, menuInfo);
		
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
		// Rows map to playlist indexes by adding listOffset; no entries are added for an index the
		// playlist rejects.
		int position = info.position + listOffset;
	    if ((playlist != null) && playlist.isValidIndex(position))
	    	{
	    	AudioItem audioItem = playlist.getItem(position);
	    	if (audioItem != null)
	    		{
	    		// The header title and track-info entry need the item; the other entries only need
	    		// a valid index.
	    		menu.setHeaderTitle(audioItem.getTitle());
		    	menu.add(6, // track info
		    			info.position,
		    			0,
		    			R.string.audio_context_menu_track_info);
	    		}
	    	else
	    		{
	    		menu.setHeaderTitle(R.string.audio_context_menu_title);
	    		}
		    // The ringtone entry is hidden on devices without a phone radio, matching the refusal
		    // in setRingtoneFromTrack.
		    if (ringtoneEnabled && hasTelephony())
		    	{
			    menu.add(1, // ringtone
			    		info.position,
			    		0,
			    		R.string.audio_context_menu_ringtone);
				}
		    if (notificationEnabled)
		    	{
			    menu.add(2, // notification sound
			    		info.position,
			    		0,
			    		R.string.audio_context_menu_notification_sound);
				}
		    if (alarmEnabled)
			    {
		        menu.add(3, // alarm sound
		        		info.position,
		        		0,
			        	R.string.audio_context_menu_alarm_sound);
				}
		    if (shareEnabled)
		    	{
				menu.add(4, // share
	        		info.position,
	        		0,
		        	R.string.audio_context_menu_share);
		    	}
			}
		}

	/**
	 * Create dialogs
	 */
	@Override
	protected Dialog onCreateDialog(int id)
		{
		// DIALOG_ABOUT comes from DialogFactory; DIALOG_TRACK_INFO inflates the info layout into
		// trackInfoView for onPrepareDialog to fill; DIALOG_GETTING_TRACK_INFO is an indeterminate
		// progress dialog with its own cancel listener for the load.
		Dialog dialog = null;
		LayoutInflater inflater;
		switch (id)
			{
			case DIALOG_ABOUT:
				dialog = DialogFactory.createDialog(this);
				break;

			case DIALOG_TRACK_INFO:
				inflater = LayoutInflater.from(this);
				trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setTitle(R.string.track_info_dialog_title);
				builder.setView(trackInfoView);
				builder.setPositiveButton(android.R.string.ok, new TrackInfoClickListener(this));
				builder.setOnCancelListener(new TrackInfoCancelListener(this));
				dialog = builder.create();
				break;

			case DIALOG_GETTING_TRACK_INFO:
				ProgressDialog progressDialog = new ProgressDialog(this);
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new TrackInfoTaskCancelListener(this));
				dialog = progressDialog;
				break;
			
			default:
				dialog = super.onCreateDialog(id);
				break;
			}
		return dialog;
		}
	
	/**
	 * Create and initialize UI elements
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
		{
		// The share action gets a provider holding a share intent built now, or is removed; the
		// refresh item is kept only when the playlist needs refreshing, and an indicator requested
		// before this point is shown here.
		MenuInflater inflater = getSupportMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);
		if (showShareAction)
			{
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null)
				{
				ShareActionProvider shareActionProvider = (ShareActionProvider) shareItem.getActionProvider();
				if (shareActionProvider != null)
					{
					shareActionProvider.setShareHistoryFileName("share_history.xml");
					shareActionProvider.setShareIntent(createShareIntent());
					}
				}
			}
		else
			{
			menu.removeItem(R.id.share);
			}
		ActionBarHelper.addMenuItems(inflater, menu);
		if (needRefreshAction)
			{
			// Stored so showRefreshIndicator and hideRefreshIndicator can swap its action view.
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady)
				{
				showRefreshIndicator();
				}
			}
		else
			{
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
			}
		return super.onCreateOptionsMenu(menu);
		}
	
	@Override
	protected void onDestroy()
		{
		ActivityTracker.onActivityDestroyed(this);
		super.onDestroy();
		
		
		// Cleanup
		if (loadTask != null)
			{
			// The running info load is cancelled, and references to the item, service and
			// background image are dropped.
			loadTask.cancel(true);
			loadTask = null;
			}
		pendingTrackItem = null;
		
		// Don't retain any references
		audioService = null;
		if (backgroundImage != null)
			{
			backgroundImage.setImageDrawable(null);
			backgroundImage.setBackgroundDrawable(null);
			backgroundImage = null;
			}
		}
	
	/**
	 * Start playing the track the user tapped
	 */
	@Override
	protected void onListItemClick(ListView l, View v, int position, long id)
		{
		// Check track availability
		int trackIndex = listOffset + position;
		// The playlist index is listOffset plus the row; negative results are ignored.
		if (trackIndex >= 0)
			{
			playTrack(trackIndex);
			Analytics.trackEvent("Audio", "Play", "Audio68415");
			}
		super.onListItemClick(l, v, position, id);
		}

	/**
	 * Handle options menu selections
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
		{
		// Each item is tried here, then by ActionBarHelper, then by the superclass, until one
		// reports it handled. Refresh saves the scroll position before expanding, so
		// updateListView can restore it when the expanded list arrives.
		boolean handled = false;
		switch (item.getItemId())
			{
			case R.id.stop:
				// Stop the background service
				if (audioService != null)
					{
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
					}
				handled = true;
				break;
			
			case R.id.refresh:
				// expand the playlists again: ask for updated list
				saveListPosition();
				expandPlaylist();
	            Analytics.trackEvent("Audio", "Refresh", "Audio68415");
	            Analytics.reportEvent("Audio", "Refresh", null);
				handled = true;
				break;
		
			case R.id.share:
				startActivity(createShareIntent());
				handled = true;
				break;
			
			case R.id.shuffle_mode_on:
				setShuffleMode(PlaylistMode.SHUFFLE, null);
				break;
			
			case R.id.shuffle_mode_off:
				setShuffleMode(PlaylistMode.SEQUENTIAL, null);
				break;
			
			case R.id.repeat_mode_off:
				// Repeat choices count as handled only when a playlist exists.
				if (playlist != null)
					{
					setRepeatMode(RepeatMode.OFF, null);
					handled = true;
					}
				break;
			
			case R.id.repeat_mode_single:
				if (playlist != null)
					{
					setRepeatMode(RepeatMode.ONE_TRACK, null);
					handled = true;
					}
				break;
			
			case R.id.repeat_mode_all:
				if (playlist != null)
					{
					setRepeatMode(RepeatMode.ALL_TRACKS, null);
					handled = true;
					}
				break;
			
			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;
			
			default:
				break;
			} // switch
		if (!handled)
			{
			handled = ActionBarHelper.handleMenuItem(this, item);
			}
		if (!handled)
			{
			handled = super.onOptionsItemSelected(item);
			}
		return handled;
		}
	
	@Override
	protected void onPause()
		{
		ActivityTracker.onActivityPaused(this);
		super.onPause();
		
		// Saved here so updateListView can restore the scroll when the list is next shown.
		saveListPosition();

		// Reset on every pause; onRetainNonConfigurationInstance sets it again.
		configRetained = false;
		}

	/**
	 * Fill in the track info dialog, or start loading the track info
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
		{
		// The info dialog is filled only while showingTrackInfo is set and its view exists. Each
		// of artist, album, year, stream title and description shows its heading, rule and text
		// only when non-empty and hides all three otherwise; an empty title shows the no-title
		// text.
		super.onPrepareDialog(id, dialog);
		TextView textView;
		if (	(id == DIALOG_TRACK_INFO)
			&&	showingTrackInfo
			&&	(trackInfoView != null)
			)
			{
			// Track title
			textView = (TextView) trackInfoView.findViewById(R.id.title_text);
			if (textView != null)
				{
				if ((trackInfoTitle != null) && (trackInfoTitle.length() > 0))
					{
					textView.setText(trackInfoTitle);
					}
				else
					{
					textView.setText(getString(R.string.track_has_no_title));
					}
				}

			// Track artist
			View spacer = trackInfoView.findViewById(R.id.artist_heading);
			View hr = trackInfoView.findViewById(R.id.artist_line);
			textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
			if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0))
				{
				if (spacer != null) spacer.setVisibility(View.VISIBLE);
				if (hr != null) hr.setVisibility(View.VISIBLE);
				if (textView != null)
					{
					textView.setText(trackInfoArtist);
					textView.setVisibility(View.VISIBLE);
					}
				}
			else
				{
				if (spacer != null) spacer.setVisibility(View.GONE);
				if (hr != null) hr.setVisibility(View.GONE);
				if (textView != null) textView.setVisibility(View.GONE);
				}

			// Track album
			spacer = trackInfoView.findViewById(R.id.album_heading);
			hr = trackInfoView.findViewById(R.id.album_line);
			textView = (TextView) trackInfoView.findViewById(R.id.album_text);
			if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0))
				{
				if (spacer != null) spacer.setVisibility(View.VISIBLE);
				if (hr != null) hr.setVisibility(View.VISIBLE);
				if (textView != null)
					{
					textView.setText(trackInfoAlbum);
					textView.setVisibility(View.VISIBLE);
					}
				}
			else
				{
				if (spacer != null) spacer.setVisibility(View.GONE);
				if (hr != null) hr.setVisibility(View.GONE);
				if (textView != null) textView.setVisibility(View.GONE);
				}

			// Track year
			spacer = trackInfoView.findViewById(R.id.year_heading);
			hr = trackInfoView.findViewById(R.id.year_line);
			textView = (TextView) trackInfoView.findViewById(R.id.year_text);
			if ((trackInfoYear != null) && (trackInfoYear.length() > 0))
				{
				if (spacer != null) spacer.setVisibility(View.VISIBLE);
				if (hr != null) hr.setVisibility(View.VISIBLE);
				if (textView != null)
					{
					textView.setText(trackInfoYear);
					textView.setVisibility(View.VISIBLE);
					}
				}
			else
				{
				if (spacer != null) spacer.setVisibility(View.GONE);
				if (hr != null) hr.setVisibility(View.GONE);
				if (textView != null) textView.setVisibility(View.GONE);
				}

			// Shoutcast title
			spacer = trackInfoView.findViewById(R.id.shoutcast_heading);
			hr = trackInfoView.findViewById(R.id.shoutcast_line);
			textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
			if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0))
				{
				if (spacer != null) spacer.setVisibility(View.VISIBLE);
				if (hr != null) hr.setVisibility(View.VISIBLE);
				if (textView != null)
					{
					textView.setText(trackInfoShoutcast);
					textView.setVisibility(View.VISIBLE);
					}
				}
			else
				{
				if (spacer != null) spacer.setVisibility(View.GONE);
				if (hr != null) hr.setVisibility(View.GONE);
				if (textView != null) textView.setVisibility(View.GONE);
				}

			// Description
			spacer = trackInfoView.findViewById(R.id.description_heading);
			hr = trackInfoView.findViewById(R.id.description_line);
			textView = (TextView) trackInfoView.findViewById(R.id.description_text);
			if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0))
				{
				if (spacer != null) spacer.setVisibility(View.VISIBLE);
				if (hr != null) hr.setVisibility(View.VISIBLE);
				if (textView != null)
					{
					textView.setText(trackInfoDescription);
					textView.setVisibility(View.VISIBLE);

					// Scroll to correct position
					final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
					if (scrollView != null)
						{
						scrollView.post(new ScrollToPositionTask(this, scrollView));
						}
					}
				}
			else
				{
				if (spacer != null) spacer.setVisibility(View.GONE);
				if (hr != null) hr.setVisibility(View.GONE);
				if (textView != null) textView.setVisibility(View.GONE);
				}
			}
		else if (id == DIALOG_GETTING_TRACK_INFO)
			{
			// Picks the loader by source: a live stream goes to InfoFetchTask with its uri, an
			// asset is opened by path for AssetInfoTask, and anything else goes to RemoteInfoTask;
			// the listener receives the result and loadTask keeps the task for cancelling.
			AudioItem trackItem = pendingTrackItem;
			if (trackItem != null)
				{
				if (trackItem.getSource().isLiveStream())
					{
					// Live stream
					pendingTrackItem = trackItem;
					StreamTrackInfoListener streamTrackInfoListener = new StreamTrackInfoListener(this, trackItem);
					InfoFetchTask fetchTask = new InfoFetchTask(streamTrackInfoListener);
					loadTask = fetchTask;
					fetchTask.execute(trackItem.getUri());
					}
				else
					{
					// Asset or remote file
					pendingTrackItem = trackItem;
					MediaTrackInfoListener trackInfoListener = new MediaTrackInfoListener(this, trackItem);
					boolean fromAsset = trackItem.isAsset();
					if (fromAsset)
						{
						AssetInfoTask assetInfoTask = new AssetInfoTask(trackInfoListener);
						loadTask = assetInfoTask;
						try
							{
							String url = trackItem.getUri();
							// The asset path is the folder, '/', then the item uri: folder
							// Audio68415/playlist_488280_503402_68415 and uri track.mp3 give
							// Audio68415/playlist_488280_503402_68415/track.mp3; an empty folder
							// leaves the uri as is.
							String audioFolder = playlist != null ? playlist.getFolder() : "Audio68415/playlist_488280_503402_68415";
							if ((audioFolder != null) && !"".equals(audioFolder))
								{
								url = audioFolder + '/' + url;
								}
							assetInfoTask.execute(getAssets().openFd(url));
							}
						catch (IOException e)
							{
							// Opening the asset failed: state is cleared and an error report is
							// posted to run after this callback returns.
							e.printStackTrace();
							loadTask = null;
							pendingTrackItem = null;
							if (mainHandler != null)
								{
								mainHandler.post(new ErrorTrackInfoTask(this, trackItem));
								}
							}
						}
					else
						{
						RemoteInfoTask remoteInfoTask = new RemoteInfoTask(trackInfoListener);
						loadTask = remoteInfoTask;
						remoteInfoTask.execute(trackItem.getUri());
						}
					}
				}
			else
				{
				// No item to load: an error task is posted and the event reported to analytics.
				if (mainHandler != null)
					{
					mainHandler.post(new UnableToGetInfoTask(this));
					}
				Analytics.reportEvent("Audio", "Show Track Info", "Error (AudioItem null)");
				}
			}
		else if (id == DIALOG_ABOUT)
			{
			DialogFactory.prepareDialog(dialog);
			}
		}
	
	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
		{
		MenuItem item;
		SubMenu subMenu;
		
		// Update selection for options menu: shuffle & repeat
		item = menu.findItem(R.id.shuffle_mode);
		// Before each display the submenu entries matching the current shuffle and repeat modes
		// from preferences are checked.
		if (item != null)
			{
			subMenu = item.getSubMenu();
			if (subMenu != null)
				{
				int resId = getShuffleMode() == PlaylistMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
				item = subMenu.findItem(resId);
				if (item != null)
					{
					item.setChecked(true);
					}
				}
			}
		item = menu.findItem(R.id.repeat_mode);
		if (item != null)
			{
			subMenu = item.getSubMenu();
			if (subMenu != null)
				{
				RepeatMode repeatMode = getRepeatMode();
				int resId;
				switch (repeatMode)
					{
					case OFF:
						resId = R.id.repeat_mode_off;
						break;
					case ONE_TRACK:
						resId = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						resId = R.id.repeat_mode_all;
						break;
					default:
						resId = R.id.repeat_mode_off;
						break;
					}
				item = subMenu.findItem(resId);
				if (item != null)
					{
					item.setChecked(true);
					}
				}
			}
		return super.onPrepareOptionsMenu(menu);
		}
	
	/**
	 * Reload or expand the playlist when returning to this activity
	 */
	@Override
	protected void onRestart()
		{
		// Only an expandable playlist is refreshed: an EXPANDED status expands again, SAVED
		// reloads the file if it is under 24 hours old, and any other status does nothing.
		super.onRestart();
		
		// Refresh the playlist (async)
		if (playlistExpandable)
			{
			ActivityTracker.onRestart();
			PlaylistStatus status = Audio68415_PlaylistManager.getStatus(this);
			if (status == PlaylistStatus.EXPANDED)
				{
				expandPlaylist();
				}
			else if (status == PlaylistStatus.SAVED)
				{
				loadPlaylist(24L * 60L * 60L * 1000L); // 24 hours
				}
			}
		}
	
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
		{
		super.onRestoreInstanceState(savedInstanceState);
		// Held until onResume, where the list view restores it once.
		savedListState = savedInstanceState.getParcelable("listState");
		}

	@Override
	protected void onResume()
		{
		super.onResume();
		if (savedListState != null)
			{
			// Applied once and dropped, so later resumes keep the user's current position.
			getListView().onRestoreInstanceState(savedListState);
			savedListState = null;
			}
		ActivityTracker.onActivityResumed(this);
		}

	@Override
	public Object onRetainNonConfigurationInstance()
		{
		// Marks that a configuration change is retaining this instance; onPause resets it.
		configRetained = true;
		return super.onRetainNonConfigurationInstance();
		}

	@Override
	public void onSaveInstanceState(Bundle outState)
		{
		super.onSaveInstanceState(outState);
		
		// Remember the list position
		savedListState = getListView().onSaveInstanceState();
		outState.putParcelable("listState", savedListState);
		
		// Everything onCreate reads back is written here; the scroll offset is refreshed from the
		// live dialog only while it is showing.
		if (pendingTrackItem != null)
			{
			outState.putParcelable("GettingTrackInfo", pendingTrackItem);
			}
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo && (trackInfoView != null))
			{
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null)
				{
				// Read from the live view so the description reopens at the same place.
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
		outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
		}

	@Override
	protected void onStart()
		{
		super.onStart();
		ActivityTracker.onActivityStarted(this);
		
		// The stream type preference is read again on each start.
		ActionBarHelper.updateTheme(getSupportActionBar(), themeId);
		sourceMode = PodcastPreferences.getStreamType(this);
		
		// Connect to services
		if (!serviceBound && !bindRequested)
			{
			// bindRequested is set before binding so a second onStart before the connection
			// arrives does not bind again.
			bindRequested = true;
			final Intent intent = new Intent("com.zenbetro.mp3.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.zenbetro.mp3.extra.PLAYER_TYPE", 0);
			bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
			}
		
		// Get messages from the service
		if (audioServiceReceiver == null)
			{
			// Each receiver is created and registered only when null; onStop unregisters and nulls
			// it, so each start registers it once.
			IntentFilter filter = new IntentFilter("com.zenbetro.mp3.broadcast.STATE_CHANGED");
			filter.addAction("com.zenbetro.mp3.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.zenbetro.mp3.broadcast.POSITION_CHANGED");
			filter.addAction("com.zenbetro.mp3.broadcast.TRACK_CHANGED");
			filter.addAction("com.zenbetro.mp3.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new Audio68415$AudioServiceReceiver(this);
			if (audioServiceReceiver != null)
				registerReceiver(audioServiceReceiver, filter);
			}
		
		// Get messages from the ringtone processor
		if (ringtoneReceiver == null)
			{
			IntentFilter filter = new IntentFilter("com.zenbetro.mp3.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.zenbetro.mp3.SetRingtoneService.ERROR");
		    filter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new Audio68415$SetRingtoneReceiver(this);
			if (ringtoneReceiver != null)
				registerReceiver(ringtoneReceiver, filter);
			}
		
		// Get messages from the playlist loader/expander
		if (playlistManagerReceiver == null)
			{
			IntentFilter filter = new IntentFilter("com.zenbetro.mp3.Audio68415.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.zenbetro.mp3.Audio68415.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.zenbetro.mp3.Audio68415.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.zenbetro.mp3.Audio68415.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.zenbetro.mp3.Audio68415.PlaylistManager.broadcast.ERROR");
		    filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new Audio68415$PlaylistManagerReceiver(this);
			if (playlistManagerReceiver != null)
				registerReceiver(playlistManagerReceiver, filter);
			}
		
		// Update all UI elements while we're in the foreground
		refreshPlaybackUi();
		
		// Start the analytics session
		Analytics.startSession(this, "Audio");
		}
	
	@Override
	protected void onStop()
		{
		super.onStop();
		
		// Save the playlist if it is expandable
		if (playlistExpandable)
			{
			// The playlist is saved only if expandable and the manager is not already saving or
			// expanding.
			if (!Audio68415_PlaylistManager.isSavingOrExpanding(this))
				{
				savePlaylist();
				}
			}
		
		// Cancel any active task
		if (cacheRefreshTask != null)
			{
			// The cache task is cancelled and dropped so it stops with the activity.
			cacheRefreshTask.cancel(true);
			cacheRefreshTask = null;
			}
		
		// Disconnect from services
		if (serviceBound)
			{
			// Unbinding clears both flags so the next onStart binds again.
			unbindService(playerConnection);
			serviceBound = false;
			bindRequested = false;
			}
		if (audioServiceReceiver != null)
			{
			unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
			}
		if (ringtoneReceiver != null)
			{
			unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
			}
		if (playlistManagerReceiver != null)
			{
			unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
			}
		
		// Cached values cleanup
		trackTitleView = null;
		// Cached views are dropped; refreshPlaybackUi and setTrackTitle look them up again.
		seekBar = null;
		
		// Turn off progress bar if it's running
		hideRefreshIndicator();
		
		// Un-register with background thread tracker
		ActivityTracker.onActivityStopped(this);

        // Clean up analytics tracker
		Analytics.endSession(this);
		}

	@Override
	protected void onUserLeaveHint()
		{
		AudioService serviceRef = (audioService);
		}
	
	private boolean hasTelephony()
		{
		// Assumes a phone radio when no TelephonyManager is available; false only for
		// PHONE_TYPE_NONE.
		boolean hasTelephony = true;
		TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		if (telephonyManager != null)
			{
			int phoneType = telephonyManager.getPhoneType();
			if (phoneType == TelephonyManager.PHONE_TYPE_NONE)
				{
				hasTelephony = false;
				}
			}
		return hasTelephony;
		}
	
	private Intent createShareIntent()
		{
		String track = "";
		AudioService serviceRef = audioService;
		// Share text comes from the prepared service's now-playing text and, if its item has a
		// link, the item uri; without a prepared service, from the playlist's current item via
		// buildTrackLabel; and if still empty, from the app title.
		if ((serviceRef != null) && serviceRef.isPrepared())
			{
			String trackTitle = serviceRef.getNowPlayingText();
			if (	(trackTitle != null)
				&&	(trackTitle.length() > 0)
				&&	!trackTitle.equals(getString(R.string.no_track))
				)
				{
				track = getString(R.string.listening_to, trackTitle);
				}
			AudioItem audioItem = serviceRef.getCurrentItem();
			if ((audioItem != null)
				&&	audioItem.hasLink())
				{
				if (track.length() > 0)
					{
					track += ' ';
					}
				track += audioItem.getUri();
				}
			}
		else if ((playlist != null) && (playlist.getCurrentIndex() != -1))
			{
			// Describe the playlist's current track
			AudioItem audioItem = playlist.getCurrentItem();
			track = buildTrackLabel(audioItem);
			}
		if (track.length() == 0)
			{
			// Fall back to the site name
			String siteName = ActionBarHelper.getAppTitle(this, themeId);
			track = getString(R.string.listening_to, siteName);
			}
		Intent sendIntent = new Intent(Intent.ACTION_SEND);
		sendIntent.setType("text/plain");
		sendIntent.putExtra(Intent.EXTRA_TEXT, track);
		return sendIntent;
		}
	
	private String buildTrackLabel(AudioItem item)
		{
		// Builds "title (album, artist, year)" leaving out empty parts, appends the uri for items
		// with a link, and wraps the result in the listening-to string. Example: title Song, no
		// album, artist Band, year 1999 gives Song (Band, 1999). Without a title the uri alone is
		// used; a null item gives the string around an empty label.
		String track = "";
		if (item != null)
			{
			String trackTitle = item.getTitle();
			if ((trackTitle != null) && (trackTitle.length() > 0))
				{
				track = trackTitle;
				String album = item.getAlbum();
				String artist = item.getArtist();
				String year = item.getYear();
				boolean hasAlbum = (album != null) && (album.length() > 0);
				boolean hasArtist = (artist != null) && (artist.length() > 0);
				boolean hasYear = (year != null) && (year.length() > 0);
				if (hasAlbum || hasArtist || hasYear)
					{
					track += " (";
					if (hasAlbum)
						{
						track += album;
						if (hasArtist)
							{
							track += ", " + artist;
							}
						if (hasYear)
							{
							track += ", " + year;
							}
						}
					else
						{
						if (hasArtist)
							{
							track += artist;
							if (hasYear)
								{
								track += ", " + year;
								}
							}
						else
							{
							if (hasYear)
								{
								track += year;
								}
							}
						}
					track += ')';
					}
				if (item.hasLink())
					{
					if (track.length() > 0)
						{
						track += ' ';
						}
					track += item.getUri();
					}
				}
			else
				{
				String url = item.getUri();
				if ((url != null) && (url.length() > 0))
					{
					track = item.getUri();
					}
				}
			}
		track = getString(R.string.listening_to, track);
		return track;
		}
	
	private void showRefreshIndicator()
		{
		// Without the menu item yet, the request is remembered in startProgressWhenReady for
		// onCreateOptionsMenu.
		if (refreshMenuItem != null)
			{
			refreshMenuItem.setActionView(R.layout.actionbar_indeterminate_progress);
			startProgressWhenReady = false;
			}
		else
			{
			startProgressWhenReady = true;
			}
		}
	
	final void hideRefreshIndicator()
		{
		if (refreshMenuItem != null)
			{
			refreshMenuItem.setActionView(null);
			}
		// The pending request is cleared too, so a menu created later does not start the
		// indicator.
		startProgressWhenReady = false;
		}
		
}
