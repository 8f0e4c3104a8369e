/*
 * Shows one fixed playlist as a list, drives a bound audio service through start-service intents,
 * and keeps the player controls in step with that service. When the playlist is not expandable it
 * is built straight from resource arrays; otherwise a playlist manager service loads or expands
 * it, and a separate receiver feeds the result back through restoreListState,
 * updateServicePlaylist and savePlaylist. onStart binds the service and registers three receivers,
 * and onStop saves the playlist, unbinds and unregisters them. Between those calls the receivers
 * update the views through package-private fields such as seekBar, progressTimer and statusText.
 * Shuffle and repeat modes live in shared preferences and are pushed to both the local playlist
 * and the service's playlist. Context menu entries set ringtones, share tracks, manage cached
 * downloads or open the track info dialogs 2 and 3.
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

public class Audio69262 extends SherlockListActivity implements View.OnClickListener {
	/**
	 * Static, so it is shared by every instance; onCreate uses only its shouldUseHomeAsUp answer.
	 */
	private static HomeUpState themeHelper = new HomeUpState();
	private static boolean sDefaultEnabled = true;
	private View trackInfoView;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Vertical scroll offset of the track info description; onSaveInstanceState saves it and
	 * onCreate reads it back from the icicle.
	 */
	int trackInfoScrollY;
	AudioItem trackInfoItem;
	TrackInfoTask trackInfoTask;
	/**
	 * onPrepareDialog fills the track info views only while this is true; it is saved and restored
	 * with the instance state.
	 */
	boolean showingTrackInfo;
	boolean cacheBound;
	boolean serviceBound;
	/**
	 * Set whenever bindService is called and cleared only in onStop, so onStart does not bind
	 * again while a bind is already requested.
	 */
	private boolean bindRequested;
	/**
	 * Added to adapter positions to turn a visible row into a playlist index; it starts at 0.
	 */
	private int listOffset;
	/**
	 * When true, restoreListState starts track 0 and then clears the flag; onCreate always resets
	 * it to false.
	 */
	boolean playlistNeedsSync;
	/**
	 * Decides whether onCreateOptionsMenu keeps the refresh item; it is set for expandable
	 * playlists and survives recreation through the instance state.
	 */
	private boolean needsRefresh; 
	/**
	 * Remembers a request to show refresh progress that arrived before the refresh menu item
	 * existed; onCreateOptionsMenu replays the request.
	 */
	private boolean refreshProgressPending;
	private boolean playlistExpandable;
	/**
	 * Set in onRetainNonConfigurationInstance and cleared in onPause.
	 */
	private boolean configRetained;
	private Toast toast;
	/**
	 * List scroll state carried from onSaveInstanceState or onRestoreInstanceState into onResume,
	 * which applies it once and then drops it.
	 */
	private Parcelable listState;
	/**
	 * Refresh item whose action view is swapped for a progress layout while the playlist expands;
	 * it is null when the menu has no refresh item.
	 */
	private MenuItem refreshMenuItem;
	Playlist playlist;
	int themeId;
	TextView currentTimeView;
	private TextView totalTimeView;
	private TextView trackTitleView;
	private ImageView backgroundImage;
	SeekBar seekBar;
	private ImageButton playButton;
	private ImageButton pauseButton;
	/**
	 * Copy of the last text sent to the track title view. The audio receiver compares it with the
	 * no-track string, and it is saved across recreation.
	 */
	String statusText;
	TrackInfoLoader playlistLoadTask;
	private CacheStateUpdateTask loadTask;
	private Audio69262$AudioServiceReceiver audioServiceReceiver;
	private Audio69262$SetRingtoneReceiver setRingtoneReceiver;
	private Audio69262$PlaylistManagerReceiver playlistManagerReceiver;
	/**
	 * Every use checks it for null, either directly or through isPlayingThisPlaylist; onDestroy
	 * clears it.
	 */
	AudioService audioService;
	AudioCacheService audioCacheService;
	/**
	 * Read again from the podcast preferences on every onStart.
	 */
	private StreamType streamType = StreamType.STREAM;
	/**
	 * Display rotation captured at the end of onCreate; it stays -1 when no display is returned.
	 */
	private int displayRotation;
	/**
	 * Together with the three flags below, these gate the context menu entries and the handlers
	 * for them.
	 */
	private boolean ringtoneEnabled = true; 
	private boolean notificationEnabled = true; 
	private boolean alarmEnabled = true; 
	private boolean shareEnabled = true;
	private boolean shareMenuEnabled = true;
	boolean blinkVisible = false;
	/**
	 * Created along with the activity, so it posts to the thread that built the activity;
	 * onPrepareDialog uses it to report track info failures.
	 */
	private final Handler handler = new Handler();
	/**
	 * Ticker around the current-time view: the Paused state starts it, and the other states stop
	 * it and make the time view visible again.
	 */
	ProgressTicker progressTimer;
	/**
	 * updatePlaybackUi posts this to the seek bar 1000 ms later whenever the service is playing.
	 */
	Runnable seekUpdater;
	
	private ServiceConnection audioConnection = new PlayerServiceConnection(this);
	private ServiceConnection cacheConnection = new CacheServiceConnection3(this);
	
	/**
	 * themeId -1 marks the theme as not yet read, so onCreate reads it only once; displayRotation
	 * -1 means the rotation is not yet known.
	 */
	public Audio69262() {
		super();
		themeId = -1;
		toast = null;
		serviceBound = false;
		bindRequested = false;
		progressTimer = new ProgressTicker(new VisibilityBlinkRunnable(this));
		seekUpdater = new ProgressUpdateRunnable2(this);
		displayRotation = -1;
	}

	/**
	 * Builds the share label for an item: the title, then the non-empty album, artist and year in
	 * parentheses joined by commas, then the URI when the item has a link. For example, title
	 * "Song", no album, artist "Band" and year "1999" give "Song (Band, 1999)". With no title only
	 * the URI is used, and a null item gives an empty label.
	 */
	private String formatTrackLabel(AudioItem label) {
		String labelText = "";
		
		if (label != null) {
			labelText = label.getTitle();
			if ((labelText != null) && (labelText.length() > 0)) {
				String albumName = label.getAlbum();
				String artistName = label.getArtist();
				String yearName = label.getYear();
				boolean hasAlbum = ((albumName != null) && (albumName.length() > 0));
				boolean hasArtist = ((artistName != null) && (artistName.length() > 0));
				boolean hasYear = ((yearName != null) && (yearName.length() > 0));
				if ((hasAlbum) || (hasArtist) || (hasYear)) {
					labelText += " (";
					
					// List the album, artist and year, separated by commas
					if (hasAlbum) {
						labelText += albumName;
						if (hasArtist) {
							labelText += ", " + artistName;
						}
						if (hasYear) {
							labelText += ", " + yearName;
						}
					} else if (hasArtist) {
						labelText += artistName;
						if (hasYear) {
							labelText += ", " + yearName;
						}
					} else if (hasYear) {
						labelText += yearName;
					}
					
					labelText += ")";
				}
				
				if (label.hasLink()) {
					if (labelText.length() > 0) {
						labelText += " ";
					}
					labelText += label.getUri();
				}
			} else {
				labelText = label.getUri();
				// A null or empty URI becomes an empty label.
				if ((labelText == null) || (labelText.length() <= 0)) {
					labelText = "";
				} else {
					labelText = label.getUri();
				}
			}
		} else {
			labelText = "";
		}

		// The finished label becomes the argument of the listening_to format string.
		return getString(R.string.listening_to, labelText);
	}

	/**
	 * Maps a RingtoneManager type to its display name; any other value throws
	 * IllegalArgumentException, so callers pass only the three RingtoneManager constants.
	 */
	private String getRingtoneTypeName(int ringtoneType) {
		String typeName = null;
		
		switch (ringtoneType) {
		case RingtoneManager.TYPE_RINGTONE:
			typeName = getString(R.string.ringtone);
			break;
			
		case RingtoneManager.TYPE_NOTIFICATION:
			typeName = getString(R.string.notification_sound);
			break;
			
		case RingtoneManager.TYPE_ALARM:
			typeName = getString(R.string.alarm_sound);
			break;
			
		default:
			throw new IllegalArgumentException("Invalid type: " + ringtoneType);
		}
		
		return typeName;
	}
	
	private boolean hasCellularPhone() {
		boolean hasPhone = false;

        // Get the telephony manager to check for cellular phone capabilities
        TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		// A missing telephony manager counts as having a phone, which keeps the ringtone entries
		// available; otherwise any phone type other than PHONE_TYPE_NONE counts as a phone.
		if (telephonyManager != null) {
			int phoneType = telephonyManager.getPhoneType();
			hasPhone = (phoneType != TelephonyManager.PHONE_TYPE_NONE);
		} else {
			hasPhone = true;
		}

		return hasPhone;
	}
	
	/**
	 * Picks the share text in order. First comes the service's now-playing text, skipping the
	 * no-track placeholder, plus the item's URI when it has a link. Failing that, the playlist's
	 * current item is formatted even if it isn't the one playing. Finally the app title is used
	 * when both give nothing, for example when the service's text is the placeholder and its item
	 * has no link.
	 */
	private Intent createShareIntent() {
		// Create the intent we use for sharing what's being listened to
		Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
		
		String extra = "";
		if ((audioService != null) &&
			(audioService.hasAudioItem())) {
			String title = audioService.getNowPlayingText();
			if ((title != null) &&
				(title.length() > 0) &&
				(!title.equals(getString(R.string.no_track)))) {
				extra = getString(R.string.listening_to, title);
			}
			
			// Append the URI if the item shows it
			AudioItem audioItem = audioService.getCurrentItem();
			if ((audioItem != null) &&
				(audioItem.hasLink())) {
				if (extra.length() > 0) {
					extra += " ";
				}
				extra += audioItem.getUri();
			}
		} else if ((playlist != null) &&
			(playlist.getCurrentIndex() != -1)) {
			// Get the item within the playlist even if it's not the one
			// that's currently playing
			AudioItem audioItem = playlist.getCurrentItem();
			extra = formatTrackLabel(audioItem);
		}
		
		if (extra.length() == 0) {
			// Use the app name instead
			extra = getString(R.string.listening_to, ActionBarHelper.getAppTitle(this, themeId));
		}
		
		shareIntent.setType("text/plain");
		shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, extra);
		
		return shareIntent;
	}
	
	final void expandPlaylist() {
		// Ask the PlaylistManager to expand the remote playlist items
		Intent intent = new Intent("com.zenbetro.mp3.Audio69262.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio69262_PlaylistManager.class);
		// Builds the playlist from the folder, refresh mode, saved modes and owner alone; no
		// tracks are set here, because the EXPAND request below passes the track resource arrays
		// instead.
		Playlist remotePlaylist = new PlaylistBuilder(this)
			.setFolder("Audio69262/playlist_488280_503402_69262")
			.setRefreshMode(PlaylistRefreshMode.AUTOMATIC)
			.setPlaylistMode(getShuffleMode()).setRepeatMode(getRepeatMode())
			.setOwner(getClass().getName())
			.build();
		
		if (remotePlaylist != null) {
			// Published as the manager's current playlist before the service starts; the receiver
			// later reads the result back through getCurrentPlaylist.
			Audio69262_PlaylistManager.setCurrentPlaylist(remotePlaylist);
			intent.putExtra("com.zenbetro.mp3.PlaylistManager.extra.FILES_RES_ID", R.array.Audio69262_track_files);
			intent.putExtra("com.zenbetro.mp3.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio69262_track_titles);
			intent.putExtra("com.zenbetro.mp3.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio69262_track_descriptions);
			intent.putExtra("com.zenbetro.mp3.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio69262_track_types);
			intent.putExtra("com.zenbetro.mp3.PlaylistManager.extra.FILENAME", "Audio69262_playlist.json");
			intent.putExtra("com.zenbetro.mp3.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
			
			// The manager answers with PLAYLIST_EXPANDED or ERROR, and both paths in the receiver
			// call hideRefreshProgress to undo the progress shown below.
			startService(intent);
			
			// Show a refresh progress indicator in the app/action bar
			// to let the user know we're working on it
			showRefreshProgress();
		} else {
			// There was an error expanding the remote playlist,
			// so let the user know
			Toast.makeText(this, R.string.unable_to_expand_playlist,
            		Toast.LENGTH_LONG).show();
			
			// Restore the list state from the previous progress/scroll position
			// on the list view
			restoreListState(getListView());
		}
	}

	final void hideRefreshProgress() {
		// Remove the refresh progress indicator from the app/action bar
		if (refreshMenuItem != null) {
			refreshMenuItem.setActionView(null);
		}
		// Also clears the pending flag, so a menu created later does not bring the progress back.
		refreshProgressPending = false;
	}
	
	/**
	 * maxAgeMillis limits how old the saved JSON may be: onCreate passes a day or 0, and onRestart
	 * passes a day. The manager replies with PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and the
	 * receiver calls expandPlaylist on the second.
	 */
	private void loadPlaylist(long maxAgeMillis) {
		// Ask the PlaylistManager to load the saved playlist
		Intent intent = new Intent("com.zenbetro.mp3.Audio69262.PlaylistManager.action.LOAD", null, this, Audio69262_PlaylistManager.class);
		intent.putExtra("com.zenbetro.mp3.PlaylistManager.extra.FILENAME", "Audio69262_playlist.json");
		intent.putExtra("com.zenbetro.mp3.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		startService(intent);
	}

	// Adjust the scroll position when returning to the activity
	// to restore the state before it was stopped
	void restoreListState(ListView listView) {
		if (listView != null) {      
       	 	// Creates the adapter on the first call; afterwards it rebinds the existing adapter to
       	 	// the playlist field, which a receiver may just have replaced.
       	 	if (getListAdapter() == null) {
       	 		setListAdapter(new PlaylistAdapter(this, playlist, R.layout.audio_list_row_audio69262));
       	 	} else {
	       	 	// Use the current playlist, which may have just been loaded or changed
	       	 	PlaylistAdapter adapter = ((PlaylistAdapter)getListAdapter());
				if (adapter != null) {
					adapter.setPlaylist(playlist);
				}
       	 	}
        			
			// Reads the per-activity preferences written by saveListPosition; with nothing saved
			// the list goes to the top, at index 0 with offset 0.
			SharedPreferences settings = getPreferences(Context.MODE_PRIVATE);
			if (settings != null) {
				int listIndex = settings.getInt("listIndex", 0);
				int listTop = settings.getInt("listTop", 0);
				getListView().setSelectionFromTop(listIndex, listTop);
			}
			
			// If requested, start playing the first track when the service
			// is idle or busy with another playlist
			if ((playlistNeedsSync) &&
				(playlist != null) &&
				(audioService != null)) {
				// Starts track 0 when the service is idle or is active on another playlist, and
				// leaves playback alone when the service is already on this one. The flag is
				// cleared either way, so the sync happens once per request.
				boolean playlistIsPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
				if ((audioService.isIdle()) ||
					(audioService.isActive() &&
					 (!playlistIsPlaying))) {
					playTrack(0);
				}
				
				playlistNeedsSync = false;
			}
		}
	}

	// Hand the loaded or expanded playlist to the audio service,
	// keeping the service's current track if it's still in the new playlist
	void updateServicePlaylist(Playlist newPlaylist) {
		// Hands newPlaylist to the service. If the service's playlist is not equal to the
		// activity's playlist field (the receivers set that field to newPlaylist first), the
		// method goes on only when both are the same logical playlist, and then carries the
		// service's current track across. If the item at the old index no longer matches, the item
		// is looked up with indexOf and then by URI. For example, an item that moved from index 3
		// to 5 becomes current at 5. The service state is copied onto the new playlist in every
		// case that continues.
		if ((audioService != null) &&
			(newPlaylist != null)) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.initialize();
				if (!servicePlaylist.isEqualTo(playlist)) {
					if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
						// The service is on an unrelated playlist, so it keeps that playlist and
						// nothing is handed over.
						return;
					}
					
					int trackIndex = servicePlaylist.getCurrentIndex();
					
					// See if the item at the service's current playing position
					// is still the same as the one that's supposed to be playing
					if ((trackIndex == -1) ||
						(!AudioItem.isSame(newPlaylist.getItem(trackIndex), audioService.getCurrentItem()))) {
						// Get the index of the item the audio service is playing
						// within the newly loaded/expanded playlist
						AudioItem newTrackItem = audioService.getCurrentItem();
						if (newTrackItem != null) {
							trackIndex = newPlaylist.indexOf(newTrackItem);
							if (trackIndex == -1) {
								trackIndex = newPlaylist.indexOfUri(newTrackItem.getUri());
							}
						} else {
							// With nothing playing there is no track to carry over, and -1 fails
							// the isValidIndex check below.
							trackIndex = -1;
						}
					}
					
					// If it's still present in the new playlist,
					// then make it the current track
					if (newPlaylist.isValidIndex(trackIndex)) {
						newPlaylist.setCurrentIndex(trackIndex);
					}
				}
				newPlaylist.setPlayerState(audioService.getState());
			}
			
			audioService.setPlaylist(newPlaylist);
			audioService.clearPendingState();
		}
	}

	// Return true if the given track has been downloaded into the audio cache
	boolean isTrackCached(String uri) {
		// True only when the cache service is bound, the URI is non-empty and a file exists at the
		// cache path; an unbound cache always reports false.
		return ((audioCacheService != null) &&
				(uri != null) &&
				(uri.length() > 0) &&
				(new File(audioCacheService.getPath(uri)).exists()));
	}

	/**
	 * Looks the view up lazily and keeps it. If the layout has no such view, the text is silently
	 * dropped.
	 */
	void setCurrentTime(String text) {
		// Use the given text to display the current time
		// according to how far into the track we are
		if (currentTimeView == null) {
			currentTimeView = (TextView)findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(text);
		}
	}
	
	private void setTotalTime(String text) {
		if (totalTimeView == null) {
			totalTimeView = (TextView)findViewById(R.id.time_total);
		}

		if (totalTimeView != null) {
			totalTimeView.setText(text);
		}
	}

	/**
	 * statusText is updated even when the view can't be found, so the text still reaches the saved
	 * instance state and the receivers' checks.
	 */
	final void setTrackTitle(String text) {
		// Use the given text to display the title of the current track
		// or a status message
		statusText = text;
		
		if (trackTitleView == null) {
			trackTitleView = (TextView)findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(text);
		}
	}
	
	/**
	 * Needs mounted external storage, a playlist, a valid position and an item that is not a live
	 * stream, and each failure gets its own toast. Notification and alarm sounds are allowed on
	 * any device, but a ringtone needs a cellular phone. The work itself is done by
	 * SetRingtoneService.
	 */
	private void setItemAsRingtone(int position, int ringtoneType) {
		String state = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(state)) {
			if (playlist != null) {
				AudioItem audioItem = null;
				if (playlist.isValidIndex(position)) {
					audioItem = playlist.getItem(position);
				}
				
		    	if (audioItem != null) {
			    	if (audioItem.getSource().isLiveStream()) {
						Toast.makeText(
								this, getString(R.string.unable_to_set_live_stream,
								getRingtoneTypeName(ringtoneType)),
				                Toast.LENGTH_LONG)
				                .show();
			    	} else if ((hasCellularPhone()) ||
			    		(ringtoneType != RingtoneManager.TYPE_RINGTONE)) {
				    	Intent intent = new Intent(this, SetRingtoneService.class);
						intent.putExtra("com.zenbetro.mp3.SetRingtoneService.AUDIO_ITEM", audioItem);
						intent.putExtra("com.zenbetro.mp3.SetRingtoneService.AUDIO_FOLDER", playlist.getFolder());
						intent.putExtra("com.zenbetro.mp3.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
				    	startService(intent);
			    	} else {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
				                Toast.LENGTH_LONG)
				                .show();
			    	}
		    	} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item,
	                		Toast.LENGTH_LONG).show();
		    	}
			} else {
				Toast.makeText(this, R.string.error_no_playlist,
		                Toast.LENGTH_LONG)
		                .show();
			}
		} else {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
					getRingtoneTypeName(ringtoneType)),
	                Toast.LENGTH_LONG)
	                .show();
		}
	}
	
	/**
	 * Makes position the current index on the local playlist, hands that playlist to the service
	 * with auto-resume off, and starts the play action with the index. The item is read through
	 * the list adapter, so the adapter must already be set, which restoreListState does. Without a
	 * bound service the same play intent is also used to bind; otherwise the controls are
	 * refreshed at once.
	 */
	private void playTrack(int position) {
		if (playlist != null) {
			playlist.setCurrentIndex(position);
		}

		AudioItem audioItem = (AudioItem)getListAdapter().getItem(position);
		if (audioItem != null) {
	    	if (audioService != null) {
				audioService.setPlaylist(playlist);
	    		audioService.clearPendingState();
	    		audioService.setAutoResume(false);
	    		Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
	    		intent.putExtra("com.zenbetro.mp3.extra.TRACK_INDEX", position);
	        	startService(intent);
	        	
	        	// Look up the title view again on the next update
	        	trackTitleView = null;
	    		
				// trackTitleView was just cleared so that the next updatePlaybackUi reloads the
				// title from the service.
				if (!serviceBound) {
					bindRequested = true;
					bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
				} else {
					updatePlaybackUi();
				}
	    	}
		}
	}
	
	/**
	 * Shuffles the local playlist. The service's playlist is shuffled only when hasSameOrder
	 * reports a different order from the local one, or when there is no local playlist. The mode
	 * is saved under PLAYLIST_MODE in the shared AudioActivity preferences, which getShuffleMode
	 * reads back, and a toast appears only for non-empty confirmation text.
	 */
	private void setShuffleMode(PlaylistMode mode, String confirmationText) {
		// Set the shuffle mode on the active playlist
		if (playlist != null) {
			playlist.setPlaylistMode(mode);
			if (mode == PlaylistMode.SHUFFLE) {
				playlist.shuffle();
			}
		}
		
		// Set the shuffle mode on the audio service playlist
		Playlist servicePlaylist = null;
		if (audioService != null) {
			servicePlaylist = audioService.getPlaylist();
		}
		
		if (servicePlaylist != null) {
			servicePlaylist.setPlaylistMode(mode);
			if (mode == PlaylistMode.SHUFFLE) {
				if (playlist != null) {
					if (!servicePlaylist.hasSameOrder(playlist)) {
						servicePlaylist.shuffle();
					}
				} else {
					servicePlaylist.shuffle();
				}
			}
		}
		
		updateShuffleIndicator(mode);
		
		SharedPreferences settings = getSharedPreferences("com.zenbetro.mp3.AudioActivity", Context.MODE_PRIVATE);
		if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", mode.name());
									
				// Finish writing the preferences to disk
				editor.commit();
			}
		}
		
		if ((confirmationText != null) &&
			(confirmationText.length() > 0)) {
			showToast(confirmationText);
		}
	}

	/**
	 * Applies the mode to the service and then to the local playlist, and persists it under
	 * REPEAT_MODE for getRepeatMode. Menu callers pass null text, so they show no toast.
	 */
	private void setRepeatMode(RepeatMode mode, String confirmationText) {
		// Set the repeat mode on the audio service
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}
		
		// Set the repeat mode on the active playlist
		if (playlist != null) {
			playlist.setRepeatMode(mode);
		}
		
		updateRepeatIndicator(mode);
		
		SharedPreferences settings = getSharedPreferences("com.zenbetro.mp3.AudioActivity", Context.MODE_PRIVATE);
		if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", mode.name());
									
				// Finish writing the preferences to disk
				editor.commit();
			}
		}
		
		if ((confirmationText != null) &&
			(confirmationText.length() > 0)) {
			showToast(confirmationText);
		}
	}
	
	private void showToast(String text) {
		if ((text != null) &&
			(text.length() > 0)) {
			// One Toast is created and reused, so quick repeated taps update the same toast
			// instead of making a new one each time.
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(text);
				toast.show();
			}
		}
	}
	
	final boolean isPlayingThisPlaylist() {
		// Return true if the audio service is playing a playlist,
		// and if the playlist is this one
		return ((audioService != null) &&
				(playlist != null) &&
				(playlist.isSamePlaylist(audioService.getPlaylist())));
	}

	/**
	 * Publishes the current playlist to the manager and starts its SAVE action on the shared JSON
	 * file; the receiver ignores the resulting PLAYLIST_SAVED broadcast.
	 */
	final void savePlaylist() {
		Intent intent = new Intent("com.zenbetro.mp3.Audio69262.PlaylistManager.action.SAVE", null, this, Audio69262_PlaylistManager.class);
		intent.putExtra("com.zenbetro.mp3.PlaylistManager.extra.FILENAME", "Audio69262_playlist.json");
		Audio69262_PlaylistManager.setCurrentPlaylist(playlist);
		
		startService(intent);
	}

	private void saveListPosition() {
		// Get the index of the list item at the top of the visible area
		// and its top position relative to the top of the visible area
		int listIndex = getListView().getFirstVisiblePosition();
		// The first child's top is its pixel offset from the top of the list and may be negative.
		// For example, row 12 scrolled 30 px up is saved as 12 and -30, which setSelectionFromTop
		// in restoreListState restores exactly.
		View topItem = getListView().getChildAt(0);
		int listTop = (topItem == null ? 0 : topItem.getTop());
		
		SharedPreferences settings = getPreferences(Context.MODE_PRIVATE);
		if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				// Save the index of the first item, and its vertical position
				// within the list
				editor.putInt("listIndex", listIndex);
				editor.putInt("listTop", listTop);
				
				// Save the state of the playlist
				if (playlist != null) {
					// The player state and current index are stored next to the scroll position.
					editor.putString("playerState", playlist.getPlayerState().name());
					editor.putInt("currentTrack", playlist.getCurrentIndex());
				}

				// Finish writing the preferences to disk
				editor.commit();
			}
		}
	}

	final PlaylistMode getShuffleMode() {
		PlaylistMode mode = null;
		
		// Get the shuffle mode preferences,
		// which override the shuffle mode set for the playlists;
		// if no overriding shuffle mode is saved, then we use
		// the one set for the playlist
		SharedPreferences settings = getSharedPreferences("com.zenbetro.mp3.AudioActivity", Context.MODE_PRIVATE);
		if (settings != null) {
			// getString falls back to SEQUENTIAL, so mode is null only when no preferences object
			// is returned, and only then are the playlist and service consulted. A stored string
			// that is not a PlaylistMode name makes valueOf throw.
			mode = PlaylistMode.valueOf(settings.getString("PLAYLIST_MODE", PlaylistMode.SEQUENTIAL.name()));
		}
		
		// If no shuffle mode was retrieved from the local app's settings, then
		// get it from the playlist or the service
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

	final RepeatMode getRepeatMode() {
		RepeatMode mode = null;
		
		SharedPreferences settings = getSharedPreferences("com.zenbetro.mp3.AudioActivity", Context.MODE_PRIVATE);
		if (settings != null) {
			// As with shuffle, the OFF default means the fallbacks below run only without a
			// preferences object.
			mode = RepeatMode.valueOf(settings.getString("REPEAT_MODE", RepeatMode.OFF.name()));
		}
		
		// If no repeat mode was retrieved from the local app's settings, then
		// get it from the playlist or the service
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

	void updateRepeatIndicator(RepeatMode mode) {
		ImageView imageView;
		
		// The indicator is looked up on every call, so this works before and after the controls
		// are inflated.
		imageView = (ImageView)findViewById(R.id.indicator_repeat);
		if (imageView != null) {
			switch (mode) {
			case OFF:
				imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_repeat_off));
				break;
				
			case ONE_TRACK:
				imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_repeat_one));
				break;
				
			case ALL_TRACKS:
				imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_repeat_all));
				break;
				
			// Any mode without its own icon shows the repeat-off icon.
			default:
				imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_repeat_off));
				break;
			}
		}
	}
	
	void updateShuffleIndicator(PlaylistMode mode) {
		ImageView imageView;
		
		imageView = (ImageView)findViewById(R.id.indicator_shuffle);
		if (imageView != null) {
			switch (mode) {
			case SEQUENTIAL:
				imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_shuffle_off));
				break;
				
			case SHUFFLE:
				imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_shuffle_on));
				break;
				
			default:
				imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_shuffle_off));
				break;
			}
		}
	}
	
	final void updatePlaybackUi() {
		// Set up the progress viewer and the seek bar
		seekBar = (SeekBar)findViewById(R.id.seekbar);
		// The seek bar is looked up afresh on every call, which replaces the reference that onStop
		// cleared.
		if (seekBar != null) {
			if ((audioService != null) &&
				(isPlayingThisPlaylist())) {
				seekBar.setEnabled(true);
				// With this playlist playing, the bar is enabled and sized to the service duration
				// in the same units as the position broadcasts. When the service has no item, the
				// bar is just reset to 0.
				if (audioService.hasAudioItem()) {
					seekBar.setMax(audioService.getDuration());
					// The title is reloaded from the service only when trackTitleView is null,
					// which playTrack and onStop arrange.
					if (trackTitleView == null) {
						setTrackTitle(audioService.getNowPlayingText());
					}
					int currentSeekPositionMilliseconds = audioService.getCurrentPosition();
					// -1 from the service means no position, which shows as 0:00; the total time
					// below follows the same rule.
					if (currentSeekPositionMilliseconds != -1) {
						seekBar.setProgress(currentSeekPositionMilliseconds);
						setCurrentTime(TimeFormatter.format(currentSeekPositionMilliseconds));
					} else {
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
					
					int totalDuration = audioService.getDuration();
					if (totalDuration != -1) {
						setTotalTime(TimeFormatter.format(totalDuration));
					} else {
						setTotalTime("0:00");
					}
					
					// Keep updating the seek bar progress if we're playing something
					if (audioService.isPlaying()) {
						// Runs seekUpdater once, 1000 ms later, and only while the service is
						// playing.
						seekBar.postDelayed(seekUpdater, 1000);
					}
				} else {
					seekBar.setProgress(0);
				}
				// A new listener is attached on every refresh.
				seekBar.setOnSeekBarChangeListener(new ActivitySeekBarListener(this));
				updatePlayPauseButtons(audioService.isPlaying());
			} else {
				// When another playlist or no service is active, only the bar is disabled, and the
				// play and pause buttons are left as they were.
				seekBar.setEnabled(false);
			}
		}
	}
	
	/**
	 * Callers pass whether the service is playing. The receiver passes true for Preparing and
	 * Playing and false for Stopped and Paused, and false always shows the play button.
	 */
	void updatePlayPauseButtons(boolean force) {
		// Show the pause button only while this playlist is playing,
		// and the play button otherwise
		boolean playing = ((force) && (isPlayingThisPlaylist()));
		
		// Hide/show the play button
		if (playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (playButton != null) {
			if (playing) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		
		// Hide/show the pause button
		if (pauseButton == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (playing) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}
	
	/**
	 * Before the options menu exists this only records the request, and onCreateOptionsMenu calls
	 * the method again once refreshMenuItem is set.
	 */
	private void showRefreshProgress() {
	    if (refreshMenuItem != null) {
	    	refreshMenuItem.setActionView(R.layout.actionbar_indeterminate_progress);
	    	refreshProgressPending = false;
	    } else {
	    	refreshProgressPending = true;
	    }
	}
    
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
	    super.onActivityResult(requestCode, resultCode, data);
	}
	
	@Override
	public void onBackPressed() {
		ActivityTracker.onBackPressed(this);
		super.onBackPressed();
	}
	
	@Override
	public void onClick(View view) {
		if (view != null) {
			int viewId = view.getId();
			
			if (viewId == R.id.play) {
		    	if (audioService != null) {
		    		// Play hands this playlist to the service and starts from its current index,
		    		// or from 0 when there is no playlist.
		    		audioService.setPlaylist(playlist);
		    		audioService.clearPendingState();
		    		Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
		    		intent.putExtra("com.zenbetro.mp3.extra.TRACK_INDEX", (playlist != null ? playlist.getCurrentIndex() : 0));
		    		intent.putExtra("com.zenbetro.mp3.extra.PLAYER_TYPE", 0);
		        	startService(intent);
		        	Analytics.trackEvent("Audio", "Play", "Audio69262");
		    	}
			} else if (viewId == R.id.pause) {
		    	if (audioService != null) {
					startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
		    	}
			} else if (viewId == R.id.stop) {
		    	if (audioService != null) {
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
		    	}
			} else if (viewId == R.id.prev) {
				// When the service is on another playlist, previous and next only move the local
				// current index and redraw the rows, without starting playback; a true result also
				// guarantees audioService is not null.
				boolean playlistIsPlaying = isPlayingThisPlaylist();
				if (playlistIsPlaying) {
					startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
				} else {
					if (playlist != null) {
						playlist.moveToPrevious();
				    	BaseAdapter adapter = ((BaseAdapter)getListAdapter());
				    	if (adapter != null) {
				    		adapter.notifyDataSetChanged();
				    	}
					} else {
						Toast.makeText(this, R.string.error_no_playlist,
				                Toast.LENGTH_LONG)
				                .show();
					}
				}
			} else if (viewId == R.id.next) {
				boolean playlistIsPlaying = isPlayingThisPlaylist();
				if (playlistIsPlaying) {
					startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
				} else {
					if (playlist != null) {
						playlist.moveToNext(AdvanceMode.MANUAL);
				    	BaseAdapter adapter = ((BaseAdapter)getListAdapter());
				    	if (adapter != null) {
				    		adapter.notifyDataSetChanged();
				    	}
					} else {
						Toast.makeText(this, R.string.error_no_playlist,
				                Toast.LENGTH_LONG)
				                .show();
					}
				}
			} else if (viewId == R.id.indicator_shuffle_box) {
				// Toggles between SEQUENTIAL and SHUFFLE according to the stored mode, not the
				// playlist's own mode.
				PlaylistMode shuffleMode = getShuffleMode();
				if (shuffleMode == PlaylistMode.SEQUENTIAL) {
					setShuffleMode(PlaylistMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				} else {
					setShuffleMode(PlaylistMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			} else if (viewId == R.id.indicator_repeat_box) {
				// Each tap moves one step through the cycle OFF, ONE_TRACK, ALL_TRACKS and back to
				// OFF.
				RepeatMode repeatMode = getRepeatMode();
				
				switch (repeatMode) {
				case OFF:
					// Change from off to single
					setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
					break;
					
				case ONE_TRACK:
					// Change from single to all
					setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
					break;
					
				case ALL_TRACKS:
					// Change from all to off
					setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
					break;

				default:
					break;
				}
			}
		}
	}
	
	@Override
	public boolean onContextItemSelected(android.view.MenuItem item) {
		// The item ID holds the position of the list item within the visible list
		boolean handled = true;
		// The item ID holds the visible row given in onCreateContextMenu, and the group ID selects
		// the action; -1 goes to the superclass.
		int selectedPosition = item.getItemId();
		
		if (selectedPosition == -1) {
			handled = super.onContextItemSelected(item);
		} else {
			// Adding listOffset turns the visible row into a playlist index.
			int position = listOffset + selectedPosition;
			switch (item.getGroupId()) {
			case 1:
				// Each ringtone action also checks its feature flag, so a disabled entry does
				// nothing even if it was selected.
				if (ringtoneEnabled) {
					setItemAsRingtone(position, RingtoneManager.TYPE_RINGTONE);
				}
				break;
				
			case 2:
				if (notificationEnabled) {
					setItemAsRingtone(position, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
				
			case 3:
				if (alarmEnabled) {
					setItemAsRingtone(position, RingtoneManager.TYPE_ALARM);
				}
				break;
			
			case 4: {
				if (shareEnabled) {
					Intent shareIntent = null;
					
					// Create the intent we use for sharing the selected track
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(position);
						String extra = null;
						
						if (audioItem != null) {
							extra = formatTrackLabel(audioItem);
							// When the formatted label is empty, the app title is used instead.
							if (extra.length() == 0) {
								// Use the app name instead
								extra = getString(R.string.listening_to, ActionBarHelper.getAppTitle(this, themeId));
							}
							
							shareIntent = new Intent(android.content.Intent.ACTION_SEND);
							shareIntent.setType("text/plain");
							shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, extra);
						} else {
							Toast.makeText(this, R.string.error_could_not_get_selected_item,
			                		Toast.LENGTH_LONG).show();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist,
		                		Toast.LENGTH_LONG).show();
					}
					
					if (shareIntent != null) {
						startActivity(shareIntent);
					}
				}
				break;
			}
			
			case 6:
				// Show the track info for the selected item
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(position);
					if (audioItem != null) {
						audioItem.getSource().isLiveStream();
						trackInfoItem = audioItem;
						// Dialog 3 is the progress dialog, and onPrepareDialog starts fetching
						// info for trackInfoItem.
						showDialog(3);
					}
				}
				break;
				
			case 11:
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(position);
					// Only downloadable items that are not live streams are fetched. With the
					// cache service bound it is called directly; otherwise a DOWNLOAD intent
					// starts the cache service with AUTOPLAY true.
					if ((audioItem != null) &&
						(audioItem.isDownloadable()) &&
						(!audioItem.getSource().isLiveStream())) {
						if (audioCacheService != null) {
							// Download the file and play it
							audioCacheService.download(audioItem.getUri(), false, true);
						} else {
							Intent intent = new Intent("com.zenbetro.mp3.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.zenbetro.mp3.extra.FROM_URI", audioItem.getUri());
							intent.putExtra("com.zenbetro.mp3.extra.AUTOPLAY", true);
							startService(intent);
						}
						Analytics.trackEvent("Audio", "Play", "Audio69262");
					}
				}
				break;
				
			// Same as the case above, but the fallback intent sets AUTOPLAY false.
			case 12:
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(position);
					if ((audioItem != null) &&
						(audioItem.isDownloadable()) &&
						(!audioItem.getSource().isLiveStream())) {
						if (audioCacheService != null) {
							audioCacheService.download(audioItem.getUri(), false, false);
						} else {
							Intent intent = new Intent("com.zenbetro.mp3.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.zenbetro.mp3.extra.FROM_URI", audioItem.getUri());
							intent.putExtra("com.zenbetro.mp3.extra.AUTOPLAY", false);
							startService(intent);
						}
					}
				}
				break;
				
			case 13: {
				if ((playlist != null) &&
					(audioCacheService != null)) {
					AudioItem audioItem = playlist.getItem(position);
					if (audioItem != null) {
						audioCacheService.cancelDownload(audioItem.getUri());
					}
				}
				break;
			}
			
			case 14:
				playTrack(position);
				Analytics.trackEvent("Audio", "Play", "Audio69262");
				break;
				
			case 15:
				playTrack(position);
				Analytics.trackEvent("Audio", "Play", "Audio69262");
				break;
				
			// Pause and stop act only when this row is the current track of the playlist the
			// service is playing.
			case 16:
				if ((audioService != null) &&
					(playlist != null) &&
					(playlist.isSamePlaylist(audioService.getPlaylist())) &&
					(playlist.isCurrentIndex(position))) {
					audioService.clearPendingState();
					audioService.setAutoResume(false);
					startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
				}
				break;
				
			case 17:
				if ((audioService != null) &&
					(playlist != null) &&
					(playlist.isSamePlaylist(audioService.getPlaylist())) &&
					(playlist.isCurrentIndex(position))) {
					audioService.clearPendingState();
					audioService.setAutoResume(false);
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
				break;
				
			case 18: {
				if ((audioService != null) &&
					(playlist != null)) {
					boolean updated = false;
					
					// For the row that is playing, the service also seeks to 0. In both branches a
					// position of 0 is saved through the cache service when it is bound, and the
					// rows are redrawn only when something changed.
					if ((playlist.isSamePlaylist(audioService.getPlaylist())) &&
						(playlist.isCurrentIndex(position))) {
						audioService.clearPendingState();
						audioService.setAutoResume(false);
						audioService.seekTo(0);
						if (audioCacheService != null) {
							audioCacheService.savePosition(
								playlist.getUri(position), 0);
						}
						updated = true;
					} else if (audioCacheService != null) {
						audioCacheService.savePosition(
							playlist.getUri(position), 0);
						updated = true;
					}

					// Refresh the list items
					if (updated) {
				    	BaseAdapter adapter = ((BaseAdapter)getListAdapter());
				    	if (adapter != null) {
				    		adapter.notifyDataSetChanged();
				    	}
					}
				}

				break;
			}
				
			case 19: {
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(position);
					if (audioItem != null) {
						// Deletes through the bound cache service, or sends a DELETE intent when
						// the service is unbound.
						if (audioCacheService != null) {
							audioCacheService.deleteCachedFile(audioItem.getUri());
						} else {
							Intent intent = new Intent("com.zenbetro.mp3.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.zenbetro.mp3.extra.FROM_URI", audioItem.getUri());
							startService(intent);
						}
					}
				}
				break;
			}
				
			default:
				handled = super.onContextItemSelected(item);
				break;
			}
		}
		
		return handled;
	}
		
	@Override
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		
		ListView listView;
		View childView;

		setContentView(R.layout.audio_list);

		// Display the player controls at the bottom of the activity
		ViewStub viewStub = (ViewStub)findViewById(R.id.music_controls);
		if (viewStub != null) {
			viewStub.setLayoutResource(R.layout.music_controls);
			// NO_ID keeps the inflated layout's own root ID instead of replacing it.
			viewStub.setInflatedId(View.NO_ID);
			childView = viewStub.inflate();
			if (childView != null) {
				// Change the text color of the track title
				TextView textView = (TextView)childView.findViewById(R.id.track_title);
				if (textView != null) {
					try {
						textView.setTextColor(ColorParser.parseColor("#bebebe"));
					} catch (IllegalArgumentException ex) {
						// Keep the default text color
					}
				}
			} else {
				// A stub that inflated nothing is hidden.
				viewStub.setVisibility(View.GONE);
			}
		}
		
		// Set this class as the listener for all the click events
		// that occur within any player controls
		if (playButton == null) {
			// Only the play and pause buttons are kept in fields; previous and next are wired up
			// and not kept.
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(this);
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}
		childView = (ImageButton)findViewById(R.id.prev);
		if (childView != null) {
			childView.setOnClickListener(this);
		}
		childView = (ImageButton)findViewById(R.id.next);
		if (childView != null) {
			childView.setOnClickListener(this);
		}

		// Set this class as the listener for all the click events for
		// the shuffle and repeat indicators
		childView = findViewById(R.id.indicator_shuffle_box);
		if (childView != null) {
			childView.setOnClickListener(this);
		}
		childView = findViewById(R.id.indicator_repeat_box);
		if (childView != null) {
			childView.setOnClickListener(this);
		}

        Analytics.init(this);
        
        // Save the theme ID so we can handle theme changes while we're running
        if (themeId == -1) {
        	// Read only once, so a themeId that is already set survives.
        	themeId = ActionBarHelper.getThemeId((Context)this);
        }
        
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
	        ActionBarHelper.setDisplayOptions(actionBar, false,
	        		themeHelper.shouldUseHomeAsUp(this, "classic"));
	        ActionBarHelper.applyTheme(this, actionBar, themeId);
        }
		
		listView = getListView();
		registerForContextMenu(listView);
		
		backgroundImage = (ImageView)findViewById(R.id.background_image);
		if (backgroundImage != null) {
			ImageLoader.loadImage(backgroundImage, getResources(), R.drawable.audio69262_background_image);
		}
		
		// Make the overlay over the background image slightly visible
		View frostingView = findViewById(R.id.background_frosting);
		if (frostingView != null) {
			frostingView.setBackgroundColor(0x7F333333);
		}
		
		// Restore the current track info dialog if we're being resumed
		boolean restoringTrackInfo = false;
		if (icicle != null) {
			showingTrackInfo = icicle.getBoolean("ShowingTrackInfo");
			
			// The track info may still be getting retrieved
			trackInfoItem = (AudioItem)icicle.getParcelable("GettingTrackInfo");
			// Track info is restored when an item was still being fetched or when the dialog was
			// showing.
			restoringTrackInfo = (trackInfoItem != null) ? true : showingTrackInfo;
			
			trackInfoTitle = icicle.getString("TrackInfoTitle");
			trackInfoAlbum = icicle.getString("TrackInfoAlbum");
			trackInfoArtist = icicle.getString("TrackInfoArtist");
			trackInfoYear = icicle.getString("TrackInfoYear");
			trackInfoShoutcast = icicle.getString("TrackInfoShoutcast");
			trackInfoDescription = icicle.getString("TrackInfoDescription");
			trackInfoScrollY = icicle.getInt("TrackInfoScrollY", 0);
			
			statusText = icicle.getString("StatusText");
			if (statusText != null) {
				setTrackTitle(statusText);
			}
			// These three flags bring back the refresh item and its progress after recreation.
			refreshProgressPending = icicle.getBoolean("StartProgressWhenActionReady");
			needsRefresh = icicle.getBoolean("NeedRefreshAction");
			playlistExpandable = icicle.getBoolean("PlaylistIsExpandable");
		}
		
		playlistNeedsSync = false;

		// Unless the playlist manager is busy with this playlist,
		// load the saved playlist or build it from the resources
		if (!Audio69262_PlaylistManager.isLoadingOrExpanding(this)) {
			// When the manager is already loading or expanding, its broadcast will deliver the
			// playlist, so nothing is started here.
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio69262_track_types, R.array.Audio69262_track_files);
			if (playlistExpandable) {
				needsRefresh = true;
				
				// Accept a saved playlist up to one day old, unless track info is being restored
				loadPlaylist((!showingTrackInfo && !restoringTrackInfo) ? DateUtils.DAY_IN_MILLIS : 0L);
			} else {
				// A playlist that is not expandable is built at once from the resource arrays with
				// the saved modes and shown immediately.
				playlist = new PlaylistBuilder(this)
				.setFolder("Audio69262/playlist_488280_503402_69262")
				.setTracks(this, R.array.Audio69262_track_files, R.array.Audio69262_track_titles,
	        			R.array.Audio69262_track_descriptions, R.array.Audio69262_track_types)
	        			.setRefreshMode(PlaylistRefreshMode.AUTOMATIC)
				.setPlaylistMode(getShuffleMode())
				.setRepeatMode(getRepeatMode())
				.setOwner(getClass().getName())
				.build();

				restoreListState(listView);
			}
		} else {
			// On a fresh start the expandable flag is computed here; after recreation it came from
			// the icicle.
			if (icicle == null) {
				playlistExpandable = Playlist.isExpandable(this, R.array.Audio69262_track_types, R.array.Audio69262_track_files);
				needsRefresh = playlistExpandable;
			}
			
			if (Audio69262_PlaylistManager.isExpanding(this)) {
				showRefreshProgress();
			}
		}

		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		
		ActivityTracker.onActivityCreated(this);
        ActivityTracker2.register(this);
        
        // Save the current display rotation
        WindowManager windowManager = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
    	@SuppressWarnings("deprecation")
		Display display = windowManager.getDefaultDisplay();
        if (display != null) {
            // The rotation is read once here.
            displayRotation = display.getRotation();
        }
	}

	
	@Override
	public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, view, menuInfo);
		
		// Get the index of the selected list item,
		// and then create the context menu for it
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo)menuInfo;
		// listOffset is added back to the visible row to find the playlist item, while the menu
		// items keep the visible row as their ID.
		int position = info.position + listOffset;
		
		if (playlist != null) {
			if (playlist.isValidIndex(position)) {
				AudioItem audioItem = playlist.getItem(position);
				
				// Display the track title
				if (audioItem != null) {
					menu.setHeaderTitle(audioItem.getTitle());
					menu.add(6, info.position, 0, R.string.audio_context_menu_track_info);
				} else {
					menu.setHeaderTitle(R.string.audio_context_menu_title);
				}
				
				// The ringtone entry appears only on devices that report a phone. Nothing is added
				// when there is no playlist or the index is invalid.
				if ((ringtoneEnabled) &&
					(hasCellularPhone())) {
					menu.add(1, info.position, 0, R.string.audio_context_menu_ringtone);
				}
				if (notificationEnabled) {
					menu.add(2, info.position, 0, R.string.audio_context_menu_notification_sound);
				}
				if (alarmEnabled) {
					menu.add(3, info.position, 0, R.string.audio_context_menu_alarm_sound);
				}
				if (shareEnabled) {
					menu.add(4, info.position, 0, R.string.audio_context_menu_share);
				}
			}
		}
	}
	
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		ProgressDialog pd;
		
		switch (id) {
		case DialogFactory.ABOUT_DIALOG_ID:
			dialog = DialogFactory.createDialog(this);
			break;
			
		// The inflated view is kept in trackInfoView so that onPrepareDialog can fill it and
		// onSaveInstanceState can read its scroll offset.
		case 2:
			// Track info dialog
			LayoutInflater factory = LayoutInflater.from(this);
			trackInfoView = factory.inflate(R.layout.audio_track_info, null);
			dialog = new AlertDialog.Builder(this)
			.setTitle(R.string.track_info_dialog_title)
            .setView(trackInfoView)
            .setPositiveButton(android.R.string.ok, new InfoDialogClickListener(this))
			.setOnCancelListener(new InfoDialogCancelListener(this))
            .create();
			break;
			
		// An indeterminate progress dialog shown while the track info is fetched; cancelling it
		// goes to CancelTrackInfoListener.
		case 3:
			// Progress dialog shown while the track info is being retrieved
			pd = new ProgressDialog(this);
			dialog = pd;
			pd.setMessage(getString(R.string.getting_track_info));
			pd.setIndeterminate(true);
			pd.setOnCancelListener(new CancelTrackInfoListener(this));
			break;
		
		default:
			dialog = super.onCreateDialog(id);
			break;
		}
		return dialog;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		MenuInflater menuInflater = getSupportMenuInflater();
		menuInflater.inflate(R.menu.audio_list_options_menu, menu);
		
		// Show a Share button in the action bar
		if (shareMenuEnabled) {
			int shareMenuItemId = R.id.share;
			MenuItem searchItem = menu.findItem(shareMenuItemId);
			if (searchItem != null) {
			   // The share intent is built when the menu is created, so it reflects what was
			   // playing at that moment.
			   ShareActionProvider shareActionProvider = (ShareActionProvider)searchItem.getActionProvider();
			   if (shareActionProvider != null) {
				   shareActionProvider.setShareHistoryFileName("share_history.xml");
				   shareActionProvider.setShareIntent(createShareIntent());
			   }
			}
		} else {
			menu.removeItem(R.id.share);
		}
		
		ActionBarHelper.addMenuItems(menuInflater, menu);
		
		// The refresh item is kept only when needsRefresh is set, and a progress request made
		// before the menu existed is shown now.
		if (needsRefresh) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (refreshProgressPending) {
				showRefreshProgress();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		
		return super.onCreateOptionsMenu(menu);
	}
	
	@Override
	protected void onDestroy() {
		ActivityTracker.onActivityDestroyed(this);
		super.onDestroy();
		
		
		// Cancels a running info task with interruption, then drops the service and the background
		// drawables.
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		
		trackInfoItem = null;
		audioService = null;

		if (backgroundImage != null) {
			backgroundImage.setImageDrawable(null);
			backgroundImage.setBackgroundDrawable(null);
			backgroundImage = null;
		}
	}
	
	@Override
	protected void onListItemClick(ListView listView, View v, int position, long id) {
		// Any row at a non-negative playlist index starts playing.
		int selectedPosition = position + listOffset;
		
    	// Play the selected track
    	if (selectedPosition >= 0) {
    		playTrack(selectedPosition);
    		Analytics.trackEvent("Audio", "Play", "Audio69262");
    	}
		
		super.onListItemClick(listView, v, position, id);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;
		switch (item.getItemId()) {
		case R.id.stop:
			if (audioService != null) {
				startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
			}
			handled = true;
			break;
			
		case R.id.refresh:
			// The scroll position is saved first so that restoreListState can bring the list back
			// once the expanded playlist arrives.
			saveListPosition();
			
			// Refresh the list by expanding the remote playlist again
			expandPlaylist();
			
			handled = true;
			Analytics.trackEvent("Audio", "Refresh", "Audio69262");
			Analytics.reportEvent("Audio", "Refresh", null);
			break;
			
		// Share this app
		case R.id.share:
			startActivity(createShareIntent());
			handled = true;
			break;
			
		// Shuffle menu items
		case R.id.shuffle_mode_on:
			// The shuffle items leave handled false, so ActionBarHelper and the superclass also
			// see them.
			setShuffleMode(PlaylistMode.SHUFFLE, null);
			handled = false;
			break;
			
		case R.id.shuffle_mode_off:
			setShuffleMode(PlaylistMode.SEQUENTIAL, null);
			handled = false;
			break;
			
		// Repeat menu items
		case R.id.repeat_mode_off:
			// Repeat items are honoured only while a playlist is loaded.
			if (playlist != null) {
				setRepeatMode(RepeatMode.OFF, null);
				handled = true;
			}
			break;
			
		case R.id.repeat_mode_single:
			if (playlist != null) {
				setRepeatMode(RepeatMode.ONE_TRACK, null);
				handled = true;
			}
			break;
			
		case R.id.repeat_mode_all:
			if (playlist != null) {
				setRepeatMode(RepeatMode.ALL_TRACKS, null);
				handled = true;
			}
			break;
				
		case R.id.goto_current_track:
			
			// This item only shows the no-current-track toast.
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			handled = true;
			break;

		default:
			handled = false;
			break;
		}

		// Unhandled items go to ActionBarHelper first and then to the superclass.
		handled = handled || ActionBarHelper.handleMenuItem(this, item) || super.onOptionsItemSelected(item);

	    return handled;
	}
	
	@Override
	protected void onPause() {
		ActivityTracker.onActivityPaused(this);
		super.onPause();
		// Scroll position and player state are saved every time the activity leaves the
		// foreground.
		saveListPosition();
		configRetained = false;
	}
	
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		
		if (id == 2) {
			TextView textView;
			
			// For each field, the heading, the rule and the text are shown when the field is
			// non-empty and hidden otherwise; the title falls back to a no-title string.
			if ((showingTrackInfo) &&
				(trackInfoView != null)) {
				textView = (TextView)trackInfoView.findViewById(R.id.title_text);
				if (textView != null) {
					if ((trackInfoTitle != null) &&
						(trackInfoTitle.length() > 0)) {
						textView.setText(trackInfoTitle);
					} else {
						textView.setText(getString(R.string.track_has_no_title));
					}
				}

				// Artist name
				View headingView = trackInfoView.findViewById(R.id.artist_heading);
				View ruleView = trackInfoView.findViewById(R.id.artist_line);
				textView = (TextView)trackInfoView.findViewById(R.id.artist_text);
				if ((trackInfoArtist != null) &&
					(trackInfoArtist.length() > 0)) {
					if (headingView != null) {
						headingView.setVisibility(View.VISIBLE);
					}
					if (ruleView != null) {
						ruleView.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoArtist);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (headingView != null) {
						headingView.setVisibility(View.GONE);
					}
					if (ruleView != null) {
						ruleView.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}

				// Album name
				headingView = trackInfoView.findViewById(R.id.album_heading);
				ruleView = trackInfoView.findViewById(R.id.album_line);
				textView = (TextView)trackInfoView.findViewById(R.id.album_text);
				if ((trackInfoAlbum != null) &&
					(trackInfoAlbum.length() > 0)) {
					if (headingView != null) {
						headingView.setVisibility(View.VISIBLE);
					}
					if (ruleView != null) {
						ruleView.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoAlbum);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (headingView != null) {
						headingView.setVisibility(View.GONE);
					}
					if (ruleView != null) {
						ruleView.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}
				
				// Year
				headingView = trackInfoView.findViewById(R.id.year_heading);
				ruleView = trackInfoView.findViewById(R.id.year_line);
				textView = (TextView)trackInfoView.findViewById(R.id.year_text);
				if ((trackInfoYear != null) &&
					(trackInfoYear.length() > 0)) {
					if (headingView != null) {
						headingView.setVisibility(View.VISIBLE);
					}
					if (ruleView != null) {
						ruleView.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoYear);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (headingView != null) {
						headingView.setVisibility(View.GONE);
					}
					if (ruleView != null) {
						ruleView.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}
				
				// Shoutcast info
				headingView = trackInfoView.findViewById(R.id.shoutcast_heading);
				ruleView = trackInfoView.findViewById(R.id.shoutcast_line);
				textView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
				if ((trackInfoShoutcast != null) &&
					(trackInfoShoutcast.length() > 0)) {
					if (headingView != null) {
						headingView.setVisibility(View.VISIBLE);
					}
					if (ruleView != null) {
						ruleView.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoShoutcast);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (headingView != null) {
						headingView.setVisibility(View.GONE);
					}
					if (ruleView != null) {
						ruleView.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}

				// Description
				headingView = trackInfoView.findViewById(R.id.description_heading);
				ruleView = trackInfoView.findViewById(R.id.description_line);
				textView = (TextView)trackInfoView.findViewById(R.id.description_text);
				if ((trackInfoDescription != null) &&
					(trackInfoDescription.length() > 0)) {
					if (headingView != null) {
						headingView.setVisibility(View.VISIBLE);
					}
					if (ruleView != null) {
						ruleView.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoDescription);
						textView.setVisibility(View.VISIBLE);
						
						// Restore the vertical scroll position in the track info description
						ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							// Posted so the scroll is applied after the new text has been
							// processed by the view.
							scrollView.post(new ActivityScrollRunnable(this, scrollView));
						}
					}
				} else {
					if (headingView != null) {
						headingView.setVisibility(View.GONE);
					}
					if (ruleView != null) {
						ruleView.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}
			}
		} else if (id == 3) {
			AudioItem audioItem = trackInfoItem;
			if (audioItem != null) {
				// Starts the fetch for dialog 3 with one of three tasks: a stream task for live
				// streams, an asset task for bundled files, or a remote task for other URIs. The
				// task is kept in trackInfoTask so onDestroy can cancel it.
				if (audioItem.getSource().isLiveStream()) {
					// Get the info from the live stream
					trackInfoItem = audioItem;
					StreamTrackInfoCallback callback = new StreamTrackInfoCallback(this, audioItem);
					InfoFetchTask streamTask = new InfoFetchTask(callback);
					trackInfoTask = streamTask;
					streamTask.execute(new String[] { audioItem.getUri() });
				} else {
					trackInfoItem = audioItem;
					MetadataInfoCallback callback = new MetadataInfoCallback(this, audioItem);
					if (audioItem.isAsset()) {
						// Read the metadata from the file in the app's assets
						AssetInfoTask assetTask = new AssetInfoTask(callback);
						trackInfoTask = assetTask;
						try {
							String uri = audioItem.getUri();
							String folder = (playlist != null) ? playlist.getFolder() : "Audio69262/playlist_488280_503402_69262";
							// The asset path is folder/uri, or just uri when the folder is empty;
							// for example, folder "a" and uri "b.mp3" open "a/b.mp3".
							String path = ((folder != null) && (!"".equals(folder))) ? folder + "/" + uri : uri;
							assetTask.execute(new AssetFileDescriptor[] { getAssets().openFd(path) });
						} catch (IOException ex) {
							// If the asset can't be opened, the fetch state is cleared and the
							// error is reported through a runnable posted to the handler.
							ex.printStackTrace();
							
							trackInfoTask = null;
							trackInfoItem = null;
							if (handler != null) {
								handler.post(new TrackInfoErrorRunnable3(this, audioItem));
							}
						}
					} else {
						RemoteInfoTask remoteTask = new RemoteInfoTask(callback);
						trackInfoTask = remoteTask;
						remoteTask.execute(new String[] { audioItem.getUri() });
					}
				}
			} else {
				// A missing item is reported through the handler and an analytics event, and no
				// task is started.
				if (handler != null) {
					handler.post(new UnableToGetInfoRunnable(this));
				}
				Analytics.reportEvent("Audio", "Show Track Info", "Error (AudioItem null)");
			}
		} else if (id == DialogFactory.ABOUT_DIALOG_ID) {
			DialogFactory.prepareDialog(dialog);
		}
	}
	
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Check the correct shuffle and repeat modes based on the saved settings
		SubMenu subMenu;
		MenuItem menuItem;
		int menuItemId;
		
		// Each time the menu is shown, the submenu entries that match the stored modes are
		// checked, so they follow changes made through the indicators.
		menuItem = menu.findItem(R.id.shuffle_mode);
		if (menuItem != null) {
			subMenu = menuItem.getSubMenu();
			if (subMenu != null) {
				PlaylistMode shuffleMode = getShuffleMode();
				menuItemId = R.id.shuffle_mode_on;
				if (shuffleMode == PlaylistMode.SEQUENTIAL) {
					menuItemId = R.id.shuffle_mode_off;
				}
				
				menuItem = subMenu.findItem(menuItemId);
				if (menuItem != null) {
					menuItem.setChecked(true);
				}
			}
		}
		
		menuItem = menu.findItem(R.id.repeat_mode);
		if (menuItem != null) {
			subMenu = menuItem.getSubMenu();
			if (subMenu != null) {
				RepeatMode repeatMode = getRepeatMode();
				menuItemId = R.id.repeat_mode_off;
				switch (repeatMode) {
				case OFF:
					menuItemId = R.id.repeat_mode_off;
					break;
					
				case ONE_TRACK:
					menuItemId = R.id.repeat_mode_single;
					break;
					
				case ALL_TRACKS:
					menuItemId = R.id.repeat_mode_all;
					break;

				default:
					menuItemId = R.id.repeat_mode_off;
				}
				
				menuItem = subMenu.findItem(menuItemId);
				if (menuItem != null) {
					menuItem.setChecked(true);
				}
			}
		}
		
	    return super.onPrepareOptionsMenu(menu);
	}

	@Override
	protected void onRestart() {
		super.onRestart();
    	// Only expandable playlists are refreshed: an EXPANDED status expands again, SAVED reloads
    	// with a one-day limit, and any other status does nothing.
    	if (playlistExpandable) {
    		// Expand the playlist again, or reload the saved one,
    		// depending on the playlist manager's status
    		ActivityTracker.onRestart();
	    	PlaylistStatus playlistStatus = Audio69262_PlaylistManager.readStatus(this);
	    	if (playlistStatus == PlaylistStatus.EXPANDED) {
	    		expandPlaylist();
	    	} else if (playlistStatus == PlaylistStatus.SAVED) {
	    		loadPlaylist(DateUtils.DAY_IN_MILLIS);
	    	}
    	}
	}

	@Override
	protected void onRestoreInstanceState(Bundle icicle) {
		super.onRestoreInstanceState(icicle);
		// The list state is only stored here; onResume applies it and then clears it.
		listState = icicle.getParcelable("listState");
	}

	@Override
	protected void onResume() {  
		super.onResume();
		
		if (listState != null) {
			getListView().onRestoreInstanceState(listState);
			listState = null;
		}
		
		ActivityTracker.onActivityResumed(this);
	}

	@Override
	public Object onRetainNonConfigurationInstance() {
		// Marks that a configuration change is retaining state; onPause clears the flag.
		configRetained = true;
		return super.onRetainNonConfigurationInstance();
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {  
		super.onSaveInstanceState(outState);
		// These keys match the ones read in onCreate and onRestoreInstanceState. The description
		// scroll offset is refreshed only while the dialog is showing.
		listState = getListView().onSaveInstanceState();
		outState.putParcelable("listState", listState);
		
		if (trackInfoItem != null) {
			outState.putParcelable("GettingTrackInfo", trackInfoItem);
		}
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if ((showingTrackInfo) &&
			(trackInfoView != null)) {
			View view = trackInfoView.findViewById(R.id.scrollview);
			if (view != null) {
				trackInfoScrollY = view.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);
		
		outState.putBoolean("StartProgressWhenActionReady", refreshProgressPending);
		// Save whether the refresh option should be shown
		outState.putBoolean("NeedRefreshAction", needsRefresh);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	@Override
	protected void onStart() {
		super.onStart();

		ActivityTracker.onActivityStarted(this);
		ActionBarHelper.updateTheme(getSupportActionBar(), themeId);
		
		// Binds the service at most once per start and registers each receiver only if it is not
		// already registered; onStop undoes each of these steps, so the pairs must stay balanced.
		streamType = PodcastPreferences.getStreamType(this);
		
		// Get the latest information on the audio service
		if ((!serviceBound) && (bindRequested == false)) {
			bindRequested = true;
			// The bind uses the START action with player type 0, the same type the play button
			// sends.
			Intent intent = new Intent("com.zenbetro.mp3.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.zenbetro.mp3.extra.PLAYER_TYPE", 0);
			bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
		}
		
		// Register the audio service receiver that lets us handle
		// broadcasts fired by the audio service
		if (audioServiceReceiver == null) {
			IntentFilter filter = new IntentFilter("com.zenbetro.mp3.broadcast.STATE_CHANGED");
			filter.addAction("com.zenbetro.mp3.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.zenbetro.mp3.broadcast.POSITION_CHANGED");
			filter.addAction("com.zenbetro.mp3.broadcast.TRACK_CHANGED");
			filter.addAction("com.zenbetro.mp3.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new Audio69262$AudioServiceReceiver(this);
			if (audioServiceReceiver != null) {
				registerReceiver(audioServiceReceiver, filter);
			}
		}

		// Register the ringtone setter receiver that lets us handle
		// broadcasts fired by the set ringtone service
		if (setRingtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("com.zenbetro.mp3.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.zenbetro.mp3.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new Audio69262$SetRingtoneReceiver(this);
			if (setRingtoneReceiver != null) {
				registerReceiver(setRingtoneReceiver, filter);
			}
		}

		// Register a receiver to handle the intent when the playlist manager
		// class has loaded, saved or expanded a playlist,
		// or when it fails to do so
		if (playlistManagerReceiver == null) {
			IntentFilter filter = new IntentFilter("com.zenbetro.mp3.Audio69262.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.zenbetro.mp3.Audio69262.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.zenbetro.mp3.Audio69262.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.zenbetro.mp3.Audio69262.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.zenbetro.mp3.Audio69262.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new Audio69262$PlaylistManagerReceiver(this);
			if (playlistManagerReceiver != null) {
				registerReceiver(playlistManagerReceiver, filter);
			}
		}
		
		// Update the playback UI based on the current state
		// of the audio service
		updatePlaybackUi();
		
		Analytics.startSession(this, "Audio");
	}
	
	@Override
	protected void onStop() {
		super.onStop();
		
		// Save the playlist unless the playlist manager is already saving or expanding it
		if ((playlistExpandable) &&
			(Audio69262_PlaylistManager.isSavingOrExpanding(this) == false)) {
			// The playlist is saved only when it is expandable and the manager is not already
			// saving or expanding it.
			savePlaylist();
		}
		
		if (loadTask != null) {
	        loadTask.cancel(true);
	        loadTask = null;
		}

		// Unbinding also clears bindRequested, so the next onStart binds again.
		if (serviceBound) {
			unbindService(audioConnection);
			serviceBound = false;
			bindRequested = false;
		}

		if (audioServiceReceiver != null) {
			unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}

		if (setRingtoneReceiver != null) {
			unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}

		if (playlistManagerReceiver != null) {
			unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}
		
		// Cached views are dropped so they are looked up again, and the null trackTitleView makes
		// updatePlaybackUi reload the title.
		trackTitleView = null;
		seekBar = null;
		
		hideRefreshProgress();
		ActivityTracker.onActivityStopped(this);
		
		Analytics.endSession(this);
	}

	@Override
	protected void onUserLeaveHint() {
	}
}
