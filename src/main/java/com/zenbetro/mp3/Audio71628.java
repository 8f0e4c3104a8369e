/*
 * Presents a fixed set of tracks in a list and turns taps, long-press menu choices, transport
 * buttons and option menu items into intents for a playback service, a cache service and a
 * playlist manager service. onStart binds to the playback service and registers three broadcast
 * receivers; onStop unbinds, unregisters them and drops cached views, so every start repeats the
 * wiring. The playlist field and the service's own playlist are two copies that the receivers
 * merge after each load or expansion, keeping the service's current track where it was. Shuffle
 * and repeat choices are always read back from preferences rather than from either playlist, so
 * they override whatever a loaded file carries.
 */
package com.zenbetro.mp3;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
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
 * Activity that lists one fixed playlist of tracks and drives playback through a bound
 * AudioService. Playlist loading, saving and expanding go through Audio71628_PlaylistManager,
 * which reports back by broadcast. Shuffle and repeat modes persist in the shared preferences file
 * "com.zenbetro.mp3.AudioActivity". Scroll position and last track persist in this activity's
 * own preferences.
 */
public class Audio71628 extends SherlockListActivity implements View.OnClickListener {
	/**
	 * Cached lazily by setTrackTitle; playTrack and onStop set it back to null, which makes the
	 * next updateSeekBar call refill the title from the service.
	 */
	private TextView trackTitleView;
	TextView currentTimeView;
	private TextView totalTimeView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageView backgroundImage;
	/**
	 * These four flags start true and are read both when the long-press menu is built and when a
	 * choice is handled, so an entry can only act if it could also be shown.
	 */
	private boolean ringtoneEnabled = true;
	private boolean notificationEnabled = true;
	private boolean alarmEnabled = true;
	private boolean shareEnabled = true;
	private boolean shareMenuEnabled = true;
	/**
	 * bindRequested stops onStart and playTrack from calling bindService a second time while a
	 * bind is already pending; onStop clears both flags after unbinding so the next start binds
	 * again.
	 */
	boolean serviceBound = false;
	private boolean bindRequested = false;
	private MenuItem refreshMenuItem;
	private boolean needRefresh;
	AudioService audioService;
	AudioCacheService audioCacheService;
	private AudioServiceReceiver serviceReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	/**
	 * Static, so one instance serves every copy of this activity; onCreate asks it whether the
	 * action bar home button should act as up.
	 */
	private static HomeUpState themeHelper = new HomeUpState();
	private static boolean fallbackEnabled = true;
	SeekBar seekBar;
	/**
	 * List scroll state taken in onSaveInstanceState, read back in onRestoreInstanceState and
	 * applied once in onResume, after which it is cleared so a later resume does not jump the
	 * list.
	 */
	private Parcelable listState;
	boolean blinkVisible = false;
	TrackInfoTask trackInfoLoaderTask;
	AudioItem trackInfoItem;
	private PlayerCacheRefreshTask trackInfoTask;
	boolean showingTrackInfo;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	private View trackInfoDialogView;
	String trackInfoYear;
	int trackInfoScrollY;
	private boolean refreshSpinning;
	String statusText;
	String trackInfoShoutcast;
	private boolean playlistExpandable;
	Playlist playlist;
	/**
	 * Added to every adapter position to get a playlist index; with its default of 0 the two
	 * numbers are the same.
	 */
	private int listOffset;
	private boolean retainingInstance;
	/**
	 * When true, the next updatePlaylistView may start track 0; onCreate clears it, and
	 * updatePlaylistView clears it after its one check.
	 */
	boolean resumePending;
	/**
	 * -1 means not yet resolved; onCreate fills it from ActionBarHelper only once, and the value
	 * is reused for theming and for the app title in shared text.
	 */
	int themeId = -1;
	private StreamType streamType = StreamType.STREAM;
	private Toast toast = null;
	String trackInfoDescription;
	TrackInfoLoader trackInfoLoaderHandle;
	private int screenRotation = -1;
	/**
	 * Built when the activity object is constructed, so runnables posted to it run on that thread;
	 * onPrepareDialog posts its error runnables here instead of showing them inline.
	 */
	private final Handler uiHandler = new Handler();
	boolean cacheBound;
	/**
	 * Two separate connections: one for the playback service, bound in onStart or playTrack, and
	 * one for the cache service.
	 */
	private ServiceConnection playbackConnection = new AudioServiceConnection6(this);
	private ServiceConnection cacheConnection = new CacheServiceConnection8(this);
	
	/**
	 * The receiver starts this ticker when the player pauses and stops it on Preparing, Playing
	 * and Stopped, each time forcing the current-time view back to visible.
	 */
	ProgressTicker progressTicker = new ProgressTicker(new BlinkRunnable5(this));
	/**
	 * updateSeekBar posts this on the seek bar one second later, but only while the service
	 * reports it is playing.
	 */
	Runnable seekUpdater = new ProgressUpdateRunnable5(this);
	
	/**
	 * Builds the share and description text for one item: the title, then any non-empty album,
	 * artist and year joined by ", " inside parentheses, then the URI when the item has a link.
	 * For title "Song", empty album, artist "Band" and year "1999" the inner text is "Song (Band,
	 * 1999)". An item with no title falls back to its URI, and a null item to an empty string; in
	 * every case the result is wrapped in the listening_to format string.
	 */
	private String describeItem(AudioItem item) {
		String nowPlaying = "";
		if (item != null) {
			nowPlaying = item.getTitle();
			if ((nowPlaying != null) && (nowPlaying.length() > 0)) {
				String album = item.getAlbum();
				String artist = item.getArtist();
				String year = item.getYear();
				boolean hasAlbum = ((album != null) && (album.length() > 0));
				boolean hasArtist = ((artist != null) && (artist.length() > 0));
				boolean hasYear = ((year != null) && (year.length() > 0));
				// The parentheses are added only when at least one of the three parts is present,
				// so a bare title never ends in "()".
				if (hasAlbum || hasArtist || hasYear) {
					nowPlaying += " (";
					// Every combination places ", " only between parts that exist: album and year
					// give "(Album, 1999)", year alone gives "(1999)".
					if (hasAlbum) {
						nowPlaying += album;
						if (hasArtist) {
							nowPlaying += ", " + artist;
							
							if (hasYear) {
								nowPlaying += ", " + year;
							}
						} else if (hasYear) {
							nowPlaying += ", " + year;
						}
					} else if (hasArtist) {
						nowPlaying += artist;
						
						if (hasYear) {
							nowPlaying += ", " + year;
						}
					} else if (hasYear) {
						nowPlaying += year;
					}
					
					nowPlaying += ")";
				}
				
				// The link is appended only on the titled path; an untitled item already shows its
				// URI as its whole text.
				if (item.hasLink()) {
					if (nowPlaying.length() > 0) {
						nowPlaying += " ";
					}
					
					nowPlaying += item.getUri();
				}
			} else {
				// Both a null and an empty URI lead to an empty description here.
				String uri = item.getUri();
				if ((uri != null) && (uri.length() > 0)) {
					nowPlaying = item.getUri();
				} else {
					nowPlaying = "";
				}
			}
		}
		
		return getString(R.string.listening_to, nowPlaying);
	}
	
