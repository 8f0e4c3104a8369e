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

/**
 * Activity that lists one fixed playlist, drives the AudioService through start intents and
 * mirrors its state through three broadcast receivers registered in onStart() and dropped in
 * onStop().
 */
public class Audio68873 extends SherlockListActivity implements View.OnClickListener {

	/** Theme id used for the action bar, or -1 until it is known. */
	int themeId = -1;

	/** Stream type read from the podcast preferences. */
	private StreamType streamType = StreamType.STREAM;

	/** Toast with status messages. */
	private Toast toast = null;

	/** Used to hold current AudioItem when we get track info. */
	AudioItem pendingTrackInfoItem;

	/** Handy widget reference for showing the total time. */
	private TextView totalTimeView;

	/**
	 * Not read anywhere in this class.
	 */
	private static boolean sEnabled = true;

	/** Global HomeUpState instance. */
	private static HomeUpState themeHelper = new HomeUpState();

	/**
	 * Makes a status message by combining the title of the item with its
	 * artist, album, and year, if any.
	 * 
	 * @param _item AudioItem current track (or null).
	 * @return current status message.
	 */
	private String buildListeningText (AudioItem _item) {
		// Stays empty for a null item, so the result is then the "listening to" prefix around an
		// empty string.
		String listeningText = "";
		
		if (_item != null) {
			// Start with title.
			listeningText = _item.getTitle();
			
			// A title is required before artist, album or year are used; with no title only
			// the file name is shown.
			if (listeningText != null && listeningText.length() > 0) {
				// We have a title.
				// Get artist, album, and year fields.
				String artist = _item.getArtist();
				String album = _item.getAlbum();
				String year = _item.getYear();
				
				// Which fields have contents?
				boolean hasArtist = (artist != null && artist.length() > 0);
				boolean hasAlbum = (album != null && album.length() > 0);
				boolean hasYear = (year != null && year.length() > 0);
				
				// Did we find any of them?
				if (hasArtist || hasAlbum || hasYear) {
					// OK, let's arrange them with the title.
					// Open the parens.
					String t = listeningText + " (";
					
					// Fields join in the fixed order artist, album, year, each after a comma.
					// Example: title "T", artist "A", year "Y" gives "T (A, Y)".
					if (hasArtist) {
						// Use the artist name first.
						t += artist;
						
						// Add the album title?
						if (hasAlbum) {
							// Add a comma.
							t += ", " + album;
						}
						
						// Add the year.
						if (hasYear) {
							// Add a comma.
							t += ", " + year;
						}
					} else if (hasAlbum) {
						// Use the album name first.
						t += album;
						
						// Add the year?
						if (hasYear) {
							// Add a comma.
							t += ", " + year;
						}
					} else if (hasYear) {
						t += year;
					}
					
					// Close the parens.
					t += ")";
					
					listeningText = t;
				}
				
				// Add file name?
				if (_item.hasLink()) {
					// The space is only added when something precedes it, so a bare file name gets
					// no leading blank.
					if (listeningText.length() > 0) {
						listeningText += " ";
					}
					listeningText += _item.getUri();
				}
			} else {
				// Use the file name.
				listeningText = _item.getUri();
				// A null file name becomes "" so the prefix format never receives null.
				if (listeningText == null || listeningText.length() <= 0) {
					listeningText = "";
				} else {
					listeningText = _item.getUri();
				}
			}
		}
		
		// Add a prefix.
		listeningText = getString(R.string.listening_to,  listeningText);
		
		return listeningText;
	}

	/**
	 * Sets a playlist item as ringtone, notification sound or alarm sound by
	 * starting the SetRingtoneService.
	 * 
	 * @param _index index into playlist of item to use
	 * @param _type a RingtoneManager type
	 */
    private void setRingtone (int _index, int _type) {
    	
    	// Check media state.
    	if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
    		AudioItem currentItem = null;
    		
	    	// Check playlist.
	    	if (playlist != null) {
	    		// An index outside the playlist leaves currentItem null, which leads to the "could
	    		// not get selected item" toast instead of an exception.
	    		if (playlist.isValidIndex(_index)) {
	    			currentItem = playlist.getItem(_index);
	    		}
	    		
	    		if (currentItem != null) {
	    			// We have an item.
	    			
	    			// Is this a live stream?
	    			if (currentItem.getSource().isLiveStream()) {
	    				// Can't select a live stream.
	    				String typeLabel = getRingtoneTypeLabel(_type);
	    				String text = getString(R.string.unable_to_set_live_stream, typeLabel);
	    				Toast.makeText(this, text, Toast.LENGTH_LONG).show();
	    			} else if (!isPhoneDevice() && _type == RingtoneManager.TYPE_RINGTONE) {
	    				// Can't set ringtone on Wi-Fi only devices.
	    				Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
	    						Toast.LENGTH_LONG).show();
	    			} else {
	    				// Create intent to start setting ringtone.
	    				Intent intent = new Intent(this, SetRingtoneService.class);
	    				// The service gets the item, its asset folder and the RingtoneManager
	    				// type; the extra keys must match those SetRingtoneService reads.
	    				intent.putExtra("com.zenbetro.mp3.SetRingtoneService.AUDIO_ITEM", currentItem);
	    				intent.putExtra("com.zenbetro.mp3.SetRingtoneService.AUDIO_FOLDER", playlist.getFolder());
	    				intent.putExtra("com.zenbetro.mp3.SetRingtoneService.RINGTONE_TYPE", _type);
	    				
	    				// Start it.
	    				startService (intent);
	    			}
	    		} else {
		    		// Didn't get current item.
		    		Toast.makeText(this, R.string.error_could_not_get_selected_item,
		    			Toast.LENGTH_LONG).show();
	    		}
	    	} else {
	    		// No playlist, can't set ringtone.
	    		Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
	    	}
    	} else {
    		// External storage isn't ready.
    		String typeLabel = getRingtoneTypeLabel(_type);
    		// getRingtoneTypeLabel throws for unknown types, so _type must be one of the three
    		// RingtoneManager constants even on this error path.
    		String text = getString(R.string.unable_to_set_no_external_storage, typeLabel);
    		Toast.makeText(this, text, Toast.LENGTH_LONG).show();
    	}
    }

	/**
	 * Returns a user-displayable string for each type of ringtone. Calling
	 * this method with any other value will throw an exception.
	 * 
	 * @param _type a RingtoneManager type
	 * @return a user-displayable string
	 */
    private String getRingtoneTypeLabel (int _type) {
    	String result = null;
    	
    	// Only TYPE_RINGTONE, TYPE_NOTIFICATION and TYPE_ALARM are accepted; any other value
    	// throws IllegalArgumentException.
    	switch (_type) {
			case RingtoneManager.TYPE_RINGTONE:
				result = getString(R.string.ringtone);
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				result = getString(R.string.notification_sound);
				break;
			case RingtoneManager.TYPE_ALARM:
				result = getString(R.string.alarm_sound);
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + _type);
		}
    	
    	return result;
    }

    /**
     * Handy reference to the play button.
     */
    private ImageButton playButton;

    /**
     * Handy reference to the pause button.
     */
    private ImageButton pauseButton;

    /** Request a playlist load intent. */
    private void requestPlaylistLoad(long _maxAgeMillis) {
		// Try to load it.
		Intent loadIntent = new Intent("com.zenbetro.mp3.Audio68873.PlaylistManager.action.LOAD", null,
				this, Audio68873_PlaylistManager.class);
		// The same file name is used by load, expand and save, so all three refer to one stored
		// playlist.
		loadIntent.putExtra("com.zenbetro.mp3.PlaylistManager.extra.FILENAME", "Audio68873_playlist.json");
        // Entries older than this age are not loaded; onCreate passes 0 while track info is
        // showing or pending and one day (86400000 ms) otherwise.
        loadIntent.putExtra("com.zenbetro.mp3.PlaylistManager.extra.MAX_AGE_MILLISECS", _maxAgeMillis);
		
		// Send it.
		startService(loadIntent);
    }

	/**
	 * Helper refreshes the list adapter.
	 */
	void updateListAdapter (ListView _list) {
		// Check list.
		if (_list != null) {
			
			// The adapter is created once; later calls only swap its playlist so the ListView
			// keeps its adapter.
			if (getListAdapter() == null) {
				PlaylistAdapter adapter = new PlaylistAdapter(this, playlist,
						R.layout.audio_list_row_audio68873);
				
				// Update list.
				setListAdapter(adapter);
			} else {
				// Update adapter.
				PlaylistAdapter adapter = (PlaylistAdapter) getListAdapter();
				if (adapter != null) {
					adapter.setPlaylist(playlist);
				}
			}
			
			// Restore the saved scroll position.
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				// Read from the activity's own preferences, written by saveListPosition(); a first
				// start scrolls to row 0 at offset 0.
				int scrollIndex = prefs.getInt("listIndex", 0);
				int scrollTop = prefs.getInt("listTop", 0);
			    getListView().setSelectionFromTop(scrollIndex, scrollTop);
			}
			
	        // Start playing the first track?
			if (playlistNeedsSync && playlist != null && audioService != null) {
				// Does service playlist equal activity playlist?
				boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				
				// && binds tighter than ||: plays when autoplay is pending, or when the service is
				// active on a different playlist.
				if (audioService.isAutoResume() || audioService.isActive() && !samePlaylist) {
					playTrack (0);
				}
				
				// Finished!
				playlistNeedsSync = false;
			}
			
		}
	}

	/**
	 * Updates the shuffle indicator (if any).
	 */
	void updateShuffleIndicator (PlaylistMode _playlistMode) {
		ImageView shuffleIndicator = (ImageView) findViewById(R.id.indicator_shuffle);
		if (shuffleIndicator != null) {
			switch (_playlistMode) {
				case SEQUENTIAL:
					shuffleIndicator.setImageDrawable(getResources()
							.getDrawable(R.drawable.ic_indicator_shuffle_off));
					break;
				case SHUFFLE:
					shuffleIndicator.setImageDrawable(getResources()
							.getDrawable(R.drawable.ic_indicator_shuffle_on));
					break;
				default:
					shuffleIndicator.setImageDrawable(getResources()
							.getDrawable(R.drawable.ic_indicator_shuffle_off));
					break;
			}
		}
	}

	/**
	 * Updates the shuffle status for a playlist, the service (if attached), and
	 * activity prefs.
	 * 
	 * @param _playlistMode to set
	 * @param _message to show when complete (or null for no message)
	 */
	private void setShuffleMode (PlaylistMode _playlistMode, String _message) {
		// Update playlist.
		if (playlist != null) {
			// The mode is set before shuffling so the playlist knows it is in shuffle mode when it
			// reorders.
			playlist.setPlaylistMode(_playlistMode);
			if (_playlistMode == PlaylistMode.SHUFFLE) {
				playlist.shuffle();
			}
		}
		
		// Update service's playlist.
		Playlist servicePlaylist = null;
		if (audioService != null) {
			servicePlaylist = audioService.getPlaylist();
		}
		if (servicePlaylist != null) {
			servicePlaylist.setPlaylistMode(_playlistMode);
			if (_playlistMode == PlaylistMode.SHUFFLE) {
				// The service playlist is only reshuffled when its order differs from the
				// activity's, so two copies already shuffled alike stay aligned.
				if (playlist == null || !servicePlaylist.hasSameOrder(playlist)) {
					servicePlaylist.shuffle();
				}
			}
		}
		
		// Update indicator.
		updateShuffleIndicator (_playlistMode);
		
		// Get preferences.
		SharedPreferences prefs = getSharedPreferences("com.zenbetro.mp3.AudioActivity",
			Context.MODE_PRIVATE);
		if (prefs != null) {
			// Get editor.
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				// Save new mode.
				editor.putString("PLAYLIST_MODE", _playlistMode.name());
				
				// Try to commit immediately.
				editor.commit();
			}
		}
		
		// Show message?
		if (_message != null && _message.length() > 0) {
			showToast (_message);
		}
	}

	/**
	 * Updates the repeat mode indicator (if any).
	 */
	void updateRepeatIndicator (RepeatMode _repeatMode) {
		ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeatIndicator != null) {
			switch (_repeatMode) {
				case OFF:
					repeatIndicator.setImageDrawable(getResources()
							.getDrawable(R.drawable.ic_indicator_repeat_off));
					break;
				case ONE_TRACK:
					repeatIndicator.setImageDrawable(getResources()
							.getDrawable(R.drawable.ic_indicator_repeat_one));
					break;
				case ALL_TRACKS:
					repeatIndicator.setImageDrawable(getResources()
							.getDrawable(R.drawable.ic_indicator_repeat_all));
					break;
				default:
					repeatIndicator.setImageDrawable(getResources()
							.getDrawable(R.drawable.ic_indicator_repeat_off));
					break;
			}
		}
	}

	/**
	 * Updates the actual repeat mode.
	 * 
	 * @param _repeatMode
	 * @param _message to show when complete (or null for no message)
	 */
	private void setRepeatMode (RepeatMode _repeatMode, String _message) {
		// Service and playlist are updated independently; either may be null and is then skipped.
		if (audioService != null) {
			audioService.setRepeatMode(_repeatMode);
		}
		if (playlist != null) {
			playlist.setRepeatMode(_repeatMode);
		}
		
		// Update indicator.
		updateRepeatIndicator (_repeatMode);
		
		// Get preferences.
		SharedPreferences prefs = getSharedPreferences("com.zenbetro.mp3.AudioActivity",
			Context.MODE_PRIVATE);
		if (prefs != null) {
			// Get editor.
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				// Save new mode.
				editor.putString("REPEAT_MODE", _repeatMode.name());
				
				// Try to commit immediately.
				editor.commit();
			}
		}
		
		// Show message?
		if (_message != null && _message.length() > 0) {
			showToast (_message);
		}
	}

	/**
	 * Show a message by showing a Toast with the given text. Creates a Toast if
	 * there isn't one. Sets the text to the given string. Shows the toast.
	 * 
	 * @param _text message to show
	 */
	private void showToast (String _text) {
		// Any text?
		if (_text != null && _text.length() > 0) {
			// Need a toast?
			if (toast == null) {
				// A single Toast is reused so rapid mode toggles replace the text instead of
				// queueing several toasts.
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			
			// Show the message.
			if (toast != null) {
				toast.setText(_text);
				toast.show();
			}
		}
	}

	/**
	 * Shows the pause button while the player is active for this playlist,
	 * the play button otherwise.
	 * 
	 * @param _b true if playback is running
	 */
	void updatePlayPauseButtons(boolean _b) {
		// Pause shows only when playback runs and the service plays this activity's playlist;
		// another playlist playing shows Play here.
		boolean playerIsActive = (_b && isPlaylistActive());
		
		if (playButton == null) {
			// Get the play button.
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			if (playerIsActive) {
				// Player is active.
				playButton.setVisibility(View.GONE);
			} else {
				// Player is not active.
				playButton.setVisibility(View.VISIBLE);
			}
		}
		
		if (pauseButton == null) {
			// Get the pause button.
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (playerIsActive) {
				// Player is active.
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				// Player is not active.
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

    /**
     * Start playing a track through the AudioService.
     * 
     * @param _index of track to play
     */
    private void playTrack (int _index) {
    	if (playlist != null) {
    		// The index is set on the playlist before it is handed to the service, which then
    		// starts from it.
    		playlist.setCurrentIndex(_index);
    	}
    	
    	// Get item from position.
    	AudioItem item = (AudioItem) getListAdapter().getItem(_index);
    	
    	if (item != null && audioService != null) {
    		// Let's play the track.
    		audioService.setPlaylist(playlist);
    		// rebuildPlaylist() follows setPlaylist() so the service works from the playlist just
    		// passed.
    		audioService.clearPendingState();
    		audioService.setAutoResume(false);
    		
    		// Create intent.
    		Intent intent = new Intent(audioService.getPlayAction(),
    			null, this, audioService.getClass());
    		
    		// Put index in intent.
    		intent.putExtra("com.zenbetro.mp3.extra.TRACK_INDEX", _index);
    		
    		// Start the service.
    		startService(intent);
    		
    		// Force reset of title view.
    		trackTitleView = null;
    		
    		// Are we bound?
    		if (!serviceBound) {
    			// Nope. Request bind.
    			bindRequested = true;
	    		// bindRequested marks the pending bind so onStart() does not bind a second time
	    		// before the connection callback.
	    		bindService (intent, serviceConnection, Context.BIND_AUTO_CREATE);
    		} else {
    			// Sure. Refresh.
    			refreshPlaybackUi();
    		}
    	}
    }

    /**
     * True if AudioService is bound.
     */
    boolean serviceBound = false;

    /**
     * True if we have requested bindService (...) but haven't received a
     * service connection callback yet.
     */
    private boolean bindRequested = false;

    /**
	 * True if the ringtone menu item should show.
	 */
    private boolean ringtoneEnabled = true;

    /**
	 * True if the notification sound menu item should show.
	 */
    private boolean notificationEnabled = true;

    /**
	 * True if the alarm menu item should show.
	 */
    private boolean alarmEnabled = true;

    /**
	 * True if the share menu item should show.
	 */
    private boolean shareEnabled = true;

    /**
	 * True if the share action should show in place of the option menu item.
	 */
    private boolean shareActionEnabled = true;

    /**
     * Associate a playlist with a service instance.
     * 
     * @param _playlist the desired playlist
     */
    void attachPlaylist (Playlist _playlist) {
    	if (audioService != null && _playlist != null) {
    		Playlist servicePlaylist = audioService.getPlaylist();
    		
    		if (servicePlaylist != null) {
    			// Static call; runs before the service playlist is compared with this activity's.
    			Playlist.initialize();
        		if (!servicePlaylist.isEqualTo(playlist)) {
        			// A playlist with a different identity is never attached; the early return
        			// also skips setPlaylist below.
        			if (!servicePlaylist.isSamePlaylist(_playlist)) {
        				// Different playlists.
        				return;
        			}
    			
	    			int currentIndex = servicePlaylist.getCurrentIndex();
	    			// The service index is trusted only when the new playlist holds the item the
	    			// service plays there; otherwise the index is looked up again in the new playlist.
	    			boolean needToChangeService = (currentIndex == -1 ||
	    				!AudioItem.isSame(_playlist.getItem(currentIndex), audioService.getCurrentItem()));
	    			
	    			if (needToChangeService) {
	    				// Try to get the service's current item.
	    				AudioItem currentItem = audioService.getCurrentItem();
	    				if (currentItem != null) {
	    					// Try to find the item in the new playlist.
	    					currentIndex = _playlist.indexOf(currentItem);
	    					// Falls back to matching by file name when the item itself is not
	    					// found, e.g. after the playlist was rebuilt into new objects.
	    					if (currentIndex == -1)
								currentIndex = _playlist.indexOfUri(currentItem.getUri());
	    				} else {
	    					currentIndex = -1;
	    				}
	    			}
	    			
	    			// Valid index?
					if (_playlist.isValidIndex(currentIndex)) {
	    				// An index of -1 or out of range leaves the new playlist's current index
	    				// unchanged.
	    				_playlist.setCurrentIndex(currentIndex);
	    			}
        		}
    		
	    		// Synchronize player mode.
	    		PlayerState currentState = audioService.getState();
	    		_playlist.setPlayerState(currentState);
    		}
    		
			// Hook up the new playlist.
			audioService.setPlaylist(_playlist);
			
			// Tell the service to rebuild the active playlist.
			audioService.clearPendingState();
    	}
    }

    /**
     * True if the given file is present in the audio cache.
     * 
     * @param _uri file to look up
     */
    boolean isFileCached (String _uri) {
    	// False without a bound cache service or for a null or empty uri, so no path is built
    	// then.
    	return audioCacheService != null && _uri != null && _uri.length() > 0
    			&& new File(audioCacheService.getPath(_uri)).exists();
    }

    /**
     * Shows total time.
     * 
     * @param _text time formatted as hour/minute/second
     */
    private void setTotalTimeText (String _text) {
		if (totalTimeView == null) {
			totalTimeView = (TextView) findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(_text);
		}
    }

    /**
     * Shows current progress time.
     * 
     * @param _text time formatted as hour/minute/second
     */
    void setCurrentTimeText (String _text) {
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(_text);
		}
    }

    /**
     * Shows a track title. Also saves a reference in statusText field.
     * 
     * @param _text
     */
	final void setTrackTitle (String _text) {
    	// Save.
    	statusText = _text;
    	// The title view is cached; playTrack() and onStop() clear it to force a fresh lookup.
    	if (trackTitleView == null) {
    		trackTitleView = (TextView) findViewById(R.id.track_title);
    	}
		if (trackTitleView != null) {
			trackTitleView.setText(_text);
		}
    }

	/**
	 * Asks the playlist manager to expand the playlist from the track
	 * resources.
	 */
	final void expandPlaylist() {
		Intent intent = new Intent("com.zenbetro.mp3.Audio68873.PlaylistManager.action.EXPAND", null,
				getApplicationContext(), Audio68873_PlaylistManager.class);
		// The id must match the one built in onCreate() so isSamePlaylist() treats both as the
		// same playlist.
		Playlist newPlaylist = new PlaylistBuilder(this).setFolder("Audio68873/playlist_488280_503402_68873")
				.setRefreshMode(PlaylistRefreshMode.AUTOMATIC)
				.setPlaylistMode(getShuffleMode())
				.setRepeatMode(getRepeatMode())
				.setOwner(getClass().getName())
				.build();
		if (newPlaylist != null) {
			Audio68873_PlaylistManager.setCurrentPlaylist(newPlaylist);
			intent.putExtra("com.zenbetro.mp3.PlaylistManager.extra.FILES_RES_ID",
					R.array.Audio68873_track_files);
			intent.putExtra("com.zenbetro.mp3.PlaylistManager.extra.TITLES_RES_ID",
					R.array.Audio68873_track_titles);
			intent.putExtra("com.zenbetro.mp3.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
					R.array.Audio68873_track_descriptions);
			intent.putExtra("com.zenbetro.mp3.PlaylistManager.extra.TRACK_TYPES_RES_ID",
					R.array.Audio68873_track_types);
			intent.putExtra("com.zenbetro.mp3.PlaylistManager.extra.FILENAME", "Audio68873_playlist.json");
			// The manager stores the expanded list under the shared file name, which later loads
			// read.
			intent.putExtra("com.zenbetro.mp3.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
			startService(intent);
			// Shows the spinner now, or defers it until the refresh action exists.
			showRefreshProgress();
		} else {
			Toast.makeText(this, R.string.unable_to_expand_playlist, Toast.LENGTH_LONG).show();
			updateListAdapter(getListView());
		}
	}

	/**
	 * Returns the saved repeat mode, falling back to the playlist's, the
	 * service's or OFF.
	 */
	final RepeatMode getRepeatMode() {
		RepeatMode mode = null;
		SharedPreferences prefs = getSharedPreferences("com.zenbetro.mp3.AudioActivity",
			Context.MODE_PRIVATE);
		if (prefs != null) {
			// valueOf throws IllegalArgumentException for a stored name that is not a RepeatMode;
			// the null fallback below never runs after a non-null prefs, since the default name is
			// always valid.
			mode = RepeatMode.valueOf(prefs.getString("REPEAT_MODE", RepeatMode.OFF.name()));
		}
		if (mode == null) {
			if (playlist != null) {
				mode = playlist.getRepeatMode();
			} else if (audioService != null) {
				mode = audioService.getRepeatMode();
			} else {
				mode = RepeatMode.OFF;
			}
		}
		return mode;
	}

	/**
	 * Returns the saved shuffle mode, falling back to the playlist's, the
	 * service's or SEQUENTIAL.
	 */
	final PlaylistMode getShuffleMode() {
		PlaylistMode mode = null;
		SharedPreferences prefs = getSharedPreferences("com.zenbetro.mp3.AudioActivity",
			Context.MODE_PRIVATE);
		if (prefs != null) {
			// Same as repeat mode: an unknown stored name throws, and the missing-key default is
			// SEQUENTIAL.
			mode = PlaylistMode.valueOf(prefs.getString("PLAYLIST_MODE", PlaylistMode.SEQUENTIAL.name()));
		}
		if (mode == null) {
			if (playlist != null) {
				mode = playlist.getPlaylistMode();
			} else if (audioService != null) {
				mode = audioService.getPlaylistMode();
			} else {
				mode = PlaylistMode.SEQUENTIAL;
			}
		}
		return mode;
	}

	/**
	 * Saves the list scroll position and the playlist's player state.
	 */
	private void saveListPosition() {
		int scrollIndex = getListView().getFirstVisiblePosition();
		View firstChild = getListView().getChildAt(0);
		// With no rows laid out the pixel offset is 0.
		int scrollTop = firstChild == null ? 0 : firstChild.getTop();
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putInt("listIndex", scrollIndex);
				editor.putInt("listTop", scrollTop);
				if (playlist != null) {
					editor.putString("playerState", playlist.getPlayerState().name());
					// Saved as -1 when no track is current, as the playlist reports it.
					editor.putInt("currentTrack", playlist.getCurrentIndex());
				}
				editor.commit();
			}
		}
	}

	/**
	 * True if the service is playing this activity's playlist.
	 */
	final boolean isPlaylistActive() {
		// True only when both sides exist and the service's playlist is the same playlist as this
		// one.
		return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
	}

	/**
	 * True unless the device reports that it has no phone.
	 */
	private boolean isPhoneDevice() {
		TelephonyManager telephony = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		// A missing TelephonyManager counts as a phone, so ringtone options stay available then.
		return telephony == null || telephony.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	/**
	 * Builds a send intent describing what is being listened to.
	 */
	private Intent createShareIntent() {
		String listeningText = "";
		if (audioService != null && audioService.hasAudioItem()) {
			String nowPlaying = audioService.getNowPlayingText();
			// The "no track" placeholder is not shared as a track title.
			if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(getString(R.string.no_track))) {
				listeningText = getString(R.string.listening_to, nowPlaying);
			}
			AudioItem item = audioService.getCurrentItem();
			if (item != null && item.hasLink()) {
				if (listeningText.length() > 0) {
					listeningText += " ";
				}
				listeningText += item.getUri();
			}
		} else if (playlist != null && playlist.getCurrentIndex() != -1) {
			listeningText = buildListeningText(playlist.getCurrentItem());
		}
		// An empty text falls back to "listening to" plus the app title, so the share text is
		// never empty.
		String shareText = listeningText.length() == 0
				? getString(R.string.listening_to, ActionBarHelper.getAppTitle(this, themeId)) : listeningText;
		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType("text/plain");
		intent.putExtra(Intent.EXTRA_TEXT, shareText);
		return intent;
	}

	/**
	 * Shows the progress indicator on the refresh action, or remembers to do
	 * so once the action exists.
	 */
	private void showRefreshProgress() {
		if (refreshMenuItem != null) {
			refreshMenuItem.setActionView(R.layout.actionbar_indeterminate_progress);
			// The pending flag is cleared once the spinner is installed, so onCreateOptionsMenu
			// does not install it again.
			showRefreshProgress = false;
		} else {
			showRefreshProgress = true;
		}
	}

	/**
	 * Removes the progress indicator from the refresh action.
	 */
	final void hideRefreshProgress() {
		if (refreshMenuItem != null) {
			refreshMenuItem.setActionView(null);
		}
		showRefreshProgress = false;
	}

	/**
	 * Updates the seek bar, times, title and buttons from the service.
	 */
	final void refreshPlaybackUi() {
		// Looked up on every call because onStop() clears the field.
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null) {
			if (audioService != null && isPlaylistActive()) {
				seekBar.setEnabled(true);
				if (audioService.hasAudioItem()) {
					// setMax uses the duration without the -1 check applied below.
					seekBar.setMax(audioService.getDuration());
					if (trackTitleView == null) {
						setTrackTitle(audioService.getNowPlayingText());
					}
					int position = audioService.getCurrentPosition();
					if (position != -1) {
						seekBar.setProgress(position);
						setCurrentTimeText(TimeFormatter.format(position));
					} else {
						seekBar.setProgress(0);
						setCurrentTimeText("0:00");
					}
					int duration = audioService.getDuration();
					if (duration != -1) {
						setTotalTimeText(TimeFormatter.format(duration));
					} else {
						setTotalTimeText("0:00");
					}
					if (audioService.isPlaying()) {
						// Each refresh posts one delayed update; the posted runnable keeps the
						// seek bar moving while playing.
						seekBar.postDelayed(seekUpdateRunnable, 1000L);
					}
				} else {
					seekBar.setProgress(0);
				}
				// A new listener is set on every refresh, replacing the previous one.
				seekBar.setOnSeekBarChangeListener(new SeekBarListener2(this));
				updatePlayPauseButtons(audioService.isPlaying());
			} else {
				seekBar.setEnabled(false);
			}
		}
	}

	/**
	 * Asks the playlist manager to save the current playlist.
	 */
	final void savePlaylist() {
		Intent intent = new Intent("com.zenbetro.mp3.Audio68873.PlaylistManager.action.SAVE", null, this,
				Audio68873_PlaylistManager.class);
		intent.putExtra("com.zenbetro.mp3.PlaylistManager.extra.FILENAME", "Audio68873_playlist.json");
		// The manager saves whatever is set as current playlist, so it is set just before the
		// intent is sent.
		Audio68873_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	@Override
	protected void onActivityResult(int _requestCode, int _resultCode, Intent _data) {
		super.onActivityResult(_requestCode, _resultCode, _data);
		
	}

	@Override
	public void onBackPressed() {
		ActivityTracker.onBackPressed(this);
		super.onBackPressed();
	}

	/** Generic handler. */
	private final Handler handler = new Handler();

	/** True while the activity is retained for a configuration change. */
	private boolean retainingInstance;

	/** Saved list view state, restored in onResume(). */
	private Parcelable listState;

	/**
	 * The display rotation, as returned by Display.getRotation (), or -1 if
	 * display unknown.
	 */
	private int displayRotation = -1;

	/**
	 * Service connection for handling AudioService connections.
	 */
    private ServiceConnection serviceConnection = new AudioServiceConnection2 (this);

	/**
	 * Service connection for the cache service.
	 */
	private ServiceConnection audioCacheConnection = new CacheServiceConnection2 (this);

	/**
	 * Drives the periodic progress updates.
	 */
	ProgressTicker progressUpdater = new ProgressTicker(new BlinkVisibilityRunnable(this));

	/**
	 * Posted to the seek bar to update the playback position.
	 */
	Runnable seekUpdateRunnable = new ProgressUpdateRunnable(this);

	PlaybackRequest pendingOperation;

	/**
	 * Broadcast receiver that handles messages from AudioService.
	 */
	private Audio68873$AudioServiceReceiver audioServiceReceiver;

	/**
	 * Instance of the reference to the AudioService.
	 */
    AudioService audioService;

	/**
	 * Broadcast receiver for SetRingtoneService messages.
	 */
	private Audio68873$SetRingtoneReceiver setRingtoneReceiver;

	boolean ready;

	/**
	 * Audio (file) caching service.
	 */
    AudioCacheService audioCacheService;

	/**
	 * PlaylistManagerReceiver.
	 */
	private Audio68873$PlaylistManagerReceiver playlistManagerReceiver;

	/**
	 * Shows current progress position.
	 */
    TextView currentTimeView;

	/**
	 * UI widget for showing track progress.
	 */
    SeekBar seekBar;

	/**
	 * Text last shown as the track title.
	 */
    String statusText;

	/**
	 * Audio playlist.
	 */
    Playlist playlist;

	/**
	 * Offset added to list positions to get playlist indexes.
	 */
	private int listOffset;

	/**
	 * Handy reference to the track title view.
	 */
    private TextView trackTitleView;

	/**
	 * True when track info dialog is showing.
	 */
	boolean showingTrackInfo;

	/**
	 * Holds last-loaded track info data. Must restore fields from Bundle.
	 */
	String trackInfoTitle;

	/**
	 * Holds last-loaded track info data. Must restore fields from Bundle.
	 */
	String trackInfoAlbum;

	/**
	 * Holds last-loaded track info data. Must restore fields from Bundle.
	 */
	String trackInfoArtist;

	/**
	 * Holds last-loaded track info data. Must restore fields from Bundle.
	 */
	String trackInfoYear;

	/**
	 * Holds last-loaded track info data. Must restore fields from Bundle.
	 */
	String trackInfoDescription;

	/**
	 * Holds last-loaded track info data. Must restore fields from Bundle.
	 */
	String trackInfoShoutcast;

	/**
	 * Inflated track info view. Its scroll position is saved in
	 * onSaveInstanceState().
	 */
	private View trackInfoView;

	/**
	 * Scroll position of the track info view.
	 */
	int trackInfoScrollY;

	/**
	 * The background art ImageView.
	 */
	private ImageView backgroundImage;

	/**
	 * TrackInfoTask for loading track info.
	 */
	TrackInfoTask trackInfoLoader;

	/**
	 * True if the refresh action should show.
	 */
	private boolean needRefreshAction;

	/**
	 * The refresh action, or null if it isn't shown.
	 */
	private MenuItem refreshMenuItem;

	/**
	 * If true, progress indicator will be installed on the refresh action when
	 * the action is created.
	 */
	private boolean showRefreshProgress;

	boolean blinkVisible = false;

	/**
	 * If true, the next list adapter update may start playing the first
	 * track.
	 */
	boolean playlistNeedsSync;

	/**
	 * Saves activity instance state.
	 * 
	 * @see android.app.ListActivity#onSaveInstanceState(android.os.Bundle)
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		// Save the current scroll position.
		listState =	getListView().onSaveInstanceState();
		// Kept in the field too, so onResume() can restore it when this instance survives.
		outState.putParcelable("listState", listState);
		
		// Save getting track info.
		if (pendingTrackInfoItem != null) {
			// Stored only when present; a null value after restore means no track info was
			// loading.
			outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
		}
		
		// Save showing track info.
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		
		// Save track info scroll position.
		if (showingTrackInfo && trackInfoView != null) {
			// Try to get scroll position.
			View scroller = trackInfoView.findViewById(R.id.scrollview);
			if (scroller != null) {
				// The scroll offset is also stored in the field for use after the dialog is
				// rebuilt.
				trackInfoScrollY = scroller.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		
		// Save track info string data.
		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);
		
		// Save status of progress circle.
		outState.putBoolean("StartProgressWhenActionReady", showRefreshProgress);
		
		// Does the action exist?
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		
		// Is the playlist expandable?
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		
		// Status text.
		outState.putString("StatusText", statusText);
	}

	/**
	 * Handles clicks on the player controls and mode indicators.
	 * 
	 * @see android.view.View.OnClickListener#onClick(android.view.View)
	 */
	@Override
	public void onClick (View _view) {
		if (_view != null) {
			int id = _view.getId();
			if (id == R.id.play) {
    			if (audioService != null) {
    				// Let's play the track.
    				audioService.setPlaylist(playlist);
    				audioService.clearPendingState();
    				
    				// Create intent.
    				Intent intent = new Intent(audioService.getPlayAction(),
    					null, this, audioService.getClass());
    				
    				// Resumes at the playlist's current track, or track 0 without a playlist.
    				int index = (playlist != null) ? playlist.getCurrentIndex() : 0;
					intent.putExtra("com.zenbetro.mp3.extra.TRACK_INDEX", index);
					intent.putExtra("com.zenbetro.mp3.extra.PLAYER_TYPE", 0);
    				startService(intent);
					Analytics.trackEvent("Audio", "Play", "Audio68873");
    			}
			} else if (id == R.id.pause) {
    			if (audioService != null) {
    				Intent intent = new Intent(audioService.getPauseAction(),
    					null, this, audioService.getClass());
    				startService(intent);
    			}
			} else if (id == R.id.stop) {
    			if (audioService != null) {
					// Create intent.
					Intent intent = new Intent(audioService.getStopAction(),
						null, this, audioService.getClass());
						startService(intent);
    			}
			} else if (id == R.id.prev) {
    			// Only moves the service when it plays this playlist; otherwise only the
    			// highlighted row changes.
    			if (isPlaylistActive()) {
    				// Create intent.
    				Intent intent = new Intent(audioService.getPreviousAction(),
    					null, this, audioService.getClass());
    				startService(intent);
    			} else if (playlist != null) {
    				// Update the list.
    				playlist.moveToPrevious();
    				BaseAdapter adapt = (BaseAdapter) getListAdapter();
    				if (adapt != null) {
    					adapt.notifyDataSetChanged();
    				}
    			} else {
    				// No playlist. Inform the user.
    				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
    			}
			} else if (id == R.id.next) {
    			if (isPlaylistActive()) {
    				// Create intent.
    				Intent intent = new Intent(audioService.getNextAction(),
    					null, this, audioService.getClass());
    				startService(intent);
    			} else if (playlist != null) {
    				// Update the list.
    				playlist.moveToNext(AdvanceMode.MANUAL);
    				BaseAdapter adapt = (BaseAdapter) getListAdapter();
    				if (adapt != null) {
    					adapt.notifyDataSetChanged();
    				}
    			} else {
    				// No playlist. Inform the user.
    				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
    			}
			} else if (id == R.id.indicator_shuffle_box) {
				// Toggle shuffle mode.
				if (getShuffleMode() == PlaylistMode.SEQUENTIAL) {
					// Set to shuffle.
					setShuffleMode(PlaylistMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				} else {
					// Set back to sequential.
					setShuffleMode(PlaylistMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			} else if (id == R.id.indicator_repeat_box) {
				// Cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF.
				RepeatMode mode = getRepeatMode();
				switch (mode) {
					case OFF:
						// Set to one track.
						setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
						break;
					case ONE_TRACK:
						// Set to all tracks.
						setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
						break;
					case ALL_TRACKS:
						// Set to off.
						setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
						break;
					default:
						break;
				}
			}
		}
	}

	/**
	 * Handle selection of context menu item.
	 * 
	 * @see android.app.Activity#onContextItemSelected(android.view.MenuItem)
	 */
	@Override
	public boolean onContextItemSelected (android.view.MenuItem _item) {
		boolean handled = false;
		// The menu item id holds the list row, set as menuInfo.position in onCreateContextMenu.
		final int position = _item.getItemId();

		if (position != -1) {
			// listOffset converts the list row into a playlist index.
			final int itemId = listOffset + position;

			switch (_item.getGroupId()) {
				// Group ids identify actions: 1 ringtone, 2 notification, 3 alarm, 4 share, 6
				// track info, 11-19 playback and cache actions.
				case 1:
					if (ringtoneEnabled) {
						setRingtone(itemId, RingtoneManager.TYPE_RINGTONE);
					}
					break;
				case 2:
					if (notificationEnabled) {
						setRingtone(itemId, RingtoneManager.TYPE_NOTIFICATION);
					}
					break;
				case 3:
					if (alarmEnabled) {
						setRingtone(itemId, RingtoneManager.TYPE_ALARM);
					}
					break;
				case 4:
					if (shareEnabled) {
						// Create share intent.
						Intent intent = null;
						
						if (playlist != null) {
							AudioItem item = playlist.getItem(itemId);
							if (item != null) {
								String listeningText = buildListeningText (item);
								
								// Anything to share?
								if (listeningText.length() == 0) {
									// Use app title instead.
									String title = ActionBarHelper.getAppTitle(this, themeId);
									// Substitutes the app title when no listening text was built.
									listeningText = getString(R.string.listening_to, title);
								}
								
								// Start building the intent.
								intent = new Intent(Intent.ACTION_SEND);
								
								// Add a type and the track name.
								intent.setType("text/plain");
								intent.putExtra(Intent.EXTRA_TEXT, listeningText);
							} else {
								Toast.makeText(this, R.string.error_could_not_get_selected_item,
									Toast.LENGTH_LONG).show();
							}
						} else {
							Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
						}
						
						// Start send activity?
						if (intent != null) {
							startActivity(intent);
						}
					}
					break;
				case 6:
					// Get item.
					if (playlist != null) {
						AudioItem item = playlist.getItem(itemId);
						if (item != null) {
							item.getSource().isLiveStream();
							pendingTrackInfoItem = item;
							// The item is parked in pendingTrackInfoItem; onPrepareDialog reads it
							// to start loading.
							showDialog(PROGRESS_DIALOG);
						}
					}
					break;
				case 11:
					// Get item.
					if (playlist != null) {
						AudioItem item = playlist.getItem(itemId);
						// Live streams and non-cacheable items are never downloaded.
						if (item != null && item.isDownloadable() && !item.getSource().isLiveStream()) {
							if (audioCacheService != null) {
								// The third argument is the autoplay flag, matching the AUTOPLAY
								// extra sent when no cache service is bound.
								audioCacheService.download(item.getUri(), false, true);
							} else {
								// Create intent.
								Intent intent = new Intent("com.zenbetro.mp3.AudioCache.action.DOWNLOAD", null,
									getApplicationContext(), AudioCacheService.class);
			
								// Add arguments.
								intent.putExtra("com.zenbetro.mp3.extra.FROM_URI", item.getUri());
								intent.putExtra("com.zenbetro.mp3.extra.AUTOPLAY", true);
								
								// Send intent.
								startService(intent);
							}
							Analytics.trackEvent("Audio", "Play", "Audio68873");
						}
					}
					break;
				case 12:
					// Get item.
					if (playlist != null) {
						AudioItem item = playlist.getItem(itemId);
						if (item != null && item.isDownloadable() && !item.getSource().isLiveStream()) {
							if (audioCacheService != null) {
								audioCacheService.download(item.getUri(), false, false);
							} else {
								// Create intent.
								Intent intent = new Intent("com.zenbetro.mp3.AudioCache.action.DOWNLOAD", null,
									getApplicationContext(), AudioCacheService.class);
			
								// Add arguments.
								intent.putExtra("com.zenbetro.mp3.extra.FROM_URI", item.getUri());
								intent.putExtra("com.zenbetro.mp3.extra.AUTOPLAY", false);
								
								// Send intent.
								startService(intent);
							}
						}
					}
					break;
				case 13:
					// Get item.
					if (playlist != null && audioCacheService != null) {
						AudioItem item = playlist.getItem(itemId);
						if (item != null) {
							audioCacheService.cancelDownload(item.getUri());
						}
					}
					break;
				case 14:
					playTrack (itemId);
					Analytics.trackEvent("Audio", "Play", "Audio68873");
					break;
				case 15:
					// Play the track.
					playTrack (itemId);
					Analytics.trackEvent("Audio", "Play", "Audio68873");
					break;
				case 16:
    				// Is the context file the current track?
					if (audioService != null && playlist != null &&
							playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
						// Acts only when the chosen row is the track the service currently plays.
						audioService.clearPendingState();
						audioService.setAutoResume(false);
						
						// Create intent.
						Intent intent = new Intent(audioService.getPauseAction(),
							null, this, audioService.getClass());
						startService(intent);
					}
					break;
				case 17:
					if (audioService != null && playlist != null &&
							playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
						audioService.clearPendingState();
						audioService.setAutoResume(false);
						
						// Create intent.
						Intent intent = new Intent(audioService.getStopAction(),
							null, this, audioService.getClass());
						startService(intent);
					}
					break;
				case 18:
					if (audioService != null && playlist != null) {
						boolean updatedAdapter = false;
						boolean sameList = playlist.isSamePlaylist(audioService.getPlaylist());
						if (sameList && playlist.isCurrentIndex(itemId)) {
							audioService.clearPendingState();
							audioService.setAutoResume(false);
							// Rewinds the running track and resets its stored position to 0.
							audioService.seekTo(0);
							if (audioCacheService != null) {
								audioCacheService.savePosition(playlist.getUri(itemId), 0);
							}
							updatedAdapter = true;
						} else if (audioCacheService != null) {
							// For a track that is not playing only the stored position is cleared.
							audioCacheService.savePosition(playlist.getUri(itemId), 0);
							updatedAdapter = true;
						}
						
						// Need to tell the adapter that the model has changed.
						if (updatedAdapter) {
							BaseAdapter adapt = (BaseAdapter) getListAdapter();
							if (adapt != null) {
								adapt.notifyDataSetChanged();
							}
						}
					}
					break;
				case 19:
					// Delete the cached file.
					if (playlist != null) {
						AudioItem item = playlist.getItem(itemId);
						if (item != null) {
							if (audioCacheService != null) {
								audioCacheService.deleteCachedFile(item.getUri());
							} else {
								// Create intent.
								Intent intent = new Intent("com.zenbetro.mp3.AudioCache.action.DELETE", null,
									getApplicationContext(), AudioCacheService.class);
		
								// Add arguments.
								intent.putExtra("com.zenbetro.mp3.extra.FROM_URI", item.getUri());
								
								// Send intent.
								startService(intent);
							}
						}
					}
					break;
				default:
					// Unknown groups go to the superclass and skip setting handled below.
					return super.onContextItemSelected(_item);
			}

			handled = true;
		} else {
			handled = super.onContextItemSelected(_item);
		}

		return handled;
	}

	/**
	 * Sets up the player controls, the action bar and the playlist.
	 * 
	 * @see com.actionbarsherlock.app.SherlockListActivity#onCreate(android.os.Bundle)
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);

	    // Set content view.
		setContentView(R.layout.audio_list);
	
		// Set view to the music controls' custom layout.
		View customView = null;
		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if (stub != null) {
			// Set inflation...
			int musicControlsLayout = R.layout.music_controls;
			stub.setLayoutResource(musicControlsLayout);
			// NO_ID keeps the inflated layout's own id.
			stub.setInflatedId(ViewStub.NO_ID);
			
			customView = stub.inflate();
			
			if (customView == null) {
				// Didn't inflate.
				stub.setVisibility(View.GONE);
			} else {
				// Got a view. Set text to silver.
				int silver = 0xBEBEBE;
				TextView ourView = (TextView) customView.findViewById(R.id.track_title);
				if (ourView != null) {
					try {
						// The hex string has no leading zeros, so values below 0x100000 would give
						// fewer than six digits.
						int color = ColorParser.parseColor("#" + Integer.toHexString(silver));
						ourView.setTextColor(color);
					} catch (IllegalArgumentException e) {
						// Color not valid.
					}
				}
			}
		}
	
		// Set up button listeners.
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(this);
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}
		ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
		if (prevButton != null) {
			prevButton.setOnClickListener(this);
		}
		ImageButton nextButton = (ImageButton) findViewById(R.id.next);
		if (nextButton != null) {
			nextButton.setOnClickListener(this);
		}
		View indicatorBox = findViewById(R.id.indicator_shuffle_box);
		if (indicatorBox != null) {
			indicatorBox.setOnClickListener(this);
		}
		View repeatIndicatorBox = findViewById(R.id.indicator_repeat_box);
		if (repeatIndicatorBox != null) {
			repeatIndicatorBox.setOnClickListener(this);
		}
	
		// Enable Analytics.
		Analytics.init(this);
	
		// Configure the action bar.
		if (themeId == -1) {
			// Only resolved once; a value other than -1 is kept.
			themeId = ActionBarHelper.getThemeId(this);
		}
		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			ActionBarHelper.setDisplayOptions(actionBar, false, themeHelper.shouldUseHomeAsUp(this, "classic"));
		
			// Set theme colors.
			ActionBarHelper.applyTheme(this, actionBar, themeId);
		}
	
		// Set up the context menu for the list.
		ListView list = getListView();
		// Long presses on rows open the menu from onCreateContextMenu.
		registerForContextMenu (list);
	
		// Get a handle on the background image.
		backgroundImage = (ImageView) findViewById (R.id.background_image);
		if (backgroundImage != null) {
			int resId = R.drawable.audio68873_background_image;
			ImageLoader.loadImage(backgroundImage, getResources(), resId);
		}
		
		// Set frosting color.
		View frostView = findViewById(R.id.background_frosting);
		if (frostView != null) {
			// ARGB with alpha 0x7F, about half transparent.
			final int frosting = 0x7F333333;
			frostView.setBackgroundColor(frosting);
		}
	
		// Do we need to restore anything at all?
		boolean needTrackInfo = false;
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			// Non-null means track info was still loading when the state was saved.
			pendingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");

			// Track info showing or pending?
			needTrackInfo = (pendingTrackInfoItem != null) || showingTrackInfo;
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt ("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null)
				setTrackTitle(statusText);
			
			// Restore the progress circle for expanding.
			showRefreshProgress = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			
			// Does the refresh action exist?
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			
			// Is the playlist expandable?
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
	
		// Cleared so updateListAdapter() below does not start playback on creation.
		playlistNeedsSync = false;
	
		// Expand playlist.
		if (!Audio68873_PlaylistManager.isLoadingOrExpanding(this)) {
			// Find out whether the playlist can be expanded.
			playlistExpandable = Playlist.isExpandable (this,
					R.array.Audio68873_track_types, R.array.Audio68873_track_files);
			
			// Do we need to expand?
			if (playlistExpandable) {
				// OK, we'll need to refresh the playlist action.
				needRefreshAction = true;
				// A max age of 0 forces a reload while track info is involved; otherwise a saved
				// list up to one day old is used.
				requestPlaylistLoad(
					(showingTrackInfo || needTrackInfo) ?
						0 : DateUtils.DAY_IN_MILLIS);
			} else {
	            PlaylistBuilder builder = new PlaylistBuilder(this);
	            playlist = builder.setFolder("Audio68873/playlist_488280_503402_68873").setTracks(
	                    this,
	        			R.array.Audio68873_track_files,
	        			R.array.Audio68873_track_titles,
	        			R.array.Audio68873_track_descriptions,
	        			R.array.Audio68873_track_types
	                    )
	                    .setRefreshMode(PlaylistRefreshMode.AUTOMATIC)
	                    .setPlaylistMode(getShuffleMode())
	                    .setRepeatMode(getRepeatMode())
	                    .setOwner(getClass().getName())
	                    .build();
	            // Non-expandable playlists are built directly from the resource arrays.
	            updateListAdapter (list);
			}
		} else {
			// The playlist manager is busy; only recompute the flags on a
			// fresh start.
			if (savedInstanceState == null) {
				// After a restore the saved flags are kept, since the manager is still working on
				// them.
				playlistExpandable = Playlist.isExpandable(this, R.array.Audio68873_track_types,
						R.array.Audio68873_track_files);
				needRefreshAction = playlistExpandable;
			}
			
			// Should we show the progress circle?
			if (Audio68873_PlaylistManager.isExpanding(this)) {
				showRefreshProgress();
			}
		}

		// Volume keys control music.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// Activity tracking.
		ActivityTracker.onActivityCreated(this);
	
		// Apply theme.
		ActivityTracker2.register(this);

		// Get display rotation.
		WindowManager windowMan = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		// The display rotation is recorded at creation for later comparison.
		Display display = windowMan.getDefaultDisplay();
	
		if (display != null) {
			displayRotation = display.getRotation();
		}
	}

	/**
	 * Builds the context menu for a playlist item.
	 * 
	 * @see android.app.Activity#onCreateContextMenu(android.view.ContextMenu,
	 * android.view.View, android.view.ContextMenu.ContextMenuInfo)
	 */
	@Override
	public void onCreateContextMenu (ContextMenu _menu, View _view,
			ContextMenu.ContextMenuInfo _menuInfo) {
		super.onCreateContextMenu(_menu, _view, _menuInfo);
		AdapterView.AdapterContextMenuInfo menuInfo = (AdapterView.AdapterContextMenuInfo) _menuInfo;
		// position is a playlist index while menu items store the raw list row, which
		// onContextItemSelected offsets again.
		final int position = menuInfo.position + listOffset;

		if (playlist != null) {
			// Make sure position is within playlist bounds.
			if (playlist.isValidIndex(position)) {
				// Group 6 is added only when the item exists.
				AudioItem selectedItem = playlist.getItem(position);
				if (selectedItem != null) {
					_menu.setHeaderTitle(selectedItem.getTitle());
					_menu.add(6, menuInfo.position, 0, R.string.audio_context_menu_track_info);
				} else {
					_menu.setHeaderTitle(R.string.audio_context_menu_title);
				}

				// Can't do ringtone stuff on phone-less devices.
				if (ringtoneEnabled && isPhoneDevice()) {
					_menu.add(1, menuInfo.position, 0, R.string.audio_context_menu_ringtone);
				}
				if (notificationEnabled) {
					_menu.add(2, menuInfo.position, 0, R.string.audio_context_menu_notification_sound);
				}
				if (alarmEnabled) {
					_menu.add(3, menuInfo.position, 0, R.string.audio_context_menu_alarm_sound);
				}
				if (shareEnabled) {
					_menu.add(4, menuInfo.position, 0, R.string.audio_context_menu_share);
				}
			}
		}
	}

	/**
	 * Constant for the dialog that shows the track information.
	 */
	protected static final int TRACK_INFO_DIALOG = 2;

	/**
	 * Constant for the dialog that shows while track information is loading.
	 */
	protected static final int PROGRESS_DIALOG = 3;

	/**
	 * Creates the activity's dialogs.
	 * 
	 * @see android.app.Activity#onCreateDialog(int)
	 */
	@Override
	protected Dialog onCreateDialog(int _id) {
		Dialog dialog = null;

		switch (_id) {
			case DialogFactory.ABOUT_DIALOG_ID: {
				dialog = DialogFactory.createDialog(this);
				break;
			}
			case PROGRESS_DIALOG: {
				// Cancelling the dialog goes through DialogCancelTaskListener.
				ProgressDialog progress = new ProgressDialog(this);
				dialog = progress;

				progress.setMessage(getString(R.string.getting_track_info));
				progress.setIndeterminate(true);

				progress.setOnCancelListener(new DialogCancelTaskListener(this));
				break;
			}
			case TRACK_INFO_DIALOG: {
				LayoutInflater inflater = LayoutInflater.from(this);
				// Kept so onPrepareDialog and onSaveInstanceState can reach the inflated views.
				trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
				dialog = new AlertDialog.Builder(this)
					.setTitle(R.string.track_info_dialog_title)
					.setView(trackInfoView)
					.setPositiveButton(android.R.string.ok,
							new DialogOkListener (this))
					.setOnCancelListener(new DialogCancelListener(this))
					.create();
				break;
			}
			default: {
				dialog = super.onCreateDialog(_id);
			}
		}

		return dialog;
	}

	/**
	 * Inflates the options menu and sets up the share and refresh actions.
	 * 
	 * @param _menu constructed from the XML menu resource.
	 * @return true to show the menu.
	 */
	@Override
	public boolean onCreateOptionsMenu (Menu _menu) {
		// Get menu inflater.
		MenuInflater inflater = getSupportMenuInflater();

		// Inflate the menu.
		inflater.inflate(R.menu.audio_list_options_menu, _menu);

		// Update the share action.
		if (shareActionEnabled) {
			MenuItem shareItem = _menu.findItem (R.id.share);
			if (shareItem != null) {
				ShareActionProvider actionProvider =
					(ShareActionProvider) shareItem.getActionProvider();
				if (actionProvider != null) {
					// Sets the history file name, then the intent to share.
					actionProvider.setShareHistoryFileName("share_history.xml");
					actionProvider.setShareIntent(createShareIntent());
				}
			}
		} else {
			// Remove the item.
			_menu.removeItem(R.id.share);
		}

		// Inflate home menu.
		ActionBarHelper.addMenuItems(inflater, _menu);

		// Get a reference to the refresh button if it's available.
		if (needRefreshAction) {
			// Stored so showRefreshProgress() and hideRefreshProgress() can reach the action.
			refreshMenuItem = _menu.findItem(R.id.refresh);

			// Need to show progress?
			if (showRefreshProgress) {
				// Installs the spinner that was deferred before the menu existed.
				showRefreshProgress();
			}
		} else {
			// Set to null, and remove the menu item.
			refreshMenuItem = null;
			// Cleared so later progress calls only set the pending flag.
			_menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(_menu);
	}

	/**
	 * Cancels track info loading and releases the background image.
	 * 
	 * @see android.app.Activity#onDestroy()
	 */
	@Override
	protected void onDestroy() {
		// Activity tracking.
		ActivityTracker.onActivityDestroyed(this);
	
		super.onDestroy();
	
		if (trackInfoLoader != null) {
			// Cancelled so the loader stops delivering into the destroyed activity.
			trackInfoLoader.cancel(true);
			trackInfoLoader = null;
		}
		pendingTrackInfoItem = null;
		audioService = null;
	
		// Release the background image.
		if (backgroundImage != null) {
			backgroundImage.setImageDrawable(null);
			backgroundImage.setBackgroundDrawable(null);
			backgroundImage = null;
		}
	}

	/**
	 * Plays the clicked track.
	 * 
	 * @see android.app.Activity#onListItemClick(android.widget.ListView,
	 * android.view.View, int, long)
	 */
	@Override
	protected void onListItemClick (ListView _list, View _view, int _position, long _id) {
		int itemId = listOffset + _position;
		// Negative indexes are ignored.
		if (itemId >= 0) {
			// Play the track.
			playTrack (itemId);
			Analytics.trackEvent("Audio", "Play", "Audio68873");
		}

		super.onListItemClick(_list, _view, _position, _id);
	}

	/**
	 * Handles selection of an options menu item.
	 * 
	 * @see android.app.Activity#onOptionsItemSelected(android.view.MenuItem)
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem _item) {
		boolean handled = false;
		
		switch (_item.getItemId()) {
			case R.id.stop:
				if (audioService != null) {
					// Create intent.
					Intent intent = new Intent(audioService.getStopAction(),
						null, this, audioService.getClass());
					startService(intent);
				}
				handled = true;
				break;
			case R.id.refresh:
				// Save the list position.
				saveListPosition();

				// Expand the playlist again.
				expandPlaylist();
				
				// Record the pick.
				Analytics.trackEvent("Audio", "Refresh", "Audio68873");
				Analytics.reportEvent("Audio", "Refresh", null);

				handled = true;
				break;
			case R.id.share:
				Intent shareIntent = createShareIntent();
				
				// Start the activity.
				startActivity(shareIntent);
				handled = true;
				break;
			case R.id.shuffle_mode_on:
				// Set to shuffle.
				setShuffleMode(PlaylistMode.SHUFFLE, null);
				break;
			case R.id.shuffle_mode_off:
				// Set to sequential.
				setShuffleMode(PlaylistMode.SEQUENTIAL, null);
				break;
			case R.id.repeat_mode_off:
				// Set to off.
				if (playlist != null) {
					setRepeatMode(RepeatMode.OFF, null);
					handled = true;
				}
				break;
			case R.id.repeat_mode_single:
				// Set to one track.
				if (playlist != null) {
					setRepeatMode(RepeatMode.ONE_TRACK, null);
					handled = true;
				}
				break;
			case R.id.repeat_mode_all:
				// Set to all tracks.
				if (playlist != null) {
					setRepeatMode(RepeatMode.ALL_TRACKS, null);
					handled = true;
				}
				break;
			case R.id.goto_current_track:
				
				// Didn't get current track.
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;
			default:
				break;
		}

		// Home icon, then Android.
		if (!handled) {
			// Home item first, then the platform default.
			handled = ActionBarHelper.handleMenuItem(this, _item) || super.onOptionsItemSelected(_item);
		}

		return handled;
	}

	/**
	 * Saves the list position when the activity leaves the foreground.
	 * 
	 * @see android.app.Activity#onPause()
	 */
	@Override
	protected void onPause() {
		// Activity tracking.
		ActivityTracker.onActivityPaused(this);

		super.onPause();
		
		// Save the list position.
		saveListPosition();

		retainingInstance = false;
	}

	/**
	 * Fills the track info dialog, or starts loading track info for the
	 * progress dialog.
	 * 
	 * @see android.app.Activity#onPrepareDialog(int, android.app.Dialog)
	 */
	@Override
	protected void onPrepareDialog (int _id, Dialog _dialog) {
		super.onPrepareDialog(_id, _dialog);

		if (_id == TRACK_INFO_DIALOG) {
			// Do we have anything to display?
			if (showingTrackInfo && trackInfoView != null) {
				// Update the title.
				TextView titleView = (TextView) trackInfoView.findViewById(R.id.title_text);
				if (titleView != null) {
					if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
						// Got a title.
						titleView.setText(trackInfoTitle);
					} else {
						// No title.
						titleView.setText(getString(R.string.track_has_no_title));
					}
				}

				// Bind the data to the artist text view.
				View artistHeadingView = trackInfoView.findViewById(R.id.artist_heading);
				View artistLine = trackInfoView.findViewById(R.id.artist_line);
				TextView artistView = (TextView) trackInfoView.findViewById(R.id.artist_text);
				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (artistHeadingView != null)
						artistHeadingView.setVisibility (View.VISIBLE);
					if (artistLine != null)
						artistLine.setVisibility (View.VISIBLE);
					if (artistView != null) {
						artistView.setText(trackInfoArtist);
						artistView.setVisibility(View.VISIBLE);
					}
				} else {
					if (artistHeadingView != null)
						artistHeadingView.setVisibility (View.GONE);
					if (artistLine != null)
						artistLine.setVisibility (View.GONE);
					if (artistView != null)
						artistView.setVisibility(View.GONE);
				}

				// Bind the data to the album text view.
				View albumHeadingView = trackInfoView.findViewById(R.id.album_heading);
				View albumLine = trackInfoView.findViewById(R.id.album_line);
				TextView albumView = (TextView) trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (albumHeadingView != null)
						albumHeadingView.setVisibility (View.VISIBLE);
					if (albumLine != null)
						albumLine.setVisibility (View.VISIBLE);
					if (albumView != null) {
						albumView.setText(trackInfoAlbum);
						albumView.setVisibility(View.VISIBLE);
					}
				} else {
					if (albumHeadingView != null)
						albumHeadingView.setVisibility (View.GONE);
					if (albumLine != null)
						albumLine.setVisibility (View.GONE);
					if (albumView != null)
						albumView.setVisibility(View.GONE);
				}

				// Bind the data to the year text view.
				View yearHeadingView = trackInfoView.findViewById(R.id.year_heading);
				View yearLine = trackInfoView.findViewById(R.id.year_line);
				TextView yearView = (TextView) trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (yearHeadingView != null)
						yearHeadingView.setVisibility (View.VISIBLE);
					if (yearLine != null)
						yearLine.setVisibility (View.VISIBLE);
					if (yearView != null) {
						yearView.setText(trackInfoYear);
						yearView.setVisibility(View.VISIBLE);
					}
				} else {
					if (yearHeadingView != null)
						yearHeadingView.setVisibility (View.GONE);
					if (yearLine != null)
						yearLine.setVisibility (View.GONE);
					if (yearView != null)
						yearView.setVisibility(View.GONE);
				}

				// Bind the data to the shoutcast text view.
				View shoutcastHeadingView =
						trackInfoView.findViewById(R.id.shoutcast_heading);
				View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
				TextView shoutcastView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if (shoutcastHeadingView != null)
						shoutcastHeadingView.setVisibility (View.VISIBLE);
					if (shoutcastLine != null)
						shoutcastLine.setVisibility (View.VISIBLE);
					if (shoutcastView != null) {
						shoutcastView.setText(trackInfoShoutcast);
						shoutcastView.setVisibility(View.VISIBLE);
					}
				} else {
					if (shoutcastHeadingView != null)
						shoutcastHeadingView.setVisibility (View.GONE);
					if (shoutcastLine != null)
						shoutcastLine.setVisibility (View.GONE);
					if (shoutcastView != null)
						shoutcastView.setVisibility(View.GONE);
				}

				// Bind the data to the description view.
				View descriptionHeadingView =
						trackInfoView.findViewById(R.id.description_heading);
				View descriptionLine = trackInfoView.findViewById(R.id.description_line);
				TextView descriptionView =
					(TextView) trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
					if (descriptionHeadingView != null)
						descriptionHeadingView.setVisibility (View.VISIBLE);
					if (descriptionLine != null)
						descriptionLine.setVisibility (View.VISIBLE);
					if (descriptionView != null) {
						descriptionView.setText(trackInfoDescription);
						descriptionView.setVisibility(View.VISIBLE);

						// Scroll down?
						ScrollView scroller = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
						if (scroller != null) {
							// Posted so scrolling happens after layout, using the saved offset.
							scroller.post(new ScrollToPositionRunnable (
									this,
									scroller));
						}
					}
				} else {
					if (descriptionHeadingView != null)
						descriptionHeadingView.setVisibility (View.GONE);
					if (descriptionLine != null)
						descriptionLine.setVisibility (View.GONE);
					if (descriptionView != null)
						descriptionView.setVisibility(View.GONE);
				}
			}
		} else if (_id == PROGRESS_DIALOG) {
			AudioItem item = pendingTrackInfoItem;
			if (item != null) {
				// Live streams are read from the stream server, other tracks from their media
				// data.
				if (item.getSource().isLiveStream()) {
					// Get result from remote shoutcast server.
					pendingTrackInfoItem = item;
					TrackInfoMetadataListener listener = new TrackInfoMetadataListener (this, item);
					InfoFetchTask loader = new InfoFetchTask (listener);
					trackInfoLoader = loader;
					loader.execute(new String[]{item.getUri()});
				} else {
					// Get result from media metadata.
					pendingTrackInfoItem = item;
					TrackInfoMediaListener listener = new TrackInfoMediaListener (this, item);
					
					// Is it an asset?
					if (item.isAsset()) {
						AssetInfoTask loader = new AssetInfoTask (listener);
						trackInfoLoader = loader;
						
						try {
							// Get the file name.
							String fileName = item.getUri();
							// Assets inside a folder are opened as "folder/name"; an empty or null
							// folder uses the bare name.
							String assetFolder = playlist != null ? playlist.getFolder() : "Audio68873/playlist_488280_503402_68873";
							if (assetFolder != null && !"".equals(assetFolder)) {
								fileName = assetFolder + '/' + fileName;
							}
							AssetFileDescriptor descriptor = getAssets().openFd(fileName);
							
							// Start loading.
							loader.execute(new AssetFileDescriptor[] {
								descriptor
							});
						} catch (IOException e) {
							e.printStackTrace();
							// On failure loader and pending item are cleared and the error is
							// posted instead of shown inline.
							trackInfoLoader = null;
							pendingTrackInfoItem = null;
							
							// Show an error.
							if (handler != null) {
								handler.post(new TrackInfoErrorRunnable(this, item));
							}
						}
					} else {
						RemoteInfoTask loader = new RemoteInfoTask (listener);
						trackInfoLoader = loader;
						
						// Start loading.
						loader.execute(new String[]{item.getUri()});
					}
				}
			} else {
				if (handler != null) {
					// No pending item: a toast is posted and the failure is logged.
					handler.post(new TrackInfoToastRunnable (this));
				}

				Analytics.reportEvent("Audio", "Show Track Info", "Error (AudioItem null)");
			}
		} else if (_id == DialogFactory.ABOUT_DIALOG_ID) {
			DialogFactory.prepareDialog(_dialog);
		}
	}

	/**
	 * Prepares the menu for display.
	 * 
	 * @see android.app.Activity#onPrepareOptionsMenu(android.view.Menu)
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu _menu) {
		// Prepare the shuffle menu.
		MenuItem shuffleModeItem = _menu.findItem(R.id.shuffle_mode);
		if (shuffleModeItem != null) {
			SubMenu submenu = shuffleModeItem.getSubMenu();
			if (submenu != null) {
				// Get submenu items.
				MenuItem item;
				PlaylistMode mode = getShuffleMode();
				
				// Check the appropriate submenu item.
				if (mode == PlaylistMode.SEQUENTIAL) {
					// Any mode other than SEQUENTIAL checks the shuffle-on item.
					item = submenu.findItem(R.id.shuffle_mode_off);
				} else {
					item = submenu.findItem(R.id.shuffle_mode_on);
				}
				if (item != null) {
					item.setChecked(true);
				}
			}
		}
		
		// Prepare the repeat menu.
		MenuItem repeatModeItem = _menu.findItem(R.id.repeat_mode);
		if (repeatModeItem != null) {
			SubMenu submenu = repeatModeItem.getSubMenu();
			if (submenu != null) {
				// Get submenu items.
				MenuItem item = null;
				RepeatMode mode = getRepeatMode();
				int id;
				
				switch (mode) {
					case OFF:
						// Check OFF.
						id = R.id.repeat_mode_off;
						break;
					case ONE_TRACK:
						// Check one track.
						id = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						// Check all tracks.
						id = R.id.repeat_mode_all;
						break;
					default:
						id = R.id.repeat_mode_off;
						break;
				}
				
				item = submenu.findItem(id);
				if (item != null) {
					item.setChecked(true);
				}
			}
		}

		return super.onPrepareOptionsMenu(_menu);
	}

	/**
	 * Reloads or re-expands an expandable playlist.
	 * 
	 * @see android.app.Activity#onRestart()
	 */
	@Override
	protected void onRestart() {
		// Inherited method.
		super.onRestart();
		
		// Does the playlist need to be reloaded?
		if (playlistExpandable) {
			ActivityTracker.onRestart();
			
			// Get manager status.
			PlaylistStatus status =
					Audio68873_PlaylistManager.readStatus(this);
			
			// An expanded list is expanded again; a saved one is reloaded if under one day old.
			if (status == PlaylistStatus.EXPANDED) {
				// Expand again.
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				// Try to load it.
				requestPlaylistLoad(DateUtils.DAY_IN_MILLIS);
			}
		}
	}

	/**
	 * Restores Android activity instance state.
	 * 
	 * @see android.app.Activity#onRestoreInstanceState(android.os.Bundle)
	 */
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);

		// Restore last scroll position in onResume().
		listState = savedInstanceState.getParcelable("listState");
	}

	/**
	 * Restores the saved list state, if any.
	 * 
	 * @see android.app.Activity#onResume()
	 */
	@Override
	protected void onResume() {
		super.onResume();
		
		// Restore listState?
		if (listState != null) {
			getListView().onRestoreInstanceState(listState);
			// Cleared so a later resume does not jump back to an old position.
			listState = null;
		}
		
		// Activity tracking.
		ActivityTracker.onActivityResumed (this);
	}

	/**
	 * Remember that the instance is being retained.
	 */
	@Override
	public Object onRetainNonConfigurationInstance() {
		retainingInstance = true;

		return super.onRetainNonConfigurationInstance();
	}

	/**
	 * Binds to the AudioService and registers the broadcast receivers.
	 * 
	 * @see android.app.Activity#onStart()
	 */
	@Override
	protected void onStart() {
		super.onStart();
		
		// Activity tracking.
		ActivityTracker.onActivityStarted(this);
	
		// Update the action bar coloring, in case the user has changed the
		// theme.
		ActionBarHelper.updateTheme(getSupportActionBar(), themeId);
	
		// Update the stream type, in case the user has changed it.
		streamType = PodcastPreferences.getStreamType(this);
	
		// Bind a service connection, if there isn't one already.
		if (!serviceBound && !bindRequested) {
	    	// Set before bindService so a second onStart before the callback does not bind again.
	    	bindRequested = true;
	    	
	    	// Create intent.
	    	Intent intent = new Intent("com.zenbetro.mp3.audio.action.START",
	    		null, this, AudioService.class);
	    	
	    	// Add extra that specifies player type.
	    	intent.putExtra("com.zenbetro.mp3.extra.PLAYER_TYPE", 0);
	    	
	    	// Bind to the service.
			bindService (intent, serviceConnection, Context.BIND_AUTO_CREATE);
	    }
	
		// Register Audio Service broadcast receiver.
		if (audioServiceReceiver == null) {
			// Craft intent filter.
			IntentFilter intentFilter = new IntentFilter("com.zenbetro.mp3.broadcast.STATE_CHANGED");
			intentFilter.addAction("com.zenbetro.mp3.broadcast.NOW_PLAYING_TEXT_CHANGED");
	        intentFilter.addAction("com.zenbetro.mp3.broadcast.POSITION_CHANGED");
	        intentFilter.addAction("com.zenbetro.mp3.broadcast.TRACK_CHANGED");
			intentFilter.addAction("com.zenbetro.mp3.broadcast.ERROR");
			// The same five actions sent by AudioService; new broadcasts need an entry here.
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
	
			// Create broadcast receiver.
			audioServiceReceiver = new Audio68873$AudioServiceReceiver(this);
			
			if (audioServiceReceiver != null) {
				// Register receiver with intent filter.
				registerReceiver(audioServiceReceiver, intentFilter);
			}
		}
	
		// Register set ringtone receiver.
		if (setRingtoneReceiver == null) {
			// Craft intent filter.
			IntentFilter intentFilter = new IntentFilter(
					"com.zenbetro.mp3.SetRingtoneService.RINGTONE_SET");
			intentFilter.addAction("com.zenbetro.mp3.SetRingtoneService.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
	
			// Create broadcast receiver.
			setRingtoneReceiver = new Audio68873$SetRingtoneReceiver (this);
			
			if (setRingtoneReceiver != null) {
				// Register receiver with intent filter.
				registerReceiver(setRingtoneReceiver, intentFilter);
			}
		}
	
		// Register playlist manager receiver.
		if (playlistManagerReceiver == null) {
			// Craft intent filter.
			IntentFilter intentFilter = new IntentFilter(
					"com.zenbetro.mp3.Audio68873.PlaylistManager.broadcast.PLAYLIST_LOADED");
			intentFilter.addAction("com.zenbetro.mp3.Audio68873.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			intentFilter.addAction("com.zenbetro.mp3.Audio68873.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.zenbetro.mp3.Audio68873.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.zenbetro.mp3.Audio68873.PlaylistManager.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
	
			// Create broadcast receiver.
			playlistManagerReceiver = new Audio68873$PlaylistManagerReceiver (this);
			
			if (playlistManagerReceiver != null) {
				// Register receiver with intent filter.
				registerReceiver(playlistManagerReceiver, intentFilter);
			}
		}
		
		// Update the playback controls.
		refreshPlaybackUi();
	
		// Analytics tracking.
		Analytics.startSession(this, "Audio");
	}

	/**
	 * Saves the playlist, unbinds from the service and unregisters the
	 * receivers.
	 * 
	 * @see android.app.Activity#onStop()
	 */
	@Override
	protected void onStop() {
		super.onStop();
	
		// Save the playlist?
		if (playlistExpandable) {
			// Skips saving while the manager already saves or expands, avoiding overlap.
			if (!Audio68873_PlaylistManager.isSavingOrExpanding(this)) {
				savePlaylist();
			}
		}
	
		// Cancel the cache state task.
		if (cacheStateResyncTask != null) {
			cacheStateResyncTask.cancel(true);
			cacheStateResyncTask = null;
		}
	
		// Unbind the service connection.
		if (serviceBound) {
			unbindService(serviceConnection);
			serviceBound = false;
			// Both flags reset so the next onStart() binds again.
			bindRequested = false;
		}
	
		// Close Audio Service broadcast receiver.
		if (audioServiceReceiver != null) {
			unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
	
		// Close set ringtone receiver.
		if (setRingtoneReceiver != null) {
			unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}
	
		// Close the playlist manager receiver.
		if (playlistManagerReceiver != null) {
			unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}
		
		// No more title view updates.
		trackTitleView = null;
		// Cleared so receivers and refreshes look the view up again.
		seekBar = null;
	
		// Hide refresh progress.
		hideRefreshProgress();
		
		// Activity tracking.
		ActivityTracker.onActivityStopped (this);
	
		// End Analytics tracking.
		Analytics.endSession(this);
	}

	/**
	 * Called when the user leaves the activity; nothing to do here.
	 * 
	 * @see android.app.Activity#onUserLeaveHint()
	 */
	@Override
	protected void onUserLeaveHint() {
	}

	/**
	 * Cache state task, cancelled in onStop().
	 */
	private CacheStateResyncTask cacheStateResyncTask;

	/**
	 * True if the playlist can be expanded by the playlist manager.
	 */
	private boolean playlistExpandable;
}