	/**
	 * Checks run in a fixed order and the first failure shows a long toast and stops: external
	 * storage must be mounted, a playlist must exist, the index must be valid, the item must exist
	 * and must not be a live stream. Only then is the item, with its folder and the ringtone type,
	 * handed to SetRingtoneService through startService; the outcome comes back as a RINGTONE_SET
	 * or ERROR broadcast, which SetRingtoneReceiver is registered for.
	 */
	private void setRingtoneFromItem(int position, int ringtoneType) {
		String storageState = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(storageState)) {
			if (playlist != null) {
				AudioItem item = null;
				// An invalid position leaves item null, which falls into the could-not-get-item
				// toast rather than throwing.
				if (playlist.isValidIndex(position)) {
					item = playlist.getItem(position);
				}
				if (item != null) {
					if (item.getSource().isLiveStream()) {
						Toast.makeText(Audio71628.this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
					} else {
						// A phone ringtone is only allowed on a device with a phone radio;
						// notification and alarm sounds pass this check on any device.
						if ((hasTelephony()) || (ringtoneType != RingtoneManager.TYPE_RINGTONE)) {
							Intent setRingtoneIntent = new Intent(Audio71628.this, SetRingtoneService.class);
							setRingtoneIntent.putExtra("com.zenbetro.mp3.SetRingtoneService.AUDIO_ITEM", item);
							setRingtoneIntent.putExtra("com.zenbetro.mp3.SetRingtoneService.AUDIO_FOLDER", playlist.getFolder());
							setRingtoneIntent.putExtra("com.zenbetro.mp3.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
							startService(setRingtoneIntent);
						} else {
							Toast.makeText(Audio71628.this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						}
					}
				} else {
					Toast.makeText(Audio71628.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(Audio71628.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(Audio71628.this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
		}
		
		return;
	}
	
	/**
	 * Asks the playlist manager service to load the stored JSON playlist if it is no older than
	 * the given age; onCreate passes 86,400,000 ms (one day) or 0, and onRestart passes one day.
	 * The answer arrives later as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and the latter makes the
	 * receiver call expandPlaylist.
	 */
	private void loadPlaylist(long maxAgeMillisecs) {
		Intent playlistManagerIntent = new Intent("com.zenbetro.mp3.Audio71628.PlaylistManager.action.LOAD", null, Audio71628.this, Audio71628_PlaylistManager.class);
		playlistManagerIntent.putExtra("com.zenbetro.mp3.PlaylistManager.extra.FILENAME", "Audio71628_playlist.json");
		playlistManagerIntent.putExtra("com.zenbetro.mp3.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillisecs);
		startService(playlistManagerIntent);
	}
	
	/**
	 * Shows the current playlist: the first call creates the adapter and later calls hand it the
	 * new playlist, so scroll state and listeners survive a reload. It then restores the scroll
	 * position saved by savePlaybackPosition and, if resumePending is set, may start playback.
	 */
	void updatePlaylistView(ListView listView) {
		if (listView != null) {
			if (getListAdapter() == null) {
				setListAdapter(new PlaylistAdapter(Audio71628.this, playlist, R.layout.audio_list_row_audio71628));
			} else {
				PlaylistAdapter adapter = (PlaylistAdapter) getListAdapter();
				if (adapter != null) {
					adapter.setPlaylist(playlist);
				}
			}
			
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				// Both keys default to 0, so a first run shows the top of the list.
				int listIndex = prefs.getInt("listIndex", 0);
				int listTop = prefs.getInt("listTop", 0);
				getListView().setSelectionFromTop(listIndex, listTop);
			}
			
			if (resumePending && (playlist != null) && (audioService != null)) {
				Playlist servicePlaylist = audioService.getPlaylist();
				boolean isServicePlaylist = false;
				isServicePlaylist = playlist.isSamePlaylist(servicePlaylist);
				// Track 0 is started when the service is idle, or when it is active on some other
				// playlist; if it is already on this playlist nothing is restarted. Either way
				// resumePending is cleared so this happens at most once per request.
				if (audioService.isIdle() || ((audioService.isActive()) && (!isServicePlaylist))) {
					playTrack(0);
				}
				
				resumePending = false;
			}
		}
		
		return;
	}
	
	/**
	 * Only SHUFFLE shows the on icon; SEQUENTIAL and any other mode show the off icon.
	 */
	void updateShuffleIcon(PlaylistMode mode) {
		ImageView shuffleIndicator = (ImageView) findViewById(R.id.indicator_shuffle);
		if (shuffleIndicator != null) {
			switch (mode) {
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
	 * Applies the mode to the activity's playlist and to the service's playlist, updates the
	 * indicator, stores the mode name under PLAYLIST_MODE for getShuffleMode, and shows msg if it
	 * is non-empty. Option menu items pass null, so they change the mode silently, while the
	 * indicator click passes a message.
	 */
	private void setShuffleMode(PlaylistMode playlistMode, String msg) {
		if (playlist != null) {
			playlist.setPlaylistMode(playlistMode);
			if (playlistMode == PlaylistMode.SHUFFLE) {
				playlist.shuffle();
			}
		}
		
		Playlist servicePlaylist = null;
		if (audioService != null) {
			servicePlaylist = audioService.getPlaylist();
		}
		if (servicePlaylist != null) {
			servicePlaylist.setPlaylistMode(playlistMode);
			if (playlistMode == PlaylistMode.SHUFFLE) {
				// The service's copy is reshuffled only when its order differs from the activity's
				// freshly shuffled order or there is no activity playlist, so a list that already
				// matches is not shuffled a second time.
				if ((playlist == null) || (!servicePlaylist.hasSameOrder(playlist))) {
					servicePlaylist.shuffle();
				}
			}
		}
		updateShuffleIcon(playlistMode);
		
		SharedPreferences prefs = getSharedPreferences("com.zenbetro.mp3.AudioActivity", MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor prefsEditor = prefs.edit();
			if (prefsEditor != null) {
				// Stored as the enum name, so getShuffleMode can turn it back with valueOf.
				prefsEditor.putString("PLAYLIST_MODE", playlistMode.name());
				prefsEditor.commit();
			}
		}
		
		if ((msg != null) && (msg.length() > 0)) {
			showToast(msg);
		}
	}
	
	/**
	 * ONE_TRACK and ALL_TRACKS get their own icons; OFF and any other value show the off icon.
	 */
	void updateRepeatIcon(RepeatMode mode) {
		ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeatIndicator != null) {
			switch (mode) {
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
	 * Same pattern as setShuffleMode but without reordering: service first, then the activity's
	 * playlist, the indicator, and the REPEAT_MODE preference read by getRepeatMode.
	 */
	private void setRepeatMode(RepeatMode repeatMode, String msg) {
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}
		
		if (playlist != null) {
			playlist.setRepeatMode(repeatMode);
		}
		updateRepeatIcon(repeatMode);
		
		SharedPreferences prefs = getSharedPreferences("com.zenbetro.mp3.AudioActivity", MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor prefsEditor = prefs.edit();
			if (prefsEditor != null) {
				prefsEditor.putString("REPEAT_MODE", repeatMode.name());
				prefsEditor.commit();
			}
		}
		
		if ((msg != null) && (msg.length() > 0)) {
			showToast(msg);
		}
	}
	
	/**
	 * Keeps one Toast and only swaps its text, so quick repeated toggles update a single message
	 * instead of queueing one toast per click. Null or empty text shows nothing.
	 */
	private void showToast(String msg) {
		if ((msg == null) || (msg.length() == 0)) {
			return;
		}
		
		if (toast == null) {
			toast = Toast.makeText(Audio71628.this, "", Toast.LENGTH_SHORT);
		}
		if (toast != null) {
			toast.setText(msg);
			toast.show();
		}
	}
	
	/**
	 * Exactly one of the two buttons is visible: pause only when the player is playing and the
	 * service is on this activity's playlist, play otherwise. Playback of some other playlist
	 * therefore still shows play here.
	 */
	private void updatePlayPauseButtons(boolean playing) {
		boolean showPause = false;
		if (playing) {
			if (isPlayingPlaylist()) {
				showPause = true;
			}
		}
		
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			if (showPause) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (showPause) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}
	
	// True when the cache service holds a local file for the given track.
	boolean isTrackCached(String uri) {
		// The checks short-circuit, so getPath is reached only once the cache service is bound and
		// the URI is non-empty; a null or empty URI returns false without touching the file
		// system.
		return (audioCacheService != null) && (uri != null) && (uri.length() > 0) && new File(audioCacheService.getPath(uri)).exists();
	}
	
	/**
	 * Starts the track at a playlist index: marks it current on the activity's playlist, hands the
	 * whole playlist to the service, and sends the play action with that index. The item is read
	 * through the adapter, so the position must be inside the adapter's range. Without a bound
	 * service only the current index changes.
	 */
	private void playTrack(int position) {
		if (playlist != null) {
			playlist.setCurrentIndex(position);
		}
		AudioItem item = (AudioItem) getListAdapter().getItem(position);
		if (item != null) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				// Pending state is cleared and auto-resume turned off so the explicit choice here
				// is what the service plays, not something it was holding from before.
				audioService.clearPendingState();
				audioService.setAutoResume(false);
				Intent serviceIntent = new Intent(audioService.getPlayAction(), null, Audio71628.this, audioService.getClass());
				serviceIntent.putExtra("com.zenbetro.mp3.extra.TRACK_INDEX", position);
				startService(serviceIntent);
				// Forces updateSeekBar to fetch the new now-playing text, since it only sets the
				// title while this view reference is null.
				trackTitleView = null;
				
				// The same intent doubles as the bind intent when no binding exists yet; when
				// already bound the seek bar is refreshed at once.
				if (!serviceBound) {
					bindRequested = true;
					bindService(serviceIntent, playbackConnection, BIND_AUTO_CREATE);
				} else {
					updateSeekBar();
				}
			}
		}
	}
	
	/**
	 * Finds the view on first use and keeps it, so a layout without it is simply skipped.
	 */
	private void setTotalTime(String timeText) {
		if (totalTimeView == null) {
			totalTimeView = (TextView) findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(timeText);
		}
	}
	
	/**
	 * Maps the three RingtoneManager types to display names for toasts; any other value throws
	 * IllegalArgumentException. The only callers in this class pass one of the three constants.
	 */
	private String getRingtoneTypeName(int ringtoneType) {
		String typeName;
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
	
	/**
	 * Lazy lookup like setTotalTime; the receiver and updateSeekBar both write "m:ss"-style text
	 * here through it.
	 */
	void setCurrentTime(String timeText) {
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(timeText);
		}
	}

	final void setTrackTitle(String title) {
		// statusText is stored before the view lookup, so the text is kept and saved in
		// onSaveInstanceState even when the view is missing.
		statusText = title;
		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(title);
		}
	}
	
	/**
	 * Rebuilds the playlist from the bundled track resources through the playlist manager service.
	 * An empty playlist carrying the folder, refresh mode, stored modes and owner is built first
	 * and set as the manager's current playlist; the EXPAND intent then passes the four resource
	 * array IDs and asks for a save afterwards. The refresh spinner runs until a PLAYLIST_EXPANDED
	 * or ERROR broadcast hides it.
	 */
	final void expandPlaylist() {
		PlaylistRefreshMode refreshMode = PlaylistRefreshMode.AUTOMATIC;
		String baseURL = "Audio71628/playlist_488280_503402_71628";
		
		Intent playlistManagerIntent = new Intent("com.zenbetro.mp3.Audio71628.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio71628_PlaylistManager.class);
		PlaylistBuilder expander = new PlaylistBuilder(this);
		Playlist newPlaylist = expander.setFolder(baseURL).setRefreshMode(refreshMode).setPlaylistMode(getShuffleMode()).setRepeatMode(getRepeatMode()).setOwner(getClass().getName()).build();
		if (newPlaylist != null) {
			// Set before the EXPAND intent is sent; the receiver later reads the expanded result
			// back through getCurrentPlaylist.
			Audio71628_PlaylistManager.setCurrentPlaylist(newPlaylist);
			playlistManagerIntent.putExtra("com.zenbetro.mp3.PlaylistManager.extra.FILES_RES_ID", R.array.Audio71628_track_files);
			playlistManagerIntent.putExtra("com.zenbetro.mp3.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio71628_track_titles);
			playlistManagerIntent.putExtra("com.zenbetro.mp3.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio71628_track_descriptions);
			playlistManagerIntent.putExtra("com.zenbetro.mp3.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio71628_track_types);
			playlistManagerIntent.putExtra("com.zenbetro.mp3.PlaylistManager.extra.FILENAME", "Audio71628_playlist.json");
			playlistManagerIntent.putExtra("com.zenbetro.mp3.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
			startService(playlistManagerIntent);
			showRefreshProgress();
		} else {
			Toast.makeText(Audio71628.this, R.string.unable_to_expand_playlist, Toast.LENGTH_LONG).show();
			updatePlaylistView(getListView());
		}
	}
	
	/**
	 * Reads the stored REPEAT_MODE name, with OFF's name as the default, so a first run gives OFF
	 * and a stored "ONE_TRACK" gives ONE_TRACK. Only when no preferences object is available does
	 * it fall back to the playlist, then the service, then OFF.
	 */
	final RepeatMode getRepeatMode() {
		RepeatMode repeatMode = null;
		SharedPreferences prefs = getSharedPreferences("com.zenbetro.mp3.AudioActivity", MODE_PRIVATE);
		if (prefs != null) {
			repeatMode = RepeatMode.valueOf(prefs.getString("REPEAT_MODE", RepeatMode.OFF.name()));
		}
		if (repeatMode == null) {
			if (playlist != null) {
				repeatMode = playlist.getRepeatMode();
			} else if (audioService != null) {
				repeatMode = audioService.getRepeatMode();
			} else {
				repeatMode = RepeatMode.OFF;
			}
		}
		
		return repeatMode;
	}
	
	/**
	 * Same lookup as getRepeatMode for PLAYLIST_MODE: default SEQUENTIAL, then the playlist, then
	 * the service.
	 */
	final PlaylistMode getShuffleMode() {
		PlaylistMode playlistMode = null;
		SharedPreferences prefs = getSharedPreferences("com.zenbetro.mp3.AudioActivity", MODE_PRIVATE);
		if (prefs != null) {
			playlistMode = PlaylistMode.valueOf(prefs.getString("PLAYLIST_MODE", PlaylistMode.SEQUENTIAL.name()));
		}
		if (playlistMode == null) {
			if (playlist != null) {
				playlistMode = playlist.getPlaylistMode();
			} else if (audioService != null) {
				playlistMode = audioService.getPlaylistMode();
			} else {
				playlistMode = PlaylistMode.SEQUENTIAL;
			}
		}
		
		return playlistMode;
	}
	
	/**
	 * Records where the list is scrolled and which track is current, for updatePlaylistView and
	 * later runs to restore. The first visible row and its top edge in pixels are both needed
	 * because rows can be partly scrolled off.
	 */
	private void savePlaybackPosition() {
		int listIndex = getListView().getFirstVisiblePosition();
		View v = getListView().getChildAt(0);
		// A row scrolled partly out of view has a negative top: first visible row 5 with top -20
		// is restored by setSelectionFromTop(5, -20). An empty list stores 0.
		int listTop = (v == null) ? 0 : v.getTop();
		
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor prefsEditor = prefs.edit();
			if (prefsEditor != null) {
				prefsEditor.putInt("listIndex", listIndex);
				prefsEditor.putInt("listTop", listTop);
				
				// Player state and current index are written only when a playlist exists; the
				// scroll position is written regardless.
				if (playlist != null) {
					prefsEditor.putString("playerState", playlist.getPlayerState().name());
					prefsEditor.putInt("currentTrack", playlist.getCurrentIndex());
				}
				
				prefsEditor.commit();
			}
		}
	}
	
	/**
	 * True only when the service is bound, the activity has a playlist, and the two are the same
	 * playlist by isSamePlaylist. The service receiver, prev, next and the seek bar are all gated
	 * on this.
	 */
	final boolean isPlayingPlaylist() {
		boolean isPlayingPlaylist = false;
		if ((audioService != null) && (playlist != null)) {
			Playlist servicePlaylist = audioService.getPlaylist();
			isPlayingPlaylist = playlist.isSamePlaylist(servicePlaylist);
		}
		
		return isPlayingPlaylist;
	}
	
	/**
	 * A missing TelephonyManager counts as having telephony, so the ringtone option is hidden only
	 * when the device reports PHONE_TYPE_NONE.
	 */
	private boolean hasTelephony() {
		TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		return (telephonyManager == null) || (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
	}
	
	/**
	 * Builds a plain-text ACTION_SEND intent describing what is playing. The service's now-playing
	 * text is preferred unless it is empty or equals the no_track placeholder, with the item's URI
	 * appended when it has a link. Without a service item it describes the activity's current
	 * track, and if the text is still empty it names the app.
	 */
	private Intent createShareIntent() {
		String nowPlaying = "";
		if ((audioService != null) && (audioService.hasAudioItem())) {
			String title = audioService.getNowPlayingText();
			boolean hasTitle = ((title != null) && (title.length() > 0)) && (!title.equals(getString(R.string.no_track)));
			if (hasTitle) {
				nowPlaying = getString(R.string.listening_to, title);
			}
			
			AudioItem item = audioService.getCurrentItem();
			if ((item != null) && (item.hasLink())) {
				if (nowPlaying.length() > 0) {
					nowPlaying += " ";
				}
				nowPlaying += item.getUri();
			}
		} else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
			nowPlaying = describeItem(playlist.getCurrentItem());
		}
		if (nowPlaying.length() == 0) {
			nowPlaying = getString(R.string.listening_to, ActionBarHelper.getAppTitle(this, themeId));
		}
		
		Intent shareIntent = new Intent(Intent.ACTION_SEND);
		shareIntent.setType("text/plain");
		shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
		
		return shareIntent;
	}
	
	/**
	 * If the refresh menu item does not exist yet, only refreshSpinning is set;
	 * onCreateOptionsMenu checks it and starts the spinner once the item is created. The flag is
	 * also saved across recreation.
	 */
	private void showRefreshProgress() {
		if (refreshMenuItem != null) {
			refreshMenuItem.setActionView(R.layout.actionbar_indeterminate_progress);
			refreshSpinning = false;
		} else {
			refreshSpinning = true;
		}
	}
	
	/**
	 * Clears the spinner and the pending flag together, so a later menu creation does not restart
	 * it.
	 */
	final void hideRefreshProgress() {
		if (refreshMenuItem != null) {
			refreshMenuItem.setActionView(null);
		}
		
		refreshSpinning = false;
	}
	
	/**
	 * Brings the seek bar, times, title and buttons in line with the service. The bar is found
	 * again on every call because onStop drops it; it is enabled only while the service is on this
	 * playlist, and disabled otherwise.
	 */
	final void updateSeekBar() {
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null) {
			if ((audioService != null) && (isPlayingPlaylist())) {
				seekBar.setEnabled(true);
				if (audioService.hasAudioItem()) {
					seekBar.setMax(audioService.getDuration());
					if (trackTitleView == null) {
						setTrackTitle(audioService.getNowPlayingText());
					}
					int position = audioService.getCurrentPosition();
					// -1 from the service means no position is known; the bar and label then show
					// the start, "0:00".
					if (position != -1) {
						seekBar.setProgress(position);
						String timeText = TimeFormatter.format(position);
						setCurrentTime(timeText);
					} else {
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
					int duration = audioService.getDuration();
					// Duration -1 is shown as "0:00" rather than formatted.
					if (duration != -1) {
						String timeText = TimeFormatter.format(duration);
						setTotalTime(timeText);
					} else {
						setTotalTime("0:00");
					}
					
					if (audioService.isPlaying()) {
						// Only while playing is a refresh queued for one second later, so a paused
						// or stopped player leaves the bar still.
						seekBar.postDelayed(seekUpdater, 1000);
					}
				} else {
					seekBar.setProgress(0);
				}
				
				// A new listener is attached on every call.
				seekBar.setOnSeekBarChangeListener(new PlayerSeekListener(Audio71628.this));
				updatePlayPauseButtons(audioService.isPlaying());
			} else {
				seekBar.setEnabled(false);
			}
		}
	}
	
	/**
	 * Saves the activity's playlist to the JSON file: the playlist is handed to the manager's
	 * static slot, then the SAVE intent names the file. The PLAYLIST_SAVED broadcast that may
	 * follow is received but not acted on.
	 */
	final void savePlaylist() {
		Intent playlistManagerIntent = new Intent("com.zenbetro.mp3.Audio71628.PlaylistManager.action.SAVE", null, Audio71628.this, Audio71628_PlaylistManager.class);
		playlistManagerIntent.putExtra("com.zenbetro.mp3.PlaylistManager.extra.FILENAME", "Audio71628_playlist.json");
		Audio71628_PlaylistManager.setCurrentPlaylist(playlist);
		startService(playlistManagerIntent);
	}
	
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
    	super.onActivityResult(requestCode, resultCode, intent);
    }
    
    @Override
    public void onBackPressed() {
    	// The tracker is told before super, which closes the activity.
    	ActivityTracker.onBackPressed(this);
    	super.onBackPressed();
    }
    
    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            
            // Play resumes the activity's current track, or index 0 without a playlist, after
            // handing the service this playlist and clearing its pending state; PLAYER_TYPE 0
            // matches what onStart sends when binding.
            if (id == R.id.play) {
    			if (audioService != null) {
    				audioService.setPlaylist(playlist);
    				audioService.clearPendingState();
    				Intent playIntent = new Intent(audioService.getPlayAction(), null, Audio71628.this, audioService.getClass());
    				int position = 0;
    				if (playlist != null) {
    					position = playlist.getCurrentIndex();
    				}
    				playIntent.putExtra("com.zenbetro.mp3.extra.TRACK_INDEX", position);
    				playIntent.putExtra("com.zenbetro.mp3.extra.PLAYER_TYPE", 0);
    				startService(playIntent);
    				
    				Analytics.trackEvent("Audio", "Play", "Audio71628");
    			}
            } else if (id == R.id.pause) {
    			if (audioService != null) {
    				Intent pauseIntent = new Intent(audioService.getPauseAction(), null, Audio71628.this, audioService.getClass());
    				startService(pauseIntent);
    			}
        	} else if (id == R.id.stop) {
    			if (audioService != null) {
    				Intent stopIntent = new Intent(audioService.getStopAction(), null, Audio71628.this, audioService.getClass());
    				startService(stopIntent);
    			}
            } else if (id == R.id.prev) {
                if (isPlayingPlaylist()) {
        			// isPlayingPlaylist has already shown audioService is non-null on this path.
        			Intent playIntent = new Intent(audioService.getPreviousAction(), null, Audio71628.this, audioService.getClass());
        			startService(playIntent);
                } else {
                	if (playlist != null) {
                		playlist.moveToPrevious();
                		BaseAdapter adapter = (BaseAdapter) getListAdapter();
                		if (adapter != null) {
                			adapter.notifyDataSetChanged();
                		}
                	} else {
                		Toast.makeText(Audio71628.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                	}
                }
            } else if (id == R.id.next) {
                if (isPlayingPlaylist()) {
        			Intent playIntent = new Intent(audioService.getNextAction(), null, Audio71628.this, audioService.getClass());
        			startService(playIntent);
                } else {
                	if (playlist != null) {
                		// MANUAL tells the playlist the step came from the user rather than from a
                		// track ending.
                		playlist.moveToNext(AdvanceMode.MANUAL);
                		BaseAdapter adapter = (BaseAdapter) getListAdapter();
                		if (adapter != null) {
                			adapter.notifyDataSetChanged();
                		}
                	} else {
                		Toast.makeText(Audio71628.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                	}
                }
            } else if (id == R.id.indicator_shuffle_box) {
            	// Shuffle toggles between the two modes, read from preferences each time.
            	PlaylistMode playlistMode = getShuffleMode();
            	if (playlistMode == PlaylistMode.SEQUENTIAL) {
            		setShuffleMode(PlaylistMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            	} else {
            		setShuffleMode(PlaylistMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            	}
            } else if (id == R.id.indicator_repeat_box) {
            	RepeatMode repeatMode = getRepeatMode();
            	// Repeat cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF, with a
            	// toast naming the new mode.
            	switch (repeatMode) {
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
     * Handles a long-press menu choice: the menu item ID is the row's adapter position and the
     * group ID picks the action. onCreateContextMenu adds only groups 1 to 4 and 6; the others are
     * handled here as well. An ID of -1 or an unknown group falls through to super.
     */
    @Override
    public boolean onContextItemSelected(android.view.MenuItem item) {
        boolean handled = false;
        int id = item.getItemId();
        if (id != -1) {
        	handled = true;
        	// Adapter position plus listOffset gives the playlist index, the same mapping
        	// onCreateContextMenu uses.
        	int position = id + listOffset;
	    	
	        switch (item.getGroupId()) {
	            case 1:
	            	if (ringtoneEnabled) {
	            		setRingtoneFromItem(position, RingtoneManager.TYPE_RINGTONE);
	            	}
	            	break;
	            case 2:
	            	if (notificationEnabled) {
	            		setRingtoneFromItem(position, RingtoneManager.TYPE_NOTIFICATION);
	            	}
	            	break;
	            case 3:
	            	if (alarmEnabled) {
	            		setRingtoneFromItem(position, RingtoneManager.TYPE_ALARM);
	            	}
	            	break;
	            case 4:
	            	if (shareEnabled) {
	            		Intent shareIntent = null;
	            		if (playlist != null) {
	            			// Sharing one row describes that row's item, not the track currently
	            			// playing.
	            			AudioItem audioItem = playlist.getItem(position);
	            			if (audioItem != null) {
	            				String nowPlaying = describeItem(audioItem);
	        					if (nowPlaying.length() == 0) {
	        						nowPlaying = getString(R.string.listening_to, ActionBarHelper.getAppTitle(this, themeId));
	        					}
			            		
	            				shareIntent = new Intent(Intent.ACTION_SEND);
	            				shareIntent.setType("text/plain");
	            				shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
	            			} else {
		            			Toast.makeText(Audio71628.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
	            			}
	            		} else {
	            			Toast.makeText(Audio71628.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
	            		}
	            		if (shareIntent != null) {
	            			startActivity(shareIntent);
	            		}
	            	}
	            	break;
	            case 6:
	            	if (playlist != null) {
	            		AudioItem queueItem = playlist.getItem(position);
	            		if (queueItem != null) {
		                	queueItem.getSource().isLiveStream();
		                	// The item must be stored before showDialog(3), because
		                	// onPrepareDialog for that dialog reads trackInfoItem to start the
		                	// lookup.
		                	trackInfoItem = queueItem;
		                	showDialog(3);
	            		}
	            	}
	            	break;
	            case 11:
	        		if (playlist != null) {
	        			AudioItem cacheItem = playlist.getItem(position);
	        			// Downloads only apply to downloadable items that are not live streams.
	        			if ((cacheItem != null) && (cacheItem.isDownloadable()) && (!cacheItem.getSource().isLiveStream())) {
	        				if (audioCacheService != null) {
	        					// A bound cache service is called directly; otherwise a DOWNLOAD
	        					// intent starts the service. The intent carries AUTOPLAY true here
	        					// and false in group 12, matching the third argument passed to
	        					// download in each case.
	        					audioCacheService.download(cacheItem.getUri(), false, true);
	        				} else {
		        				Intent downloadIntent = new Intent("com.zenbetro.mp3.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
		        				downloadIntent.putExtra("com.zenbetro.mp3.extra.FROM_URI", cacheItem.getUri());
		        				downloadIntent.putExtra("com.zenbetro.mp3.extra.AUTOPLAY", true);
		        				startService(downloadIntent);
	        				}
	        				
	        				Analytics.trackEvent("Audio", "Play", "Audio71628");
	        			}
	        		}
	        		break;
	            case 12:
	        		if (playlist != null) {
	        			AudioItem cacheItem = playlist.getItem(position);
	        			if ((cacheItem != null) && (cacheItem.isDownloadable()) && (!cacheItem.getSource().isLiveStream())) {
	        				if (audioCacheService != null) {
	        					audioCacheService.download(cacheItem.getUri(), false, false);
	        				} else {
		        				Intent downloadIntent = new Intent("com.zenbetro.mp3.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
		        				downloadIntent.putExtra("com.zenbetro.mp3.extra.FROM_URI", cacheItem.getUri());
		        				downloadIntent.putExtra("com.zenbetro.mp3.extra.AUTOPLAY", false);
		        				startService(downloadIntent);
	        				}
	        			}
	        		}
	        		break;
	            case 13:
	        		if ((playlist != null) && (audioCacheService != null)) {
	        			AudioItem cacheItem = playlist.getItem(position);
	        			if (cacheItem != null) {
	        				audioCacheService.cancelDownload(cacheItem.getUri());
	        			}
	        		}
	        		break;
	            case 14:
	            	playTrack(position);
	            	Analytics.trackEvent("Audio", "Play", "Audio71628");
	            	break;
	        	case 15:
	        		playTrack(position);
	        		Analytics.trackEvent("Audio", "Play", "Audio71628");
	        		break;
	        	case 16:
	        		if (audioService != null) {
	            		// Pause and stop act only when the long-pressed row is the service's
	            		// current track on this same playlist; other rows are ignored.
	            		if ((playlist != null) && (playlist.isSamePlaylist(audioService.getPlaylist())) && (playlist.isCurrentIndex(position))) {
	                		audioService.clearPendingState();
	                		audioService.setAutoResume(false);
	            			Intent pauseIntent = new Intent(audioService.getPauseAction(), null, Audio71628.this, audioService.getClass());
	            			startService(pauseIntent);
	            		}
	        		}
	        		break;
	        	case 17:
	        		if (audioService != null) {
	            		if ((playlist != null) && (playlist.isSamePlaylist(audioService.getPlaylist())) && (playlist.isCurrentIndex(position))) {
	                		audioService.clearPendingState();
	                		audioService.setAutoResume(false);
	            			Intent stopIntent = new Intent(audioService.getStopAction(), null, Audio71628.this, audioService.getClass());
	            			startService(stopIntent);
	            		}
	        		}
	        		break;
	        	case 18:
	        		if ((audioService != null) && (playlist != null)) {
	            		boolean restart = false;
	            		// Restarting the playing track seeks the service to 0 and zeroes the
	            		// cached saved position; for any other row only the saved position is
	            		// zeroed, which needs the cache service. The list is redrawn only when
	            		// something changed.
	            		if ((playlist.isSamePlaylist(audioService.getPlaylist())) && (playlist.isCurrentIndex(position))) {
	                		audioService.clearPendingState();
	                		audioService.setAutoResume(false);
	                		audioService.seekTo(0);
	    					if (audioCacheService != null) {
	    						audioCacheService.savePosition(playlist.getUri(position), 0);
	    					}
	    					restart = true;
	            		} else {
	    					if (audioCacheService != null) {
	    						audioCacheService.savePosition(playlist.getUri(position), 0);
	    						restart = true;
	    					}
	            		}
	            		
	            		if (restart) {
	    					BaseAdapter adapter = (BaseAdapter) getListAdapter();
	    					if (adapter != null) {
	    						adapter.notifyDataSetChanged();
	    					}
	            		}
	        		}
	        		break;
	        	case 19:
	        		if (playlist != null) {
	        			AudioItem cacheItem = playlist.getItem(position);
	        			if (cacheItem != null) {
	        				if (audioCacheService != null) {
		        				audioCacheService.deleteCachedFile(cacheItem.getUri());
	        				} else {
		        				Intent deleteIntent = new Intent("com.zenbetro.mp3.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
		        				deleteIntent.putExtra("com.zenbetro.mp3.extra.FROM_URI", cacheItem.getUri());
		        				startService(deleteIntent);
	        				}
	        			}
	        		}
	        		break;
	            default:
	            	handled = false;
	        }
        }
        
    	if (!handled) {
    		handled = super.onContextItemSelected(item);
    	}
        
        return handled;
    }
    
    /**
     * Builds the screen, then decides where the playlist comes from. When the playlist manager is
     * idle, an expandable playlist is loaded from its file and a fixed one is built straight from
     * resource arrays; when the manager is busy, its broadcast delivers the result later. State
     * saved by onSaveInstanceState is read back first so the track info and refresh flags survive
     * recreation.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.audio_list);
        
        ViewStub musicControls = (ViewStub) findViewById(R.id.music_controls);
        if (musicControls != null) {
            musicControls.setLayoutResource(R.layout.music_controls);
            // NO_ID keeps the inflated layout's own IDs, so the track title, play, pause, prev and
            // next views can be found by ID afterwards.
            musicControls.setInflatedId(ViewStub.NO_ID);
            View musicControlsView = musicControls.inflate();
            if (musicControlsView == null) {
            	musicControls.setVisibility(View.GONE);
            } else {
                TextView trackTitleView = (TextView) musicControlsView.findViewById(R.id.track_title);
                if (trackTitleView != null) {
                	// A color that fails to parse leaves the layout's own color in place.
                	try {
                		trackTitleView.setTextColor(ColorParser.parseColor("#bebebe"));
                	} catch (IllegalArgumentException e) {}
                }
            }
        }
        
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
        View shuffleButton = findViewById(R.id.indicator_shuffle_box);
        if (shuffleButton != null) {
        	shuffleButton.setOnClickListener(this);
        }
        View repeatButton = findViewById(R.id.indicator_repeat_box);
        if (repeatButton != null) {
        	repeatButton.setOnClickListener(this);
        }
        
        Analytics.init(this);
        
    	if (themeId == -1) {
    		themeId = ActionBarHelper.getThemeId(this);
    	}
    	ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
        	boolean useLogo = false;
        	boolean homeAsUp = themeHelper.shouldUseHomeAsUp(this, "classic");
        	ActionBarHelper.setDisplayOptions(actionBar, useLogo, homeAsUp);
	    	ActionBarHelper.applyTheme(this, actionBar, themeId);
        }
        
        ListView listView = getListView();
        registerForContextMenu(listView);
        
        backgroundImage = (ImageView) findViewById(R.id.background_image);
        if (backgroundImage != null) {
        	ImageLoader.loadImage(backgroundImage, getResources(), R.drawable.audio71628_background_image);
        }
        View backgroundFrosting = findViewById(R.id.background_frosting);
        if (backgroundFrosting != null) {
        	// ARGB: alpha 0x7f, about half opaque, over dark gray 0x333333, laid over the
        	// background image.
        	backgroundFrosting.setBackgroundColor(0x7f333333);
        }
        
        if (savedInstanceState != null) {
        	showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
        	trackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
        	trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
        	trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
        	trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
        	trackInfoYear = savedInstanceState.getString("TrackInfoYear");
        	trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
        	trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
        	trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
        	
        	statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) {
				setTrackTitle(statusText);
			}
			
        	refreshSpinning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
        	needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
        	playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        
        resumePending = false;
        // The freshness limit is one day, 24 × 60 × 60 × 1000 = 86,400,000 ms, but 0 when a track
        // info dialog was open or pending, so the list is reloaded before that dialog needs it.
        if (!Audio71628_PlaylistManager.isLoadingOrExpanding(this)) {
        	playlistExpandable = Playlist.isExpandable(this, R.array.Audio71628_track_types, R.array.Audio71628_track_files);
        	if (playlistExpandable) {
        		needRefresh = true;
        		long maxAgeMillisecs = (24 * 60 * 60 * 1000);
        		if ((showingTrackInfo) || (trackInfoItem != null)) {
        			maxAgeMillisecs = 0;
        		}
            	loadPlaylist(maxAgeMillisecs);
        	} else {
            	String baseURL = "Audio71628/playlist_488280_503402_71628";
            	PlaylistBuilder expander = new PlaylistBuilder(this);
            	// The non-expandable path builds the full list at once and shows it, with no
            	// broadcast round trip and no refresh menu item.
            	playlist = expander.setFolder(baseURL).setTracks(this, R.array.Audio71628_track_files, R.array.Audio71628_track_titles, R.array.Audio71628_track_descriptions, R.array.Audio71628_track_types).setRefreshMode(PlaylistRefreshMode.AUTOMATIC).setPlaylistMode(getShuffleMode()).setRepeatMode(getRepeatMode()).setOwner(getClass().getName()).build();
            	updatePlaylistView(listView);
        	}
        } else {
        	// While the manager is busy the flags are recomputed only on a fresh start, since a
        	// recreated activity already restored them; the spinner is shown if an expansion is in
        	// progress.
        	if (savedInstanceState == null) {
	        	playlistExpandable = Playlist.isExpandable(this, R.array.Audio71628_track_types, R.array.Audio71628_track_files);
	        	needRefresh = playlistExpandable;
        	}
        	
        	if (Audio71628_PlaylistManager.isExpanding(this)) {
        		showRefreshProgress();
        	}
        }
        
        // Hardware volume keys adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        
        ActivityTracker.onActivityCreated(this);
        ActivityTracker2.register(this);
        
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
        	screenRotation = display.getRotation();
        }
    }
    
    /**
     * Builds the long-press menu for a row. Entries use the raw adapter position as item ID and a
     * group ID per action, matching onContextItemSelected. Nothing is added when there is no
     * playlist or the index is invalid; the ringtone entry also needs a phone radio.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, view, menuInfo);
        
        AdapterView.AdapterContextMenuInfo adapterContextMenuInfo = (AdapterView.AdapterContextMenuInfo) menuInfo;
        int position = adapterContextMenuInfo.position + listOffset;
        
    	if (playlist != null) {
    		if (playlist.isValidIndex(position)) {
    			AudioItem item = playlist.getItem(position);
    			if (item != null) {
    				menu.setHeaderTitle(item.getTitle());
    				menu.add(6, adapterContextMenuInfo.position, 0, R.string.audio_context_menu_track_info);
    			} else {
        	    	menu.setHeaderTitle(R.string.audio_context_menu_title);
    			}
    			
            	if (ringtoneEnabled && hasTelephony()) {
            	    menu.add(1, adapterContextMenuInfo.position, 0, R.string.audio_context_menu_ringtone);
            	}
            	if (notificationEnabled) {
            	    menu.add(2, adapterContextMenuInfo.position, 0, R.string.audio_context_menu_notification_sound);
            	}
            	if (alarmEnabled) {
            	    menu.add(3, adapterContextMenuInfo.position, 0, R.string.audio_context_menu_alarm_sound);
            	}
            	if (shareEnabled) {
            	    menu.add(4, adapterContextMenuInfo.position, 0, R.string.audio_context_menu_share);
            	}
    		}
    	}
    }
    
    /**
     * Dialog 3 is an indeterminate progress dialog shown while track info is fetched; dialog 2
     * shows the result. Its inflated view is kept in a field so onPrepareDialog and
     * onSaveInstanceState can reach its fields and scroll view.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
    	Dialog dialog;
    	switch (id) {
	        case 3:
	        	ProgressDialog progressDialog = new ProgressDialog(Audio71628.this);
	        	progressDialog.setMessage(getString(R.string.getting_track_info));
	        	progressDialog.setIndeterminate(true);
	        	progressDialog.setOnCancelListener(new TrackInfoCancelListener3(Audio71628.this));
	        	dialog = progressDialog;
	        	break;
	        case 2:
	        	LayoutInflater dialogInflater = LayoutInflater.from(Audio71628.this);
	    		trackInfoDialogView = dialogInflater.inflate(R.layout.audio_track_info, null);
	        	dialog = (new AlertDialog.Builder(this))
	        		.setTitle(R.string.track_info_dialog_title)
	        		.setView(trackInfoDialogView)
	        		.setPositiveButton(android.R.string.ok, new AudioClickFlagListener(Audio71628.this))
	        		.setOnCancelListener(new AudioCancelFlagListener(Audio71628.this))
	        		.create();
	        	break;
	        case DialogFactory.ABOUT_DIALOG_ID:
	        	dialog = DialogFactory.createDialog(this);
	        	break;
	        default:
	        	dialog = super.onCreateDialog(id);
	        	break;
	    }
    	
    	return dialog;
    }
    
    /**
     * The share provider receives its intent once, when the menu is built. The refresh item is
     * kept only when needRefresh is set, and a spinner requested before the menu existed is
     * started now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
    	MenuInflater menuInflater = getSupportMenuInflater();
    	menuInflater.inflate(R.menu.audio_list_options_menu, menu);
    	if (shareMenuEnabled) {
	    	MenuItem shareMenuItem = menu.findItem(R.id.share);
	    	if (shareMenuItem != null) {
	    		ShareActionProvider shareActionProvider = (ShareActionProvider) shareMenuItem.getActionProvider();
	    		if (shareActionProvider != null) {
	    			shareActionProvider.setShareHistoryFileName("share_history.xml");
	    			shareActionProvider.setShareIntent(createShareIntent());
	    		}
	    	}
    	} else {
    		menu.removeItem(R.id.share);
    	}
    	
		ActionBarHelper.addMenuItems(menuInflater, menu);
		
        if (needRefresh) {
        	refreshMenuItem = menu.findItem(R.id.refresh);
        	// showRefreshProgress now finds the item non-null, sets the spinner and clears the
        	// pending flag.
        	if (refreshSpinning) {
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
    	// Any running info lookup is cancelled and references to the item, the service and the
    	// background drawables are dropped so they are not held after the activity is gone.
    	ActivityTracker.onActivityDestroyed(this);
    	super.onDestroy();
    	
		if (trackInfoLoaderTask != null) {
			trackInfoLoaderTask.cancel(true);
			trackInfoLoaderTask = null;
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
    protected void onListItemClick(ListView l, View view, int position, long id) {
    	// The row position plus listOffset gives the playlist index; a negative result is ignored.
    	int trackPosition = position + listOffset;
    	if (trackPosition >= 0) {
    		playTrack(trackPosition);
    		Analytics.trackEvent("Audio", "Play", "Audio71628");
    	}
    	
        super.onListItemClick(l, view, position, id);
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
    	boolean handled = false;
    	
    	switch (item.getItemId()) {
    		case R.id.stop:
    			if (audioService != null) {
    				Intent stopIntent = new Intent(audioService.getStopAction(), null, Audio71628.this, audioService.getClass());
    				startService(stopIntent);
    			}
    			handled = true;
    			break;
    		case R.id.refresh:
    			// The scroll position is saved first so updatePlaylistView can restore it once the
    			// expansion arrives.
    			savePlaybackPosition();
    			expandPlaylist();
    			
    			Analytics.trackEvent("Audio", "Refresh", "Audio71628");
    			Analytics.reportEvent("Audio", "Refresh", null);
    			handled = true;
    			break;
    		case R.id.share:
    			startActivity(createShareIntent());
    			handled = true;
    			break;
    		case R.id.shuffle_mode_on:
    			setShuffleMode(PlaylistMode.SHUFFLE, null);
    			handled = false;
    			break;
    		case R.id.shuffle_mode_off:
    			setShuffleMode(PlaylistMode.SEQUENTIAL, null);
    			handled = false;
    			break;
    		// The repeat items count as handled only when a playlist exists; otherwise they fall
    		// through to ActionBarHelper and super.
    		case R.id.repeat_mode_off:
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
    			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
    			handled = true;
    			break;
    		default:
    			handled = false;
    	}
    	
		// Items not handled here go to ActionBarHelper first and to the superclass only if it
		// declines them.
		if (!handled) {
	    	if (ActionBarHelper.handleMenuItem(this, item)) {
	    		handled = true;
	    	} else {
	    		handled = super.onOptionsItemSelected(item);
	    	}
		}
        
        return handled;
    }
    
    @Override
    protected void onPause() {
    	ActivityTracker.onActivityPaused(this);
    	super.onPause();
    	// Saving on every pause means the scroll position and current track are on disk even if
    	// the process ends before onStop.
    	savePlaybackPosition();
    	
        retainingInstance = false;
    }
    
    /**
     * Fills the two track info dialogs each time they are shown. Dialog 2 shows each optional
     * field (artist, album, year, shoutcast, description) with its heading and line only when the
     * value is non-empty, and hides all three views otherwise. Dialog 3 starts a background lookup
     * chosen by item kind: live streams by URI, bundled assets through an asset file descriptor,
     * everything else by URI through RemoteInfoTask.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        
        if (id == 2) {
        	if ((showingTrackInfo) && (trackInfoDialogView != null)) {
	        	TextView titleText = (TextView) trackInfoDialogView.findViewById(R.id.title_text);
	        	if (titleText != null) {
	        		if ((trackInfoTitle != null) && (trackInfoTitle.length() > 0)) {
	        			titleText.setText(trackInfoTitle);
	        		} else {
		        		titleText.setText(getString(R.string.track_has_no_title));
	        		}
	        	}
	        	View artistHeading = trackInfoDialogView.findViewById(R.id.artist_heading);
	        	View artistLine = trackInfoDialogView.findViewById(R.id.artist_line);
	        	TextView artistText = (TextView) trackInfoDialogView.findViewById(R.id.artist_text);
	        	if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
		    		if (artistHeading != null) {
		    			artistHeading.setVisibility(View.VISIBLE);
		    		}
		    		if (artistLine != null) {
		    			artistLine.setVisibility(View.VISIBLE);
		    		}
		    		if (artistText != null) {
		    			artistText.setText(trackInfoArtist);
		    			artistText.setVisibility(View.VISIBLE);
		    		}
		    	} else {
		    		if (artistHeading != null) {
		    			artistHeading.setVisibility(View.GONE);
		    		}
		    		if (artistLine != null) {
		    			artistLine.setVisibility(View.GONE);
		    		}
		    		if (artistText != null) {
		    			artistText.setVisibility(View.GONE);
		    		}
		    	}
	        	View albumHeading = trackInfoDialogView.findViewById(R.id.album_heading);
	        	View albumLine = trackInfoDialogView.findViewById(R.id.album_line);
	        	TextView albumText = (TextView) trackInfoDialogView.findViewById(R.id.album_text);
	        	if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
		    		if (albumHeading != null) {
		    			albumHeading.setVisibility(View.VISIBLE);
		    		}
		    		if (albumLine != null) {
		    			albumLine.setVisibility(View.VISIBLE);
		    		}
		    		if (albumText != null) {
		    			albumText.setText(trackInfoAlbum);
		    			albumText.setVisibility(View.VISIBLE);
		    		}
		    	} else {
		    		if (albumHeading != null) {
		    			albumHeading.setVisibility(View.GONE);
		    		}
		    		if (albumLine != null) {
		    			albumLine.setVisibility(View.GONE);
		    		}
		    		if (albumText != null) {
		    			albumText.setVisibility(View.GONE);
		    		}
		    	}
	        	View yearHeading = trackInfoDialogView.findViewById(R.id.year_heading);
	        	View yearLine = trackInfoDialogView.findViewById(R.id.year_line);
	        	TextView yearText = (TextView) trackInfoDialogView.findViewById(R.id.year_text);
	        	if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
		    		if (yearHeading != null) {
		    			yearHeading.setVisibility(View.VISIBLE);
		    		}
		    		if (yearLine != null) {
		    			yearLine.setVisibility(View.VISIBLE);
		    		}
		    		if (yearText != null) {
		    			yearText.setText(trackInfoYear);
		    			yearText.setVisibility(View.VISIBLE);
		    		}
		    	} else {
		    		if (yearHeading != null) {
		    			yearHeading.setVisibility(View.GONE);
		    		}
		    		if (yearLine != null) {
		    			yearLine.setVisibility(View.GONE);
		    		}
		    		if (yearText != null) {
		    			yearText.setVisibility(View.GONE);
		    		}
		    	}
	        	View shoutcastHeading = trackInfoDialogView.findViewById(R.id.shoutcast_heading);
	        	View shoutcastLine = trackInfoDialogView.findViewById(R.id.shoutcast_line);
	        	TextView shoutcastText = (TextView) trackInfoDialogView.findViewById(R.id.shoutcast_text);
	        	if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
		    		if (shoutcastHeading != null) {
		    			shoutcastHeading.setVisibility(View.VISIBLE);
		    		}
		    		if (shoutcastLine != null) {
		    			shoutcastLine.setVisibility(View.VISIBLE);
		    		}
		    		if (shoutcastText != null) {
		    			shoutcastText.setText(trackInfoShoutcast);
		    			shoutcastText.setVisibility(View.VISIBLE);
		    		}
		    	} else {
		    		if (shoutcastHeading != null) {
		    			shoutcastHeading.setVisibility(View.GONE);
		    		}
		    		if (shoutcastLine != null) {
		    			shoutcastLine.setVisibility(View.GONE);
		    		}
		    		if (shoutcastText != null) {
		    			shoutcastText.setVisibility(View.GONE);
		    		}
		    	}
	        	View descriptionHeading = trackInfoDialogView.findViewById(R.id.description_heading);
	        	View descriptionLine = trackInfoDialogView.findViewById(R.id.description_line);
	        	TextView descriptionText = (TextView) trackInfoDialogView.findViewById(R.id.description_text);
	        	if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
		    		if (descriptionHeading != null) {
		    			descriptionHeading.setVisibility(View.VISIBLE);
		    		}
		    		if (descriptionLine != null) {
		    			descriptionLine.setVisibility(View.VISIBLE);
		    		}
		    		if (descriptionText != null) {
		    			descriptionText.setText(trackInfoDescription);
		    			descriptionText.setVisibility(View.VISIBLE);
		    			
		    			ScrollView scrollView = (ScrollView) trackInfoDialogView.findViewById(R.id.scrollview);
		    			if (scrollView != null) {
		    				// Posted rather than run now, so the scroll happens on a later pass of
		    				// the UI thread after the new text is in place.
		    				scrollView.post(new ScrollViewScrollTask(Audio71628.this, scrollView));
		    			}
		    		}
		    	} else {
		    		if (descriptionHeading != null) {
		    			descriptionHeading.setVisibility(View.GONE);
		    		}
		    		if (descriptionLine != null) {
		    			descriptionLine.setVisibility(View.GONE);
		    		}
		    		if (descriptionText != null) {
		    			descriptionText.setVisibility(View.GONE);
		    		}
		    	}
        	}
        } else if (id == 3) {
        	AudioItem item = trackInfoItem;
        	if (item != null) {
            	if (item.getSource().isLiveStream()) {
        			trackInfoItem = item;
        			TrackInfoCallback4 streamCallback = new TrackInfoCallback4(Audio71628.this, item);
        			InfoFetchTask streamTask = new InfoFetchTask(streamCallback);
        			trackInfoLoaderTask = streamTask;
        			// The lookup task is kept in trackInfoLoaderTask so onDestroy can cancel it.
        			streamTask.execute(new String[]{item.getUri()});
            	} else {
        			trackInfoItem = item;
        			TrackInfoMetadataCallback3 callback = new TrackInfoMetadataCallback3(Audio71628.this, item);
        			if (item.isAsset()) {
        				AssetInfoTask assetTask = new AssetInfoTask(callback);
        				trackInfoLoaderTask = assetTask;
        				try {
        					String fileName = item.getUri();
        					String folder = (playlist != null) ? playlist.getFolder() : "Audio71628/playlist_488280_503402_71628";
        					// Folder "Audio71628/playlist_488280_503402_71628" and file "a.mp3"
        					// give "Audio71628/playlist_488280_503402_71628/a.mp3"; a null or
        					// empty folder leaves the file name alone.
        					String assetPath = ((folder != null) && (!"".equals(folder))) ? folder + "/" + fileName : fileName;
        					assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(assetPath)});
        				} catch (IOException e) {
        					e.printStackTrace();
        					trackInfoLoaderTask = null;
        					trackInfoItem = null;
        					if (uiHandler != null) {
        						uiHandler.post(new TrackInfoErrorRunnable6(Audio71628.this, item));
        					}
        				}
        			} else {
        				RemoteInfoTask fetchTask = new RemoteInfoTask(callback);
        				trackInfoLoaderTask = fetchTask;
        				fetchTask.execute(new String[]{item.getUri()});
        			}
            	}
        	} else {
	        	// With no item to look up, the error is posted and reported instead of starting a
	        	// task.
	        	if (uiHandler != null) {
		        	uiHandler.post(new UnableToGetInfoRunnable2(Audio71628.this));
	        	}
    			Analytics.reportEvent("Audio", "Show Track Info", "Error (AudioItem null)");
        	}
        } else if (id == DialogFactory.ABOUT_DIALOG_ID) {
        	DialogFactory.prepareDialog(dialog);
        }
    }
    
    /**
     * Checks the submenu entries that match the stored modes each time the menu opens: SEQUENTIAL
     * checks shuffle off and any other mode checks shuffle on; each repeat mode checks its own
     * entry.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
    	MenuItem shuffleMenuItem = menu.findItem(R.id.shuffle_mode);
    	if (shuffleMenuItem != null) {
    		SubMenu shuffleSubMenu = shuffleMenuItem.getSubMenu();
    		if (shuffleSubMenu != null) {
		    	PlaylistMode playlistMode = getShuffleMode();
		    	int menuItemId = R.id.shuffle_mode_on;
		    	if (playlistMode == PlaylistMode.SEQUENTIAL) {
		    		menuItemId = R.id.shuffle_mode_off;
		    	}
		    	MenuItem menuItem = shuffleSubMenu.findItem(menuItemId);
		    	if (menuItem != null) {
		    		menuItem.setChecked(true);
		    	}
    		}
    	}
    	
    	MenuItem repeatMenuItem = menu.findItem(R.id.repeat_mode);
    	if (repeatMenuItem != null) {
    		SubMenu repeatSubMenu = repeatMenuItem.getSubMenu();
    		if (repeatSubMenu != null) {
        		RepeatMode repeatMode = getRepeatMode();
		    	int menuItemId = R.id.repeat_mode_off;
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
		    	MenuItem menuItem = repeatSubMenu.findItem(menuItemId);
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
    	
    	// Only expandable playlists are refreshed on restart: an EXPANDED status expands again,
    	// SAVED reloads the file with the one-day limit, and any other status does nothing.
    	if (playlistExpandable) {
    		ActivityTracker.onRestart();
    		
			PlaylistStatus playlistStatus = Audio71628_PlaylistManager.readStoredStatus(this);
			if (playlistStatus == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (playlistStatus == PlaylistStatus.SAVED) {
            	loadPlaylist(24 * 60 * 60 * 1000);
			}
    	}
    }
    
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
    	super.onRestoreInstanceState(savedInstanceState);
    	
    	// Kept until onResume, when the list view is restored from it.
    	listState = savedInstanceState.getParcelable("listState");
    }
    
    @Override
    protected void onResume() {
    	super.onResume();
    	
        // Applied once and cleared, so later resumes keep the user's current scroll.
        if (listState != null) {
        	getListView().onRestoreInstanceState(listState);
        	listState = null;
        }
        
    	ActivityTracker.onActivityResumed(this);
    }
    
  @Override
  public Object onRetainNonConfigurationInstance() {
  	// Set here and cleared in onPause.
  	retainingInstance = true;
  	return super.onRetainNonConfigurationInstance();
  }
  
    /**
     * Writes the keys onCreate and onRestoreInstanceState read back. The dialog's scroll offset is
     * captured only while the info dialog is showing; the other track info strings are saved even
     * when null.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
    	super.onSaveInstanceState(outState);
    	
    	listState = getListView().onSaveInstanceState();
    	outState.putParcelable("listState", listState);
    	
    	if (trackInfoItem != null) {
    		outState.putParcelable("GettingTrackInfo", trackInfoItem);
    	}
    	outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
    	if ((showingTrackInfo) && (trackInfoDialogView != null)) {
	    	View scrollView = trackInfoDialogView.findViewById(R.id.scrollview);
	    	if (scrollView != null) {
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
    	
    	outState.putBoolean("StartProgressWhenActionReady", refreshSpinning);
    	outState.putBoolean("NeedRefreshAction", needRefresh);
    	outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
    	outState.putString("StatusText", statusText);
    }
    
    @Override
    protected void onStart() {
    	super.onStart();
    	
    	ActivityTracker.onActivityStarted(this);
    	
    	ActionBarHelper.updateTheme(getSupportActionBar(), themeId);
    	
		streamType = PodcastPreferences.getStreamType(this);
    	
    	// Binds with the START action only when neither bound nor already binding; PLAYER_TYPE 0
    	// matches the value the play button sends.
    	if ((!serviceBound) && (!bindRequested)) {
    		bindRequested = true;
			Intent serviceIntent = new Intent("com.zenbetro.mp3.audio.action.START", null, Audio71628.this, AudioService.class);
			serviceIntent.putExtra("com.zenbetro.mp3.extra.PLAYER_TYPE", 0);
			bindService(serviceIntent, playbackConnection, BIND_AUTO_CREATE);
    	}
    	
    	// Each receiver is created and registered only when its field is null; onStop unregisters
    	// and nulls all three, so each start registers exactly one of each.
    	if (serviceReceiver == null) {
    		IntentFilter stateFilter = new IntentFilter("com.zenbetro.mp3.broadcast.STATE_CHANGED");
    		stateFilter.addAction("com.zenbetro.mp3.broadcast.POSITION_CHANGED");
    		stateFilter.addAction("com.zenbetro.mp3.broadcast.TRACK_CHANGED");
    		stateFilter.addAction("com.zenbetro.mp3.broadcast.NOW_PLAYING_TEXT_CHANGED");
    		stateFilter.addAction("com.zenbetro.mp3.broadcast.ERROR");
	        stateFilter.addCategory(Intent.CATEGORY_DEFAULT);
	        serviceReceiver = new AudioServiceReceiver(this);
	        if (serviceReceiver != null) {
	        	registerReceiver(serviceReceiver, stateFilter);
	        }
    	}
    	
    	if (ringtoneReceiver == null) {
    		IntentFilter ringtoneFilter = new IntentFilter("com.zenbetro.mp3.SetRingtoneService.RINGTONE_SET");
    		ringtoneFilter.addAction("com.zenbetro.mp3.SetRingtoneService.ERROR");
    		ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
    		ringtoneReceiver = new SetRingtoneReceiver(this);
    		if (ringtoneReceiver != null) {
    			registerReceiver(ringtoneReceiver, ringtoneFilter);
    		}
    	}
    	
    	if (playlistReceiver == null) {
			IntentFilter playlistFilter = new IntentFilter("com.zenbetro.mp3.Audio71628.PlaylistManager.broadcast.PLAYLIST_LOADED");
			playlistFilter.addAction("com.zenbetro.mp3.Audio71628.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			playlistFilter.addAction("com.zenbetro.mp3.Audio71628.PlaylistManager.broadcast.PLAYLIST_SAVED");
			playlistFilter.addAction("com.zenbetro.mp3.Audio71628.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			playlistFilter.addAction("com.zenbetro.mp3.Audio71628.PlaylistManager.broadcast.ERROR");
			playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);
    		playlistReceiver = new PlaylistManagerReceiver(this);
    		if (playlistReceiver != null) {
    			registerReceiver(playlistReceiver, playlistFilter);
    		}
    	}
    	
    	// Refreshes the seek bar as soon as the activity is visible, which disables it if the
    	// service is not yet bound.
    	updateSeekBar();
		
        Analytics.startSession(this, "Audio");
    }
    
    @Override
    protected void onStop() {
    	super.onStop();
    	
    	// The playlist is saved on stop only when it is expandable and the manager is not already
    	// saving or expanding.
    	if (playlistExpandable) {
	    	if (!Audio71628_PlaylistManager.isSavingOrExpanding(this)) {
		    	savePlaylist();
	    	}
    	}
    	if (trackInfoTask != null) {
    		trackInfoTask.cancel(true);
    		trackInfoTask = null;
    	}
    	
    	// After unbinding both flags are cleared so onStart binds again next time.
    	if (serviceBound) {
    		unbindService(playbackConnection);
    		serviceBound = false;
    		bindRequested = false;
    	}
    	
    	if (serviceReceiver != null) {
    		unregisterReceiver(serviceReceiver);
    		serviceReceiver = null;
    	}
    	
    	if (ringtoneReceiver != null) {
    		unregisterReceiver(ringtoneReceiver);
    		ringtoneReceiver = null;
    	}
        
    	if (playlistReceiver != null) {
			unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}
    	
    	// The cached views are dropped so the next start finds them again; the Stopped branch of
    	// the service receiver finds the seek bar again if it arrives in between.
    	trackTitleView = null;
    	seekBar = null;
    	
    	// Clears any spinner so it does not stay stuck while no receiver is listening for the end
    	// of an expansion.
    	hideRefreshProgress();
    	
    	ActivityTracker.onActivityStopped(this);
    	
        Analytics.endSession(this);
    }
    
    @Override
    protected void onUserLeaveHint() {
    }
    
    public static class AudioCacheServiceReceiver extends BroadcastReceiver {
    	Audio71628 activity;
    	
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }
    
    /**
     * Applies playback service broadcasts to the screen, but only when the service is on this
     * activity's playlist; broadcasts about any other playlist are dropped before the action is
     * even checked.
     */
    public static class AudioServiceReceiver extends BroadcastReceiver {
    	final Audio71628 activity;
    	
    	public AudioServiceReceiver(Audio71628 activity) {
    		this.activity = activity;
    	}
        
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!activity.isPlayingPlaylist()) {
            	return;
            }
            
            if ("com.zenbetro.mp3.broadcast.STATE_CHANGED".equals(action)) {
            	String state = intent.getStringExtra("com.zenbetro.mp3.extra.STATE");
            	// The state extra is the enum's name, so valueOf turns it back into a PlayerState.
            	PlayerState newState = PlayerState.valueOf(state);
            	switch (newState) {
    	        	// Preparing shows the pause button and resets the bar and time to the start
    	        	// before the new track has a position.
    	        	case Preparing:
    	        		if (activity.audioService != null) {
    	            		activity.setTrackTitle(activity.audioService.getNowPlayingText());
    	        		}
    	            	activity.updatePlayPauseButtons(true);
    	            	if ((activity.progressTicker != null) && (activity.currentTimeView != null)) {
    	            		activity.progressTicker.stop();
    	            		activity.currentTimeView.setVisibility(View.VISIBLE);
    	            	}
    	            	
    	            	if (activity.seekBar != null) {
    	            		activity.seekBar.setProgress(0);
    	            	}
    	            	activity.setCurrentTime("0:00");
    	            	break;
    	        	case Playing:
    	        		activity.updateSeekBar();
    	        		
    	            	activity.updatePlayPauseButtons(true);
    	            	if ((activity.progressTicker != null) && (activity.currentTimeView != null)) {
    	            		activity.progressTicker.stop();
    	            		activity.currentTimeView.setVisibility(View.VISIBLE);
    	            	}
    	        		break;
    	        	// Paused shows the play button and starts the ticker; the other states stop it
    	        	// again.
    	        	case Paused:
    	            	activity.updatePlayPauseButtons(false);
    	            	if (activity.progressTicker != null) {
    	            		activity.progressTicker.start();
    	            	}
    	        		break;
    	        	case Stopped:
    	        		// The seek bar may have been dropped by onStop, so it is looked up again
    	        		// before being reset.
    	        		if (activity.seekBar == null) {
    	        			activity.seekBar = (SeekBar) activity.findViewById(R.id.seekbar);
    	        		}
    	        		if (activity.seekBar != null) {
    	            		activity.seekBar.setProgress(0);
    	        		}
    	            	activity.setCurrentTime("0:00");
    	            	
    	            	activity.updatePlayPauseButtons(false);
    	            	if ((activity.progressTicker != null) && (activity.currentTimeView != null)) {
    	            		activity.progressTicker.stop();
    	            		activity.currentTimeView.setVisibility(View.VISIBLE);
    	            	}
    	            	
    	            	// The title is cleared on stop unless it already shows the no_track
    	            	// placeholder.
    	            	if ((activity.statusText != null) && (!activity.statusText.equals(activity.getString(R.string.no_track)))) {
    	            		activity.setTrackTitle("");
    	            	}
    	        		break;
    	        	default:
    	        		break;
            	}
            	// The list is redrawn after every state change so the rows are rebuilt against the
            	// new player state.
            	BaseAdapter playlistAdapter = (BaseAdapter) activity.getListAdapter();
            	if (playlistAdapter != null) {
            		playlistAdapter.notifyDataSetChanged();
            	}
            } else if ("com.zenbetro.mp3.broadcast.POSITION_CHANGED".equals(action)) {
            	if (activity.seekBar != null) {
            		int position = intent.getIntExtra("com.zenbetro.mp3.extra.SEEK_POSITION", 0);
            		activity.seekBar.setProgress(position);
                	String timeText = TimeFormatter.format(position);
                    activity.setCurrentTime(timeText);
            	}
    		} else if ("com.zenbetro.mp3.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
    			String nowPlaying = intent.getStringExtra("com.zenbetro.mp3.extra.NOW_PLAYING_TEXT");
    			// Empty now-playing text becomes the no_track placeholder; while the player is
    			// stopped any real title is replaced by an empty string, as in the Stopped branch.
    			if ((nowPlaying == null) || (nowPlaying.length() == 0)) {
    				nowPlaying = activity.getString(R.string.no_track);
    			} else if ((activity.audioService != null) && (activity.audioService.getState() == PlayerState.Stopped)) {
    	        	if ((activity.statusText != null) && (!activity.statusText.equals(activity.getString(R.string.no_track)))) {
    	        		nowPlaying = "";
    	        	}
    			}
    			
    			activity.setTrackTitle(nowPlaying);
            } else if ("com.zenbetro.mp3.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.zenbetro.mp3.broadcast.ERROR".equals(action)) {
            	String msg = intent.getStringExtra("com.zenbetro.mp3.extra.ERROR_MESSAGE");
            	if (msg != null) {
            		activity.setTrackTitle(msg);
            	}
            }
        }
    }
    
    /**
     * Merges playlists delivered by the playlist manager service into the activity and the
     * playback service. PLAYLIST_LOADED and PLAYLIST_EXPANDED share the same merge; loading also
     * saves the result, refreshes the seek bar and restarts the ticker if paused, while expanding
     * always hides the refresh spinner. PLAYLIST_NOT_LOADED starts an expansion, and an ERROR with
     * status ERROR_EXPANDING hides the spinner.
     */
    public static class PlaylistManagerReceiver extends BroadcastReceiver {
    	final Audio71628 activity;
    	
    	public PlaylistManagerReceiver(Audio71628 activity) {
    		this.activity = activity;
    	}
    	
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            
            if ("com.zenbetro.mp3.Audio71628.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
            	// Worked out before the activity's playlist is replaced, so it compares against
            	// the old list; it is also true when the service has no playlist at all.
            	boolean playlistIsPlaying = false;
            	if (activity.audioService != null) {
            		Playlist expectedPlaylist = activity.audioService.getPlaylist();
            		playlistIsPlaying = ((expectedPlaylist == null) || (expectedPlaylist.isSamePlaylist(activity.playlist)));
            	}
            	// The stored modes are read before the swap and reapplied, so a loaded file never
            	// overrides the user's saved shuffle and repeat choice.
            	RepeatMode repeatMode = activity.getRepeatMode();
            	PlaylistMode playlistMode = activity.getShuffleMode();
            	
            	Playlist newPlaylist = Audio71628_PlaylistManager.getCurrentPlaylist();
            	if (newPlaylist != null) {
            		activity.playlist = newPlaylist;
                	activity.playlist.setRepeatMode(repeatMode);
                	activity.playlist.setPlaylistMode(playlistMode);
                	
                	if ((activity.audioService != null) && (newPlaylist != null)) {
                		Playlist servicePlaylist = activity.audioService.getPlaylist();
                		boolean syncService = true;
                		if (servicePlaylist != null) {
                			Playlist.initialize();
                			// When the service holds a different copy of the same playlist, the
                			// track it is playing is located in the new list: first the service's
                			// own index if that slot holds the same item, then by item, then by
                			// URI. If the service was at index 3 and the item moved to 5, the
                			// check at 3 fails and indexOf finds 5. An index that is still invalid
                			// leaves the new list's index unchanged.
                			if (!servicePlaylist.isEqualTo(activity.playlist)) {
                				if (servicePlaylist.isSamePlaylist(newPlaylist)) {
    		                		int currentTrack = servicePlaylist.getCurrentIndex();
    		                		if ((currentTrack == -1) || (!AudioItem.isSame(newPlaylist.getItem(currentTrack), activity.audioService.getCurrentItem()))) {
    		                    		AudioItem nowPlaying = activity.audioService.getCurrentItem();
    		                    		if (nowPlaying != null) {
    		                    			currentTrack = newPlaylist.indexOf(nowPlaying);
    		                    			if (currentTrack == -1) {
    		                    				currentTrack = newPlaylist.indexOfUri(nowPlaying.getUri());
    		                    			}
    		                    		} else {
    		                    			currentTrack = -1;
    		                    		}
    		                		}
    		                		
    		                		if (newPlaylist.isValidIndex(currentTrack)) {
    			                		newPlaylist.setCurrentIndex(currentTrack);
    		                		}
                				} else {
                					// A service on some other playlist is left alone: no state
                					// copy, no hand-over.
                					syncService = false;
                				}
                			}
                    		if (syncService) {
    	            			// The new list takes over the player state so its rows match what
    	            			// the service is doing.
    	            			newPlaylist.setPlayerState(activity.audioService.getState());
                    		}
                		}
                		if (syncService) {
                			activity.audioService.setPlaylist(newPlaylist);
                			activity.audioService.clearPendingState();
                		}
                	}
                	
                	activity.updatePlaylistView(activity.getListView());
                	
                	activity.updateShuffleIcon(activity.getShuffleMode());
                	activity.updateRepeatIcon(activity.getRepeatMode());
                	
                	// The merged list is written back through savePlaylist.
                	activity.savePlaylist();
                	
                	// audioService is non-null here, since playlistIsPlaying can only be true when
                	// it was.
                	if (playlistIsPlaying) {
                		activity.audioService.setPlaylist(activity.playlist);
                		activity.audioService.clearPendingState();
                	}
                	
                	activity.updateSeekBar();
                	
                	// The views were just rebuilt, so a paused player needs its ticker started
                	// again.
                	if ((activity.audioService != null) && (activity.isPlayingPlaylist())) {
                    	if (activity.audioService.getState() == PlayerState.Paused) {
                        	if (activity.progressTicker != null) {
                        		activity.progressTicker.start();
                        	}
                        }
                	}
            	}
    		} else if ("com.zenbetro.mp3.Audio71628.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
            	activity.expandPlaylist();
    		} else if ("com.zenbetro.mp3.Audio71628.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
            	// Same merge as for a loaded playlist, without the save, seek bar refresh and
            	// ticker restart.
            	boolean playlistIsPlaying = false;
            	if (activity.audioService != null) {
            		Playlist expectedPlaylist = activity.audioService.getPlaylist();
            		playlistIsPlaying = ((expectedPlaylist == null) || (expectedPlaylist.isSamePlaylist(activity.playlist)));
            	}
            	RepeatMode repeatMode = activity.getRepeatMode();
            	PlaylistMode playlistMode = activity.getShuffleMode();
            	
            	Playlist newPlaylist = Audio71628_PlaylistManager.getCurrentPlaylist();
            	if (newPlaylist != null) {
            		activity.playlist = newPlaylist;
                	activity.playlist.setRepeatMode(repeatMode);
                	activity.playlist.setPlaylistMode(playlistMode);
                	
                	if ((activity.audioService != null) && (newPlaylist != null)) {
                		Playlist servicePlaylist = activity.audioService.getPlaylist();
                		boolean syncService = true;
                		if (servicePlaylist != null) {
                			Playlist.initialize();
                			if (!servicePlaylist.isEqualTo(activity.playlist)) {
                				if (servicePlaylist.isSamePlaylist(newPlaylist)) {
    		                		int currentTrack = servicePlaylist.getCurrentIndex();
    		                		if ((currentTrack == -1) || (!AudioItem.isSame(newPlaylist.getItem(currentTrack), activity.audioService.getCurrentItem()))) {
    		                    		AudioItem nowPlaying = activity.audioService.getCurrentItem();
    		                    		if (nowPlaying != null) {
    		                    			currentTrack = newPlaylist.indexOf(nowPlaying);
    		                    			if (currentTrack == -1) {
    		                    				currentTrack = newPlaylist.indexOfUri(nowPlaying.getUri());
    		                    			}
    		                    		} else {
    		                    			currentTrack = -1;
    		                    		}
    		                		}
    		                		
    		                		if (newPlaylist.isValidIndex(currentTrack)) {
    			                		newPlaylist.setCurrentIndex(currentTrack);
    		                		}
                				} else {
                					syncService = false;
                				}
                			}
                    		if (syncService) {
    	            			newPlaylist.setPlayerState(activity.audioService.getState());
                    		}
                		}
                		if (syncService) {
                			activity.audioService.setPlaylist(newPlaylist);
                			activity.audioService.clearPendingState();
                		}
                	}
                	
                	activity.updatePlaylistView(activity.getListView());
                	
                	activity.updateShuffleIcon(activity.getShuffleMode());
                	activity.updateRepeatIcon(activity.getRepeatMode());
                	
                	if (playlistIsPlaying) {
                		activity.audioService.setPlaylist(activity.playlist);
                		activity.audioService.clearPendingState();
                	}
            	}
            	
            	// Hidden whether or not a playlist came back, so a failed expansion does not leave
            	// the spinner running.
            	activity.hideRefreshProgress();
            } else if ("com.zenbetro.mp3.Audio71628.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
    		} else if ("com.zenbetro.mp3.Audio71628.PlaylistManager.broadcast.ERROR".equals(action)) {
            	// The status extra is a PlaylistStatus name; only ERROR_EXPANDING changes
            	// anything, by ending the spinner.
            	String status = intent.getStringExtra("com.zenbetro.mp3.PlaylistManager.extra.STATUS");
            	if (status != null) {
                	PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                	switch (playlistStatus) {
    	            	case ERROR_EXPANDING:
    	            		activity.hideRefreshProgress();
    	            		break;
    	            	default:
    	            		break;
                	}
            	}
            }
        }
    }
    
    public static class SetRingtoneReceiver extends BroadcastReceiver {
    	final Audio71628 activity;
    	
    	public SetRingtoneReceiver(Audio71628 activity) {
    		this.activity = activity;
    	}
    	
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.zenbetro.mp3.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.zenbetro.mp3.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }
}
