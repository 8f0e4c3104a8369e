/*
 * Drives a list screen for one bundled playlist: it builds or loads a Playlist, shows it through a
 * PlaylistAdapter, and controls playback by binding to AudioService and starting it with intents
 * whose actions the service itself supplies. Loading, expanding and saving run in
 * Audio71203_PlaylistManager, which gets the list through a static setter and answers with
 * broadcasts handled by PlaylistManagerReceiver. Playback changes arrive through
 * AudioServiceReceiver and through polling of the bound service for the seek bar. Shuffle and
 * repeat modes are kept in shared preferences and copied into both the activity's playlist and the
 * service. onStart binds and registers the three receivers and onStop releases them, so broadcasts
 * reach this screen only while it is started.
 */
package com.zenbetro.mp3;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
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
import android.os.IBinder;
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
 * Also acts as the click listener for the transport buttons and the shuffle and repeat boxes wired
 * in onCreate; onClick picks the action by view id.
 */
public class Audio71203 extends SherlockListActivity implements View.OnClickListener {
	/**
	 * Cancelled and dropped in onStop when set.
	 */
	private TrackInfoTask loadTask;
	boolean started = false;
	Playlist playlist;
	AudioService audioService;
	/**
	 * -1 until onCreate resolves it through ActionBarHelper.getThemeId. It is then passed to
	 * ActionBarHelper for theming and for the app title used as the fallback share text.
	 */
	int playerType = -1;
	private static boolean enabled = true;
	/**
	 * List scroll state captured in onSaveInstanceState, read back in onRestoreInstanceState and
	 * applied once in onResume. It is then cleared, so a later resume does not jump back to it.
	 */
	private Parcelable listState;
	private PlaylistManagerReceiver playlistReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private AudioServiceReceiver audioServiceReceiver;
	/**
	 * Single Toast reused by showToast, so successive shuffle and repeat messages update the same
	 * Toast instead of each creating a new one.
	 */
	private Toast toast = null;
	/**
	 * serviceBound is true while connected. serviceBindRequested marks a bind in flight, so
	 * onStart does not issue a second bindService before the first one connects.
	 */
	boolean serviceBound = false;
	private boolean serviceBindRequested = false;
	private StreamType streamType = StreamType.STREAM;
	/**
	 * Each flag gates both adding a context menu or options menu entry and acting on it when it is
	 * selected.
	 */
	private boolean ringtoneMenuEnabled = true;
	private boolean notificationMenuEnabled = true;
	private boolean alarmMenuEnabled = true;
	private boolean shareMenuEnabled = true;
	private boolean shareActionEnabled = true;
	private static HomeUpState themeHelper = new HomeUpState();
	private ImageView backgroundImage;
	/**
	 * State of the track-info dialog (id 2) that survives recreation: onSaveInstanceState writes
	 * these fields, onCreate reads them back, and onPrepareDialog fills the dialog from them.
	 * trackInfoItem is the item whose info the progress dialog (id 3) is fetching.
	 */
	boolean showingTrackInfo;
	private View trackInfoView;
	AudioItem trackInfoItem;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	int trackInfoScrollY;
	private TextView timeTotal;
	TextView timeCurrent;
	private TextView trackTitle;
	private ImageButton playButton;
	private ImageButton pauseButton;
	/**
	 * Set when the refresh spinner is requested before the options menu exists.
	 * onCreateOptionsMenu shows the spinner once refreshMenuItem has been found. It is saved
	 * across recreation.
	 */
	private boolean progressPending;
	/**
	 * True when the playlist is expandable, so the refresh item stays in the options menu;
	 * otherwise onCreateOptionsMenu removes it.
	 */
	private boolean needRefreshAction;
	/**
	 * Posts the error runnables from onPrepareDialog, so they run later on the main thread rather
	 * than inside dialog preparation.
	 */
	private final Handler handler = new Handler();
	/**
	 * When set, the next updateList with a bound service starts track 0 if the service is idle or
	 * active on another playlist. The flag is cleared after that check.
	 */
	boolean reloadPending;
	/**
	 * Looked up again on every updateSeekBar and nulled in onStop, so the receivers check it for
	 * null before use.
	 */
	SeekBar seekBar;
	PlaylistStore playlistLoader;
	/**
	 * AudioServiceReceiver starts this ticker on Paused and stops it on Playing, Stopped and
	 * Preparing. Each time it stops, timeCurrent is made visible again.
	 */
	ProgressTicker progressHelper = new ProgressTicker(new ProgressListener(this));
	boolean blinkVisible;
	/**
	 * Last text written to the track title view. It is kept separately so it can be saved for
	 * recreation and compared with the no_track string by the receiver.
	 */
	String statusText;
	private boolean configChanging;
	private int lastRotation = -1;
	/**
	 * True when Playlist.isExpandable reports that the bundled track arrays need expanding. It
	 * decides whether onCreate loads a saved playlist or builds one directly, and whether onStop
	 * saves and onRestart reloads.
	 */
	private boolean playlistExpandable;
	/**
	 * Connection for the main bind to AudioService, made in onStart or playTrack and released in
	 * onStop. On connect it casts the binder to ServiceBinder to reach the service, then refreshes
	 * the list and the seek bar, which both depend on audioService.
	 */
	private ServiceConnection serviceConnection = new ServiceConnection() {
		public void onServiceConnected(ComponentName name, IBinder binder) {
			audioService = (AudioService)((ServiceBinder)binder).getService();
			// Only a non-null service marks the connection bound and clears the pending-request
			// flag.
			if (audioService != null) {
				serviceBound = true;
				serviceBindRequested = false;
			}
			
			// Runs even when getService returned null; updateList and updateSeekBar both handle a
			// null audioService.
			updateList(getListView());
			updateSeekBar();
		}
		
		// Clears both flags, so the next onStart binds again.
		public void onServiceDisconnected(ComponentName name) {
			serviceBound = false;
			serviceBindRequested = false;
			audioService = null;
		}							
	};
	
	/**
	 * Polls the service once per second while it reports playing. Each run resyncs the seek bar
	 * maximum when the duration changes, moves the thumb and current-time label, and reposts
	 * itself. The loop ends as soon as the service is not prepared or not playing; updateSeekBar
	 * starts it again.
	 */
	Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			if (audioService != null && seekBar != null) {
				if (audioService.isPrepared()) {
					int duration = audioService.getDuration();
					// A duration of -1 counts as unknown and leaves the previous maximum in place.
					// The label is formatted from getMax() so it matches the bar; for example, a
					// duration of 215000 sets the maximum to 215000 and shows
					// TimeFormatter.format(215000).
					if (duration != -1 && seekBar.getMax() != duration) {
						seekBar.setMax(duration);
						setTotalTimeText(TimeFormatter.format(seekBar.getMax()));
					}
					
					int position = audioService.getCurrentPosition();
					
					// A position of -1 counts as unknown: the thumb stays where it was, but the
					// label resets to 0:00.
					if (position != -1) {
						seekBar.setProgress(position);
						setCurrentTimeText(TimeFormatter.format(seekBar.getProgress()));
					}
					else {
						setCurrentTimeText("0:00");
					}
					
					if (audioService.isPlaying()) {
						// The loop is posted on the seek bar's own queue. It stops simply by not
						// being reposted.
						seekBar.postDelayed(this, 1000);
					}
				}
			}
		}
	};
	
	boolean playerReady;
	private MenuItem refreshMenuItem;
	
	AudioCacheService audioCacheService;
	
	/**
	 * Used as a readiness probe: on connect it sets playerReady, releases the binding at once and
	 * refreshes the seek bar.
	 */
	private ServiceConnection playerConnection = new ServiceConnection() {
		public void onServiceConnected(ComponentName name, IBinder binder) {
			playerReady = true;
			unbindService(playerConnection);
			updateSeekBar();
		}
		
		public void onServiceDisconnected(ComponentName name) {
			playerReady = false;
		}							
	};
	
	/**
	 * Builds the "listening to" text for an item. It uses the title, then in parentheses whichever
	 * of artist, album and year (held in trackNumber) are non-empty, comma-separated, then the URI
	 * if the item has a link. Without a title, the URI alone is used. For example, title T, artist
	 * A, no album and year Y gives "T (A, Y)".
	 */
	private String describeItem(AudioItem item) {
		String textToSend = "";
		if (item != null) {
			String trackTitle = item.getTitle();
			if (trackTitle != null && trackTitle.length() > 0) {
				textToSend = trackTitle;
				final String artistName = item.getArtist();
				final String albumName = item.getAlbum();
				final String trackNumber = item.getYear();
				final boolean hasArtistName = (artistName != null && artistName.length() > 0);
				final boolean hasAlbumName = (albumName != null && albumName.length() > 0);
				final boolean hasTrackNumber = (trackNumber != null && trackNumber.length() > 0);
				if (hasArtistName || hasAlbumName || hasTrackNumber) {
					textToSend += " (";
					// The nested branches put commas only between parts that are present: album
					// follows artist, and year follows whichever part came before it.
					if (hasArtistName) {
						textToSend += artistName;
						if (hasAlbumName) {
							textToSend += ", " + albumName;
						}
						if (hasTrackNumber) {
							textToSend += ", " + trackNumber;
						}
					}
					else if (hasAlbumName) {
						textToSend += albumName;
						if (hasTrackNumber) {
							textToSend += ", " + trackNumber;
						}
					}
					else if (hasTrackNumber) {
						textToSend += trackNumber;
					}
					textToSend += ")";
				}
				// The link URI is appended only for titled items; untitled items already use the
				// URI as their whole text.
				if (item.hasLink()) {
					if (textToSend.length() > 0) {
						textToSend += " ";
					}
					textToSend += item.getUri();
				}
			}
			else {
				String uri = item.getUri();
				if (uri != null && uri.length() > 0) {
					textToSend = item.getUri();
				}
			}
		}
		
		// The assembled text becomes the argument of the listening_to format string.
		return getString(R.string.listening_to, textToSend);
	}
	
	/**
	 * Checks conditions in order before handing off to SetRingtoneService. External storage must
	 * be mounted, a playlist must exist, the position must give an item, the item must not be a
	 * live stream, and a ringtone needs telephony. Each failure shows a long toast instead.
	 * Success starts the service with the item, the playlist folder and the RingtoneManager type
	 * as extras.
	 */
	private void setRingtone(int position, int ringtoneType) {
		String externalStorageState = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(externalStorageState)) {
			if (playlist != null) {
				AudioItem item = null;
				if (playlist.isValidIndex(position)) {
					item = playlist.getItem(position);
				}
				
				if (item != null) {
					if (item.getSource().isLiveStream()) {
						Toast.makeText(this,
								getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)),
								Toast.LENGTH_LONG).show();
					}
					else if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					}
					else {
						Intent intent = new Intent(this, SetRingtoneService.class);
						intent.putExtra("com.zenbetro.mp3.SetRingtoneService.AUDIO_ITEM", item);
						intent.putExtra("com.zenbetro.mp3.SetRingtoneService.AUDIO_FOLDER", playlist.getFolder());
						intent.putExtra("com.zenbetro.mp3.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
						startService(intent);
					}
				}
				else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			}
			else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else {
			Toast.makeText(this,
					this.getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)),
					Toast.LENGTH_LONG).show();
		}
	}
	
	/**
	 * Asks Audio71203_PlaylistManager to load the saved JSON playlist, passing the file name and a
	 * maximum age. The reply arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast; the
	 * second one makes the receiver start an expansion.
	 */
	private void loadPlaylist(long maxAgeMilliSecs) {
		Intent loadIntent = new Intent("com.zenbetro.mp3.Audio71203.PlaylistManager.action.LOAD", null, this, Audio71203_PlaylistManager.class);
		loadIntent.putExtra("com.zenbetro.mp3.PlaylistManager.extra.FILENAME", "Audio71203_playlist.json");
		loadIntent.putExtra("com.zenbetro.mp3.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliSecs);
		startService(loadIntent);
	}
	
	/**
	 * Creates the adapter on the first call and afterwards swaps the playlist into the existing
	 * adapter, so the list view keeps one adapter across reloads. It then restores the scroll
	 * position stored by savePlaybackPosition (index 0, offset 0 when none). Last, it handles
	 * reloadPending.
	 */
	void updateList(ListView listView) {
		if (listView != null) {
			if (getListAdapter() == null) {
				setListAdapter(new PlaylistAdapter(this, playlist, R.layout.audio_list_row_audio71203));
			}
			else {
				PlaylistAdapter adapter = (PlaylistAdapter)getListAdapter();
				if (adapter != null) {
					adapter.setPlaylist(playlist);
				}
			}
			
			// Activity-private preferences; savePlaybackPosition writes the listIndex and listTop
			// keys.
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				int index = prefs.getInt("listIndex", 0);
				int top = prefs.getInt("listTop", 0);
				getListView().setSelectionFromTop(index, top);
			}
			
			// For example, a service active on another playlist gives samePlaylist false, so track
			// 0 starts; a service active on this same playlist is left alone.
			if (reloadPending && playlist != null && audioService != null) {
				Playlist s = audioService.getPlaylist();
				boolean samePlaylist = playlist.isSamePlaylist(s);
				if (audioService.isIdle() ||
					(audioService.isActive() && !samePlaylist)) {
					playTrack(0);
				}
				reloadPending = false;
			}
		}
	}
	
	/**
	 * Any mode other than SHUFFLE shows the off icon.
	 */
	void updateShuffleIndicator(PlaylistMode shuffleMode) {
		ImageView indicator = (ImageView)findViewById(R.id.indicator_shuffle);
		if (indicator != null) {
			switch (shuffleMode) {
				case SEQUENTIAL:
					indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_shuffle_off));
					break;
				case SHUFFLE:
					indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_shuffle_on));
					break;
				default:
					indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_shuffle_off));
			}
		}
	}
	/**
	 * Applies the mode to the activity's playlist and to the service's playlist separately, since
	 * the code treats them as possibly different objects. It then updates the icon, stores the
	 * mode under PLAYLIST_MODE and shows an optional toast.
	 */
	private void setShuffleMode(PlaylistMode shuffleMode, String toastMessage) {
		if (playlist != null) {
			playlist.setPlaylistMode(shuffleMode);
			if (shuffleMode == PlaylistMode.SHUFFLE) {
				playlist.shuffle();
			}
		}

		Playlist plist = audioService != null ? audioService.getPlaylist() : null;
		if (plist != null) {
			plist.setPlaylistMode(shuffleMode);
			// When the service's list already has the same order as the list just shuffled above,
			// as when both refer to one list, the second shuffle is skipped.
			if (shuffleMode == PlaylistMode.SHUFFLE && (playlist == null || !plist.hasSameOrder(playlist))) {
				plist.shuffle();
			}
		}
		
		updateShuffleIndicator(shuffleMode);
		// getShuffleMode reads this same file and key first, so the stored value wins over the
		// mode held by either playlist.
		SharedPreferences prefs = getSharedPreferences("com.zenbetro.mp3.AudioActivity", MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", shuffleMode.name());
				editor.commit();
			}
		}

		if (toastMessage != null && toastMessage.length() > 0) {
			showToast(toastMessage);
		}
	}
	
	/**
	 * Any value other than the three handled modes shows the off icon.
	 */
	void updateRepeatIndicator(RepeatMode repeatMode) {
		ImageView indicator = (ImageView)findViewById(R.id.indicator_repeat);
		if (indicator != null) {
			switch (repeatMode) {
				case OFF:
					indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_repeat_off));
					break;
				case ONE_TRACK:
					indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_repeat_one));
					break;
				case ALL_TRACKS:
					indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_repeat_all));
					break;
				default:
					indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_repeat_off));
			}
		}
	}
	
	/**
	 * Unlike shuffle, repeat is set on the service itself rather than on its playlist, and also on
	 * the activity's playlist. The icon, the REPEAT_MODE preference and the optional toast follow.
	 */
	private void setRepeatMode(RepeatMode repeatMode, String toastMessage) {
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}
		if (playlist != null) {
			playlist.setRepeatMode(repeatMode);
		}
		updateRepeatIndicator(repeatMode);
		SharedPreferences prefs = getSharedPreferences("com.zenbetro.mp3.AudioActivity", MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}
		if (toastMessage != null && toastMessage.length() > 0) {
			showToast(toastMessage);
		}
	}
	
	/**
	 * Creates the shared Toast lazily with empty text and reuses it afterwards; a null or empty
	 * message shows nothing.
	 */
	private void showToast(String toastMessage) {
		if (toastMessage != null && toastMessage.length() > 0) {
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(toastMessage);
				toast.show();
			}
		}
	}
	
	/**
	 * Exactly one of play and pause is made visible. Pause shows only when playing is true and the
	 * service is playing this activity's playlist; in every other case play shows. Both buttons
	 * are looked up lazily and cached.
	 */
	private void updatePlayPauseButtons(boolean playing) {
		boolean visible = (playing && isPlayingPlaylist());
		
		if (playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (playButton != null) {
			if (visible) {
				playButton.setVisibility(View.GONE);
			} 
			else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (visible) {
				pauseButton.setVisibility(View.VISIBLE);
			}
			else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}
	
	// True when the cache service holds a local file for the given URI.
	boolean isCached(String uri) {
		// Tests the file at the path getPath returns for the URI; a missing cache service or an
		// empty URI counts as not cached.
		return audioCacheService != null && uri != null && uri.length() > 0
				&& new File(audioCacheService.getPath(uri)).exists();
	}
	
	/**
	 * Marks the index as current in the playlist. If the adapter has an item there and the service
	 * is known, it hands over the playlist, clears pending state and auto-resume, and starts the
	 * service's play action with TRACK_INDEX. With no service yet, only the playlist index
	 * changes.
	 */
	private void playTrack(int trackIndex) {
		if (playlist != null) {
			playlist.setCurrentIndex(trackIndex);
		}
		// Relies on updateList having installed the adapter first.
		AudioItem item = (AudioItem)getListAdapter().getItem(trackIndex);
		
		if (item != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.clearPendingState();
			audioService.setAutoResume(false);
			
			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.zenbetro.mp3.extra.TRACK_INDEX", trackIndex);
			startService(intent);
			// Cleared so that updateSeekBar looks the title view up again and writes the
			// now-playing text once the service is prepared.
			trackTitle = null;
			// Without a binding, the play intent is also used to bind, and the seek bar refreshes
			// from onServiceConnected; with a binding, it refreshes right away.
			if (!serviceBound) {
				serviceBindRequested = true;
				bindService(intent, serviceConnection, BIND_AUTO_CREATE);
			}
			else {
				updateSeekBar();
			}
		}
	}
	
	// Hands the new playlist to the service, keeping the current track when both describe the same list.
	private void updateServicePlaylist(Playlist newPlaylist) {
		if (audioService != null && newPlaylist != null) {
			Playlist old = audioService.getPlaylist();
			if (old != null) {
				Playlist.initialize();
				
				// When the service's list equals the activity's current one, the index search is
				// skipped. When it is a different list altogether, the method returns and the
				// service is left untouched.
				if (!old.isEqualTo(playlist)) {
					if (!old.isSamePlaylist(newPlaylist)) {
						return;
					}
					// Finds the current track in the new list: the old index is kept only if the
					// new list holds the item the service plays there; otherwise it is matched by
					// identity, then by URI. -1 leaves the new list's index unchanged.
					int index = old.getCurrentIndex();
					// For example, old index 3 with the playing item still at 3 keeps 3. If the
					// item moved to 5, indexOf finds 5. If identity fails, indexOfUri is tried. A
					// final -1 fails isValidIndex, so the new list keeps its own index.
					if (index == -1 || !AudioItem.isSame(newPlaylist.getItem(index), audioService.getCurrentItem())) {
						AudioItem ci = audioService.getCurrentItem();
						if (ci != null) {
							index = newPlaylist.indexOf(ci);
							if (index == -1) {
								index = newPlaylist.indexOfUri(ci.getUri());
							}
						}
						else {
							index = -1;
						}
					}
					if (newPlaylist.isValidIndex(index)) {
						newPlaylist.setCurrentIndex(index);
					}
				}
				
				// Copies the service's current state into the new list before the new list
				// replaces the old one.
				newPlaylist.setPlayerState(audioService.getState());
			}
			// Also reached when the service had no playlist; the new list is then handed over
			// without index matching or state copying.
			audioService.setPlaylist(newPlaylist);
			audioService.clearPendingState();
		}
	}
	
	/**
	 * statusText is updated even when the view cannot be found, so the saved state and the
	 * receiver's comparisons follow the intended text.
	 */
	final void setTrackTitle(String text) {
		statusText = text;
		
		if (trackTitle == null) {
			trackTitle = (TextView)findViewById(R.id.track_title);
		}
		if (trackTitle != null) {
			trackTitle.setText(text);
		}
	}
	
	private void setTotalTimeText(String text) {
		if (timeTotal == null) {
			timeTotal = (TextView)findViewById(R.id.time_total);
		}
		if (timeTotal != null) {
			timeTotal.setText(text);
		}
	}
	
	/**
	 * Only the three RingtoneManager types are accepted; any other value throws
	 * IllegalArgumentException.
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
	
	void setCurrentTimeText(String text) {
		if (timeCurrent == null) {
			timeCurrent = (TextView)findViewById(R.id.time_current);
		}
		if (timeCurrent != null) {
			timeCurrent.setText(text);
		}
	}
	
	/**
	 * Builds a playlist with the folder, persisted modes and owner but without calling setTracks,
	 * and hands it to the manager through the static setter. It then starts the EXPAND action with
	 * the resource ids of the four track arrays, the JSON file name and a save-after flag;
	 * completion arrives as PLAYLIST_EXPANDED. The refresh spinner shows meanwhile. If the builder
	 * returns null, a toast appears and the list is redrawn with the current playlist.
	 */
	final void expandPlaylist() {
		Intent intent = new Intent("com.zenbetro.mp3.Audio71203.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio71203_PlaylistManager.class);

		Playlist expanded = new PlaylistBuilder(this)
										.setFolder("Audio71203/playlist_488280_503402_71203")
										.setRefreshMode(PlaylistRefreshMode.AUTOMATIC)
										.setPlaylistMode(getShuffleMode())
										.setRepeatMode(getRepeatMode())
										.setOwner(getClass().getName())
										.build();
		
		if (expanded != null) {
			// Set before the intent is sent, so the list is in place when the manager handles
			// EXPAND.
			Audio71203_PlaylistManager.setPlaylist(expanded);
			intent.putExtra("com.zenbetro.mp3.PlaylistManager.extra.FILES_RES_ID", R.array.Audio71203_track_files);
			intent.putExtra("com.zenbetro.mp3.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio71203_track_titles);
			intent.putExtra("com.zenbetro.mp3.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio71203_track_descriptions);
			intent.putExtra("com.zenbetro.mp3.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio71203_track_types);
			intent.putExtra("com.zenbetro.mp3.PlaylistManager.extra.FILENAME", "Audio71203_playlist.json");
			intent.putExtra("com.zenbetro.mp3.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
			startService(intent);
			showRefreshProgress();
		}
		else {
			Toast.makeText(this, R.string.unable_to_expand_playlist, Toast.LENGTH_LONG).show();

			updateList(getListView());
		}
	}
	
	/**
	 * The preference wins whenever the preferences object exists, with OFF as the default for a
	 * missing key. The playlist and service fallbacks are reached only if getSharedPreferences
	 * returns null. valueOf throws IllegalArgumentException for a stored name that is not a
	 * RepeatMode constant.
	 */
	final RepeatMode getRepeatMode() {
		RepeatMode ret = null;
		SharedPreferences prefs = getSharedPreferences("com.zenbetro.mp3.AudioActivity", MODE_PRIVATE);
		if (prefs != null) {
			ret = RepeatMode.valueOf(prefs.getString("REPEAT_MODE", RepeatMode.OFF.name()));
		}
		if (ret == null) {
			if (playlist != null) {
				ret = playlist.getRepeatMode();
			}
			else if (audioService != null) {
				ret = audioService.getRepeatMode();
			}
			else {
				ret = RepeatMode.OFF;
			}
		}
		return ret;
	}
	
	/**
	 * Same order as getRepeatMode: the stored PLAYLIST_MODE value, with SEQUENTIAL as the default,
	 * wins whenever preferences exist. A stored name that is not a PlaylistMode constant makes
	 * valueOf throw.
	 */
	final PlaylistMode getShuffleMode() {
		PlaylistMode ret = null;
		SharedPreferences prefs = getSharedPreferences("com.zenbetro.mp3.AudioActivity", MODE_PRIVATE);
		if (prefs != null) {
			ret = PlaylistMode.valueOf(prefs.getString("PLAYLIST_MODE", PlaylistMode.SEQUENTIAL.name()));
		}
		if (ret == null) {
			if (playlist != null) {
				ret = playlist.getPlaylistMode();
			}
			else if (audioService != null) {
				ret = audioService.getPlaylistMode();
			}
			else {
				ret = PlaylistMode.SEQUENTIAL;
			}
		}

		return ret;
	}
	
	/**
	 * Records the first visible row and its pixel offset, so updateList can restore the scroll
	 * with setSelectionFromTop. For example, row 7 scrolled 40 px above the top stores listIndex 7
	 * and listTop -40; an empty list stores top 0. With a playlist, it also stores its player
	 * state name and current index.
	 */
	private void savePlaybackPosition() {
		final int indexToSave = getListView().getFirstVisiblePosition();
		View v = getListView().getChildAt(0);
		final int top = v == null ? 0 : v.getTop();
		final SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		
		if (prefs != null) {
			final SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putInt("listIndex", indexToSave);
				editor.putInt("listTop", top);

				if (playlist != null) {
					editor.putString("playerState", playlist.getPlayerState().name());
					editor.putInt("currentTrack", playlist.getCurrentIndex());
				}

				editor.commit();
			}
		}
	}
	
	/**
	 * True only when the service is known and its playlist is the same list as the activity's by
	 * isSamePlaylist. Transport buttons, the seek bar and both receivers branch on this.
	 */
	final boolean isPlayingPlaylist() {
		return (audioService != null) && (playlist != null) && (playlist.isSamePlaylist(audioService.getPlaylist()));
	}
	
	/**
	 * A missing TelephonyManager counts as having telephony; only PHONE_TYPE_NONE counts as none.
	 */
	private boolean hasTelephony() {
		TelephonyManager manager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		return (manager == null || (manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE));
	}
	
	/**
	 * Picks the share text in this order. First, the service's now-playing text plus the current
	 * item's link, when the service is prepared. Next, a description of the playlist's current
	 * item. Last, "listening to" with the app title. The result is a plain-text ACTION_SEND
	 * intent.
	 */
	private Intent createShareIntent() {
		String textToSend = "";
		if (audioService != null && audioService.isPrepared()) {
			final String nowPlaying = audioService.getNowPlayingText();
			// The no_track placeholder is never shared as a title.
			if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(getString(R.string.no_track))) {
				textToSend = getString(R.string.listening_to, nowPlaying); 
			}
			AudioItem item = audioService.getCurrentItem();
			if (item != null && item.hasLink()) {
				if (textToSend.length() > 0) {
					textToSend += " ";
				}
				textToSend += item.getUri();
			}
		}
		else if (playlist != null && playlist.getCurrentIndex() != -1) {
			textToSend = describeItem(playlist.getCurrentItem());
		}
		
		if (textToSend.length() == 0) {
			String title = ActionBarHelper.getAppTitle(this, playerType);
			textToSend = getString(R.string.listening_to, title);
		}
		Intent sendIntent = new Intent(Intent.ACTION_SEND);
		sendIntent.setType("text/plain");
		sendIntent.putExtra(Intent.EXTRA_TEXT, textToSend);
		return sendIntent;
	}
	
	/**
	 * Replaces the refresh menu item with an indeterminate progress view; before the menu exists,
	 * it only records the request in progressPending.
	 */
	private void showRefreshProgress() {
		if (refreshMenuItem != null) {
			refreshMenuItem.setActionView(R.layout.actionbar_indeterminate_progress);
			progressPending = false;
		}
		else {
			progressPending = true;
		}
	}
	
	/**
	 * Restores the plain refresh item and drops any pending request, so a later
	 * onCreateOptionsMenu does not show the spinner again.
	 */
	final void hideRefreshProgress() {
		if (refreshMenuItem != null) {
			refreshMenuItem.setActionView(null);
		}
		progressPending = false;
	}
	
	/**
	 * Looks the seek bar up on every call and enables it only when the service plays this
	 * activity's playlist. With a prepared service, it sets the maximum and thumb from duration
	 * and position, shows 0:00 for -1, refills a cleared title, and starts progressUpdater while
	 * playing. It also installs a listener that seeks on user drags, then syncs the play and pause
	 * buttons.
	 */
	final void updateSeekBar() {
		seekBar = (SeekBar)findViewById(R.id.seekbar);
		
		if (seekBar != null) {
			if (audioService != null && isPlayingPlaylist()) {
				seekBar.setEnabled(true);
				
				if (audioService.isPrepared()) {
					seekBar.setMax(audioService.getDuration());
					if (trackTitle == null) {
						setTrackTitle(audioService.getNowPlayingText());
					}
					int position = audioService.getCurrentPosition();
					if (position != -1) {
						seekBar.setProgress(position);
						
						String currentText = TimeFormatter.format(position);
						setCurrentTimeText(currentText);
					}
					else {
						seekBar.setProgress(0);
						setCurrentTimeText("0:00");
					}
					
					int duration = audioService.getDuration();
					if (duration != -1) {
						String totalText = TimeFormatter.format(duration);
						setTotalTimeText(totalText);
					}
					else {
						setTotalTimeText("0:00");
					}
					
					if (audioService.isPlaying()) {
						// Starts the polling loop described at progressUpdater; it continues only
						// while the service reports playing.
						seekBar.postDelayed(progressUpdater, 1000);
					}
				}
				else {
					seekBar.setProgress(0);
				}
				
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public void onProgressChanged(SeekBar seekBar, int progress,
							boolean fromUser) {
						// Only user drags seek the service; the setProgress calls from the updater
						// report fromUser false and so do not feed back into seekTo.
						if (fromUser) {
							if (audioService != null) {
								audioService.seekTo(progress);
								String currentText = TimeFormatter.format(progress);
								setCurrentTimeText(currentText);
							}
							else {
								seekBar.setProgress(0);
								setCurrentTimeText("0:00");
							}
						}
					}
					
					@Override
					public void onStartTrackingTouch(SeekBar seekBar) {
					}
					
					@Override
					public void onStopTrackingTouch(SeekBar seekBar) {
					}
				});
				
				updatePlayPauseButtons(audioService.isPlaying());
			}
			else {
				seekBar.setEnabled(false);
			}
		}
	}
	
	/**
	 * Publishes the current playlist through the manager's static setter, then asks the manager to
	 * write the JSON file. The PLAYLIST_SAVED reply needs no handling in the receiver.
	 */
	final void savePlaylist() {
		Intent intent = new Intent("com.zenbetro.mp3.Audio71203.PlaylistManager.action.SAVE", null, this, Audio71203_PlaylistManager.class);
		intent.putExtra("com.zenbetro.mp3.PlaylistManager.extra.FILENAME", "Audio71203_playlist.json");
		Audio71203_PlaylistManager.setPlaylist(playlist);
		startService(intent);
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
	
	/**
	 * Play hands the playlist to the service and starts it at the current index; pause and stop
	 * send the matching service actions. Prev and next go through the service when it plays this
	 * playlist, and otherwise only move the playlist's current index and redraw the rows. The
	 * shuffle box toggles, and the repeat box cycles OFF, ONE_TRACK, ALL_TRACKS, then OFF again.
	 */
	@Override
	public void onClick(View v) {
		if (v != null) {
			int id = v.getId();
			if (id == R.id.play) {
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.clearPendingState();
					Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					// Without a playlist, playback is requested from index 0.
					intent.putExtra("com.zenbetro.mp3.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
					intent.putExtra("com.zenbetro.mp3.extra.PLAYER_TYPE", 0);
					startService(intent);
					Analytics.trackEvent("Audio", "Play", "Audio71203");
				}
			}
			else if (id == R.id.pause) {
				if (audioService != null) {
					Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(intent);
				}
			}
			else if (id == R.id.stop) {
				if (audioService != null) {
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
			}
			else if (id == R.id.prev) {
				if (isPlayingPlaylist()) {
					Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
					startService(intent);
				}
				else if (playlist != null) {
					playlist.moveToPrevious();
					BaseAdapter adapter = (BaseAdapter)getListAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
				else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
			else if (id == R.id.next) {
				if (isPlayingPlaylist()) {
					Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
					startService(intent);
				}
				else if (playlist != null) {
					playlist.moveToNext(AdvanceMode.MANUAL);
					BaseAdapter adapter = (BaseAdapter)getListAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
				else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
			else if (id == R.id.indicator_shuffle_box) {
				if (getShuffleMode() == PlaylistMode.SEQUENTIAL) {
					setShuffleMode(PlaylistMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				}
				else {
					setShuffleMode(PlaylistMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			}
			else if (id == R.id.indicator_repeat_box) {
				RepeatMode repeatMode = getRepeatMode();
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
					default:
						break;
				}
			}
		}
	}
	
	/**
	 * Added to adapter positions to give playlist indexes in onCreateContextMenu,
	 * onContextItemSelected and onListItemClick. It is private and never assigned, so it stays 0
	 * and the two index spaces coincide.
	 */
	private int listOffset;
	
	/**
	 * Context items carry the adapter position as item id and the action as group id. 11 and 12
	 * download with and without autoplay; 13 cancels a download and 19 deletes the cached file. 18
	 * rewinds and clears saved progress; 14 and 15 play; 16 and 17 pause or stop the current
	 * track. 1 to 3 set sounds, 4 shares and 6 opens track info.
	 */
	@Override
	public boolean onContextItemSelected(android.view.MenuItem item) {
		boolean handled = false;
        int itemId = item.getItemId();
        // An item id of -1 goes straight to the superclass.
        if (itemId != -1) {
        	boolean returnEarly = false;
        	int position = itemId + listOffset;
        	switch (item.getGroupId()) {
		        case 11:
		        	if (playlist != null) {
		        		AudioItem ai = playlist.getItem(position);
		        		// Downloads skip live streams. Without a bound cache service, the same
		        		// request goes out as a DOWNLOAD intent to AudioCacheService.
		        		if (ai != null && ai.isDownloadable()) {
		                	if (!ai.getSource().isLiveStream()) {
			        			if (audioCacheService != null) {
			        				audioCacheService.download(ai.getUri(), false, true);
			        			}
			        			else {
			        				Intent intent = new Intent("com.zenbetro.mp3.AudioCache.action.DOWNLOAD", 
			        						   				   null, 
			        						   				   this.getApplicationContext(),
			        						   				   AudioCacheService.class);
			        				intent.putExtra("com.zenbetro.mp3.extra.FROM_URI", ai.getUri());
			        				intent.putExtra("com.zenbetro.mp3.extra.AUTOPLAY", true);
			        				this.startService(intent);
			        			}
		        				Analytics.trackEvent("Audio", "Play", "Audio71203");
		                	}
		        		}
		        	}
		        	break;
        		case 12:
		        	if (playlist != null) {
		        		AudioItem ai = playlist.getItem(position);
		        		if (ai != null && ai.isDownloadable()) {
		                	if (!ai.getSource().isLiveStream()) {
			        			if (audioCacheService != null) {
			        				audioCacheService.download(ai.getUri(), false, false);
			        			}
			        			else {
			        				Intent intent = new Intent("com.zenbetro.mp3.AudioCache.action.DOWNLOAD", 
			        						   				   null, 
			        						   				   this.getApplicationContext(),
			        						   				   AudioCacheService.class);
			        				intent.putExtra("com.zenbetro.mp3.extra.FROM_URI", ai.getUri());
			        				intent.putExtra("com.zenbetro.mp3.extra.AUTOPLAY", false);
			        				this.startService(intent);
			        			}
		                	}
		        		}
		        	}
        			break;
        		case 13:
		        	if (playlist != null && audioCacheService != null) {
		        		AudioItem ai = playlist.getItem(position);
		    			if (ai != null) {
		    				audioCacheService.cancelDownload(ai.getUri());
		    			}
		        	}
		        	break;
		        case 18:
		        	if (audioService != null && playlist != null) {
		        		boolean updateList = false;
		        		// When the row is the track now playing, the service also seeks to the
		        		// start; otherwise only the cached progress is reset, which needs the
		        		// cache service.
		        		if (isPlayingPlaylist() && playlist.isCurrentIndex(position)) {
		    				audioService.clearPendingState();
		    				audioService.setAutoResume(false);
		    				audioService.seekTo(0);
		    				if (audioCacheService != null) {
		    					audioCacheService.setProgress(playlist.getUri(position), 0);
		    				}
		    				updateList = true;
		        		}
		        		else if (audioCacheService != null) {
		        			audioCacheService.setProgress(playlist.getUri(position), 0);
		        			updateList = true;
		        		}
		        		if (updateList){
		    				BaseAdapter adapter = (BaseAdapter)getListAdapter();
		    				if (adapter != null) {
		    					adapter.notifyDataSetChanged();
		    				}
		        		}
		        	}
		        	break;
		        case 14:
		        	playTrack(position);
    				Analytics.trackEvent("Audio", "Play", "Audio71203");
		        	break;
		        case 15:
		        	playTrack(position);
    				Analytics.trackEvent("Audio", "Play", "Audio71203");
		        	break;
		        case 16:
		        	// Pause and stop act only when the selected row is the current track of the
		        	// playlist being played; other rows do nothing.
		        	if (audioService != null && playlist != null && isPlayingPlaylist() && playlist.isCurrentIndex(position)) {
		    			audioService.clearPendingState();
		    			audioService.setAutoResume(false);
		    			Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
		    			startService(intent);
		        	}
		        	break;
		        case 17:
		        	if (audioService != null && playlist != null && isPlayingPlaylist() && playlist.isCurrentIndex(position)) {
		    			audioService.clearPendingState();
		    			audioService.setAutoResume(false);
		    			Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
		    			startService(intent);
		        	}
		        	break;
		        case 19:
		        	if (playlist != null) {
		        		AudioItem ai = playlist.getItem(position);
		        		if (ai != null) {
		        			if (audioCacheService != null) {
		        				audioCacheService.deleteFile(ai.getUri());
		        			}
		        			else {
								Intent intent = new Intent("com.zenbetro.mp3.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.zenbetro.mp3.extra.FROM_URI", ai.getUri());
								this.startService(intent);
		        			}
		        		}
		        	}
		        	break;
		        case 1:
		        	if (ringtoneMenuEnabled) {
		        		setRingtone(position, RingtoneManager.TYPE_RINGTONE);
		        	}
		        	break;
		        case 2:
		        	if (notificationMenuEnabled) {
		        		setRingtone(position, RingtoneManager.TYPE_NOTIFICATION);
		        	}
		        	break;
		        case 3:
		        	if (alarmMenuEnabled) {
		        		setRingtone(position, RingtoneManager.TYPE_ALARM);
		        	}
		        	break;
		        case 4:
		        	if (shareMenuEnabled) {
		        		Intent shareIntent = null;
		        		if (playlist != null) {
			        		AudioItem selectedItem = playlist.getItem(position);
			        		
			        		if (selectedItem != null) {
				        		String textToSend = describeItem(selectedItem);
				        		if (textToSend.length() == 0) {
				        			String title = ActionBarHelper.getAppTitle(this, playerType);
				        			textToSend = getString(R.string.listening_to, title);
				        		}
				    			shareIntent = new Intent(Intent.ACTION_SEND);
				    			shareIntent.setType("text/plain");
				    			shareIntent.putExtra(Intent.EXTRA_TEXT, textToSend);
			        		}
			        		else {
			    				Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
			        		}
		        		}
		        		else {
		    				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		        		}
		        		
		        		if (shareIntent != null) {
		        			startActivity(shareIntent);
		        		}
		        	}
		        	break;
		        case 6:
		        	if (playlist != null) {
		        		AudioItem ai = playlist.getItem(position);
		        		if (ai != null) {
			        		ai.getSource().isLiveStream();
			        		
			        		// Stored for onPrepareDialog, which starts the fetch when dialog 3 is
			        		// shown.
			        		trackInfoItem = ai;
			        		
							showDialog(3);
		        		}
		        	}
		        	break;
		        default:
		        	handled = super.onContextItemSelected(item);
		        	returnEarly = true;
		        	break;
        	}
        	// Superclass results are returned as they are; every group handled here reports true,
        	// even when its guards did nothing.
        	if (returnEarly) {
        		return handled;
        	}
        	else {
        		handled = true;
        	}
        }
        else {
            handled = super.onContextItemSelected(item);
        }

        return handled;
    }
	
	/**
	 * Inflates the list layout and the music-controls stub, wires click listeners, applies the
	 * theme, and restores track-info and refresh state from the bundle. It then obtains the
	 * playlist. If the manager is idle, an expandable list is loaded from its saved file, and a
	 * plain one is built from the resource arrays and shown at once. If the manager is busy, the
	 * result comes by broadcast.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.audio_list);
		
		ViewStub musicControls = (ViewStub)findViewById(R.id.music_controls);
		if (musicControls != null) {
			musicControls.setLayoutResource(R.layout.music_controls);
			// NO_ID keeps the inflated layout's own id rather than replacing it.
			musicControls.setInflatedId(ViewStub.NO_ID);
			View inflated = musicControls.inflate();
			if (inflated == null) {
				musicControls.setVisibility(View.GONE);
			}
			else {
				TextView trackTitle = (TextView)inflated.findViewById(R.id.track_title);
				if (trackTitle != null) {
					try {
						int color = ColorParser.parseColor("#bebebe");
						trackTitle.setTextColor(color);
					}
					catch (IllegalArgumentException e) {
						// Keep the default text color.
					}
				}
			}
		}

		if (playButton == null) {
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
		ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
		if (prevButton != null) {
			prevButton.setOnClickListener(this);
		}
		ImageButton nextButton = (ImageButton)findViewById(R.id.next);
		if (nextButton != null) {
			nextButton.setOnClickListener(this);
		}

		View shuffleBox = findViewById(R.id.indicator_shuffle_box);
		if (shuffleBox != null) {
			shuffleBox.setOnClickListener(this);
		}
		View repeatBox = findViewById(R.id.indicator_repeat_box);
		if (repeatBox != null) {
			repeatBox.setOnClickListener(this);
		}

		Analytics.init(this);

		// Resolved only once per instance; -1 marks it as not yet set.
		if (playerType == -1) {
			playerType = ActionBarHelper.getThemeId(this);
		}
		
		ActionBar ab = getSupportActionBar();
		if (ab != null) {
			ActionBarHelper.setDisplayOptions(ab, false, themeHelper.shouldUseHomeAsUp(this, "classic"));
			ActionBarHelper.applyTheme(this, ab, playerType);
		}
		
		ListView listView = getListView();
		
		// Long presses on rows open the menu built in onCreateContextMenu.
		registerForContextMenu(listView);
		
		backgroundImage = (ImageView)findViewById(R.id.background_image);
		if (backgroundImage != null) {
			ImageLoader.loadImage(backgroundImage, getResources(), R.drawable.audio71203_background_image);
		}
		
		final View backgroundFrosting = findViewById(R.id.background_frosting);
		if (backgroundFrosting != null) {
			backgroundFrosting.setBackgroundColor(0x7F333333);
		}
		
		boolean showTrackInfo = false;
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			trackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
			// A pending info fetch counts as showing track info. This forces a fresh playlist load
			// below, with a maximum age of 0.
			showTrackInfo = trackInfoItem != null ? true : showingTrackInfo; 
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
			
			progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		
		// Starts false on every creation, so updateList does not start playback on its own for a
		// new screen.
		reloadPending = false;
		
		if (!Audio71203_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio71203_track_types, R.array.Audio71203_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;
				// For example, after recreation with track info open, maxAgeMillis is 0; a normal
				// start passes DAY_IN_MILLIS.
				long maxAgeMillis = (showingTrackInfo || showTrackInfo) ? 0L : DateUtils.DAY_IN_MILLIS;
				loadPlaylist(maxAgeMillis);
			}
			else {
				// Non-expandable lists are built straight from the four resource arrays with the
				// persisted modes and shown at once, without a round trip through the manager.
				playlist = new PlaylistBuilder(this)
								.setFolder("Audio71203/playlist_488280_503402_71203")
								.setTracks(this,
										R.array.Audio71203_track_files,
										R.array.Audio71203_track_titles,
										R.array.Audio71203_track_descriptions,
										R.array.Audio71203_track_types)
								.setRefreshMode(PlaylistRefreshMode.AUTOMATIC)
								.setPlaylistMode(getShuffleMode())
								.setRepeatMode(getRepeatMode())
								.setOwner(getClass().getName())
								.build();

				updateList(listView);
			}
		}
		else {
			// On a fresh launch while the manager is busy, the expandable flag is recomputed;
			// after recreation it came from the bundle.
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this, R.array.Audio71203_track_types, R.array.Audio71203_track_files);
				needRefreshAction = playlistExpandable;
			}
			// An expansion already running shows the spinner, or queues it through progressPending
			// until the menu exists.
			if (Audio71203_PlaylistManager.isExpanding(this)) {
				showRefreshProgress();
			}
		}
		
		// Hardware volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		ActivityTracker.onActivityCreated(this);
		ActivityTracker2.register(this);
		Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			lastRotation = display.getRotation();
		}
	}
	
	/**
	 * Adds entries only for a valid playlist row. Each entry uses the adapter position as its item
	 * id and its action code as its group id, which onContextItemSelected switches on. Track info
	 * appears only for a non-null item, and the ringtone entry also needs telephony.
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo)menuInfo;
		// Only the list view is registered for context menus, so menuInfo is an
		// AdapterContextMenuInfo here.
		int pos = info.position + listOffset;
        if (playlist != null && playlist.isValidIndex(pos)) {
			AudioItem item = playlist.getItem(pos);

			if (item != null) {
                menu.setHeaderTitle(item.getTitle());
        		menu.add(6, info.position, 0, R.string.audio_context_menu_track_info);
			}
			else {
		        menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			if (ringtoneMenuEnabled && hasTelephony()) {
				menu.add(1, info.position, 0, R.string.audio_context_menu_ringtone);
			}
			if (notificationMenuEnabled) {
				menu.add(2, info.position, 0, R.string.audio_context_menu_notification_sound);
			}
			if (alarmMenuEnabled) {
				menu.add(3, info.position, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (shareMenuEnabled) {
				menu.add(4, info.position, 0, R.string.audio_context_menu_share);
			}
        }
	}
	
	/**
	 * Dialog 2 shows the inflated track-info view with OK and cancel listeners. Dialog 3 is an
	 * indeterminate progress dialog shown while info is fetched, with a cancel listener. As
	 * managed dialogs they are created once per id and refilled in onPrepareDialog each time they
	 * are shown.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;

		switch (id) {
			case DialogFactory.ABOUT_DIALOG_ID:
				dialog = DialogFactory.createDialog(this);
				break;
			case 2:
				LayoutInflater inflater = LayoutInflater.from(this);
				// Kept in trackInfoView so onPrepareDialog and onSaveInstanceState can reach its
				// fields and scroll position.
				trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
				dialog = new AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title)
													  .setView(trackInfoView)
													  .setPositiveButton(android.R.string.ok, new InfoDialogOkListener(this))
													  .setOnCancelListener(new InfoDialogCancelListener2(this))
													  .create();
				break;
			case 3:
				ProgressDialog progress = new ProgressDialog(this);
				dialog = progress;
				
				progress.setMessage(getString(R.string.getting_track_info));
				progress.setIndeterminate(true);
				progress.setOnCancelListener(new ProgressDialogCancelListener(this));
				break;
			default:
				dialog = super.onCreateDialog(id);
		}
		return dialog;
	}
	
	/**
	 * Gives the share provider an intent built from the state at menu creation. The refresh item
	 * is kept only when needRefreshAction is set, and a spinner requested before the menu existed
	 * is shown now.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getSupportMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);
		if (shareActionEnabled) {
			final MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null) {
				ShareActionProvider shareActionProvider = (ShareActionProvider)shareItem.getActionProvider();
				if (shareActionProvider != null) {
					shareActionProvider.setShareHistoryFileName("share_history.xml");
					shareActionProvider.setShareIntent(createShareIntent());
				}
			}
		}
		else {
			menu.removeItem(R.id.share);
		}
		ActionBarHelper.addMenuItems(inflater, menu);
		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (progressPending) {
				showRefreshProgress();
			}
		}
		else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(menu);
	}
	
	/**
	 * Cancels any running info task and drops the references to the info item, the service and the
	 * background image drawables.
	 */
	@Override
	protected void onDestroy() {
		ActivityTracker.onActivityDestroyed(this);
		super.onDestroy();
		
		if (infoTask != null) {
			infoTask.cancel(true);
			infoTask = null;
		}
		
		trackInfoItem = null;
		audioService = null;
		if (backgroundImage != null) {
			backgroundImage.setImageDrawable(null);
			backgroundImage.setBackgroundDrawable(null);
			backgroundImage = null;
		}
	}
	
	/**
	 * Tapping a row plays the track at the offset position; negative positions are ignored.
	 */
	@Override
	protected void onListItemClick(ListView l, View v, int clickedPosition, long id) {
		int position = listOffset + clickedPosition;
		if (position >= 0) {
			playTrack(position);
	    	Analytics.trackEvent("Audio", "Play", "Audio71203");
	    }
        
    	super.onListItemClick(l, v, clickedPosition, id);
	}
	
	/**
	 * Refresh first saves the scroll position, so updateList can restore it after expansion, and
	 * then starts the expansion. The shuffle items do not mark the event handled, so they also
	 * fall through to ActionBarHelper and the superclass. The repeat items need a playlist to
	 * count as handled.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;

		switch (item.getItemId()) {
		    case R.id.stop: {
		    	if (audioService != null) {
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
		    	}
	        	handled = true;
		        break;
		    }
		    case R.id.refresh: {
		    	savePlaybackPosition();
		    	expandPlaylist();
		    	Analytics.trackEvent("Audio", "Refresh", "Audio71203");
		    	Analytics.reportEvent("Audio", "Refresh", null);
	        	handled = true;
		    	break;
		    }
		    case R.id.share: {
		    	startActivity(createShareIntent());
		    	handled = true;
		    	break;
		    }
		    case R.id.shuffle_mode_on: {
		    	setShuffleMode(PlaylistMode.SHUFFLE, null);
		    	break;
		    }
		    case R.id.shuffle_mode_off: {
		    	setShuffleMode(PlaylistMode.SEQUENTIAL, null);
		    	break;
		    }
		    case R.id.repeat_mode_off: {
            	if (playlist != null) {
                	setRepeatMode(RepeatMode.OFF, null);
                	handled = true;
            	}
		    	break;
		    }
		    case R.id.repeat_mode_single: {
            	if (playlist != null) {
                	setRepeatMode(RepeatMode.ONE_TRACK, null);
                	handled = true;
            	}
		    	break;
		    }
		    case R.id.repeat_mode_all: {
            	if (playlist != null) {
                	setRepeatMode(RepeatMode.ALL_TRACKS, null);
                	handled = true;
            	}
		    	break;
		    }
		    // Only reports that there is no current track.
		    case R.id.goto_current_track: {
    			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
		    	handled = true;
		    	break;
		    }
		}
		// Events not handled above go first to ActionBarHelper, then to the superclass.
		return handled || ActionBarHelper.handleMenuItem(this, item) || super.onOptionsItemSelected(item);
	}
	
	/**
	 * Saves the scroll position and player state on every pause. configChanging is reset here
	 * after onRetainNonConfigurationInstance set it.
	 */
	@Override
	protected void onPause() {
		ActivityTracker.onActivityPaused(this);
		super.onPause();
		savePlaybackPosition();
		configChanging = false;
	}
	
	/**
	 * The running track-info fetch, an InfoFetchTask, AssetInfoTask or RemoteInfoTask started in
	 * onPrepareDialog; onDestroy cancels it.
	 */
	TrackInfoTask infoTask;
	
	/**
	 * Runs each time a managed dialog is shown. For dialog 2, it fills the title and shows each of
	 * artist, album, year, shoutcast and description, with heading and divider, only when
	 * non-empty, and hides all three views otherwise. For dialog 3, it starts the fetch task that
	 * matches the item.
	 */
	@Override
    protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		
		switch (id) {
			case 2: {
		        // The fields are filled only once showingTrackInfo is set; otherwise the views
		        // keep their earlier content.
		        if (showingTrackInfo && trackInfoView != null) {
		    		TextView textView = (TextView)trackInfoView.findViewById(R.id.title_text);
		    		if (textView != null) {
		    			if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
		    				textView.setText(trackInfoTitle);
		    			}
		    			else {
		    				// An empty title shows a placeholder instead of hiding the row.
		    				textView.setText(getString(R.string.track_has_no_title));
		    			}
		    		}
	    			
        			View headerView = trackInfoView.findViewById(R.id.artist_heading);
        			View lineView = trackInfoView.findViewById(R.id.artist_line);
        			textView = (TextView)trackInfoView.findViewById(R.id.artist_text);
        			if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
        				if (headerView != null) {
        					headerView.setVisibility(View.VISIBLE);
        				}
        				if (lineView != null) {
        					lineView.setVisibility(View.VISIBLE);
        				}
        				if (textView != null) {
        					textView.setText(trackInfoArtist);
        					textView.setVisibility(View.VISIBLE);
        				}
        			} 
        			else {
        				if (headerView != null) { 
        					headerView.setVisibility(View.GONE);
        				}
        				if (lineView != null) {
        					lineView.setVisibility(View.GONE);
        				}
        				if (textView != null) {
        					textView.setVisibility(View.GONE);
        				}
        			}
        			headerView = trackInfoView.findViewById(R.id.album_heading);
        			lineView = trackInfoView.findViewById(R.id.album_line);
        			textView = (TextView)trackInfoView.findViewById(R.id.album_text);
        			if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
        				if (headerView != null) {
        					headerView.setVisibility(View.VISIBLE);
        				}
        				if (lineView != null) {
        					lineView.setVisibility(View.VISIBLE);
        				}
        				if (textView != null) {
        					textView.setText(trackInfoAlbum);
        					textView.setVisibility(View.VISIBLE);
        				}
        			} 
        			else {
        				if (headerView != null) { 
        					headerView.setVisibility(View.GONE);
        				}
        				if (lineView != null) {
        					lineView.setVisibility(View.GONE);
        				}
        				if (textView != null) {
        					textView.setVisibility(View.GONE);
        				}
        			}
        			headerView = trackInfoView.findViewById(R.id.year_heading);
        			lineView = trackInfoView.findViewById(R.id.year_line);
        			textView = (TextView)trackInfoView.findViewById(R.id.year_text);
        			if (trackInfoYear != null && trackInfoYear.length() > 0) {
        				if (headerView != null) {
        					headerView.setVisibility(View.VISIBLE);
        				}
        				if (lineView != null) {
        					lineView.setVisibility(View.VISIBLE);
        				}
        				if (textView != null) {
        					textView.setText(trackInfoYear);
        					textView.setVisibility(View.VISIBLE);
        				}
        			} 
        			else {
        				if (headerView != null) { 
        					headerView.setVisibility(View.GONE);
        				}
        				if (lineView != null) {
        					lineView.setVisibility(View.GONE);
        				}
        				if (textView != null) {
        					textView.setVisibility(View.GONE);
        				}
        			}
        			
        			headerView = trackInfoView.findViewById(R.id.shoutcast_heading);
        			lineView = trackInfoView.findViewById(R.id.shoutcast_line);
        			textView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
        			if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
        				if (headerView != null) {
        					headerView.setVisibility(View.VISIBLE);
        				}
        				if (lineView != null) {
        					lineView.setVisibility(View.VISIBLE);
        				}
        				if (textView != null) {
        					textView.setText(trackInfoShoutcast);
        					textView.setVisibility(View.VISIBLE);
        				}
        			} 
        			else {
        				if (headerView != null) { 
        					headerView.setVisibility(View.GONE);
        				}
        				if (lineView != null) {
        					lineView.setVisibility(View.GONE);
        				}
        				if (textView != null) {
        					textView.setVisibility(View.GONE);
        				}
        			}
        			headerView = trackInfoView.findViewById(R.id.description_heading);
        			lineView = trackInfoView.findViewById(R.id.description_line);
        			textView = (TextView)trackInfoView.findViewById(R.id.description_text);
        			if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
        				if (headerView != null) {
        					headerView.setVisibility(View.VISIBLE);
        				}
        				if (lineView != null) {
        					lineView.setVisibility(View.VISIBLE);
        				}
        				if (textView != null) {
        					textView.setText(trackInfoDescription);
        					textView.setVisibility(View.VISIBLE);
        					final ScrollView sv = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
        					if (sv != null) {
				        		// Posted so the scroll runs after the new text has been laid out.
				        		// trackInfoScrollY comes from the saved state, which puts the
				        		// reader back at the same place after recreation.
				        		sv.post(new Runnable() { 
				        			public void run() { 
				        				sv.scrollTo(0, trackInfoScrollY);
				        			}
				        		});
        					}
        				}
        			} 
        			else {
        				if (headerView != null) { 
        					headerView.setVisibility(View.GONE);
        				}
        				if (lineView != null) {
        					lineView.setVisibility(View.GONE);
        				}
        				if (textView != null) {
        					textView.setVisibility(View.GONE);
        				}
        			}
		        }	
				break;
			}
			case 3: {
				final AudioItem item = trackInfoItem;
				if (item != null) {
					// Live streams use InfoFetchTask on the URI. Assets use AssetInfoTask on a
					// file descriptor from the app's assets. Any other item uses RemoteInfoTask on
					// the URI.
					if (item.getSource().isLiveStream()) {
				    	trackInfoItem = item;
						InfoCallback callback = new InfoCallback(this, item);
						infoTask = new InfoFetchTask(callback);
						((InfoFetchTask)infoTask).execute(item.getUri());
					}
					else {
				    	trackInfoItem = item;
				    	InfoLoadCallback callback = new InfoLoadCallback(this, item);
				    	
				    	if (item.isAsset()) {
				    		infoTask = new AssetInfoTask(callback);

				    		try {
				    			String audioFile = item.getUri();
				    			// Asset paths are relative to the playlist folder when one is set.
				    			String folder = playlist != null ? playlist.getFolder() : "Audio71203/playlist_488280_503402_71203";
				    			// For example, folder F and URI a.mp3 open F/a.mp3; an empty
				    			// folder leaves the URI as the asset path.
				    			if (folder != null && !"".equals(folder)) {
				    				audioFile = folder + "/" + audioFile;
				    			}
					    		
				    			((AssetInfoTask)infoTask).execute(getAssets().openFd(audioFile));
				    		}
				    		catch (IOException e) {
				    			// If the asset cannot be opened, the fetch is abandoned. The
				    			// pending item is cleared so it is not saved for recreation, and
				    			// an error runnable is posted.
				    			e.printStackTrace();

				    			infoTask = null;
				    			
				    			trackInfoItem = null;
			    			
				    			if (handler != null) {
				    				handler.post(new InfoErrorRunnable(this, item));
				    			}
				    		}
				    	}
				    	else {
				    		infoTask = new RemoteInfoTask(callback);
				    		((RemoteInfoTask)infoTask).execute(item.getUri());
				    	}
					}
				}
				else {
					// A missing item is reported through a posted runnable and an analytics event.
					if (handler != null) {
						handler.post(new NullItemRunnable(this));
					}
					Analytics.reportEvent("Audio", "Show Track Info", "Error (AudioItem null)");
				}
				break;
			}
			case DialogFactory.ABOUT_DIALOG_ID: {
				DialogFactory.prepareDialog(dialog);
				break;
			}
		}
	}
	
	/**
	 * Before each display, checks the submenu entries that match the persisted shuffle and repeat
	 * modes; an unknown repeat value checks the off entry.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem item;
		SubMenu sub;
		item = menu.findItem(R.id.shuffle_mode);
		if (item != null) {
			sub = item.getSubMenu();
			if (sub != null) {
				PlaylistMode mode = getShuffleMode();
				
				MenuItem subItem;
				subItem = sub.findItem(mode == PlaylistMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
				if (subItem != null) {
					subItem.setChecked(true);
				}
			}
		}
		item = menu.findItem(R.id.repeat_mode);
		if (item != null) {
			sub = item.getSubMenu();
			if (sub != null) {
				RepeatMode mode = getRepeatMode();
				
				int id;
				switch (mode) {
					case OFF:
						id = R.id.repeat_mode_off;
						break;
					case ONE_TRACK:
						id = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						id = R.id.repeat_mode_all;
						break;
					default:
						id = R.id.repeat_mode_off;
						break;
				}
				MenuItem subItem = sub.findItem(id);
				if (subItem != null) {
					subItem.setChecked(true);
				}
			}
		}
		
		return super.onPrepareOptionsMenu(menu);
	}
	
	/**
	 * For expandable lists, re-syncs on return from the background. An EXPANDED status triggers a
	 * new expansion, a SAVED status reloads the saved file with a one-day maximum age, and other
	 * statuses do nothing.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();
		
		if (playlistExpandable) {
			ActivityTracker.onRestart();
			PlaylistStatus status = Audio71203_PlaylistManager.getStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			}
			else if (status == PlaylistStatus.SAVED) {
				loadPlaylist(DateUtils.DAY_IN_MILLIS);
			}
		}
	}
	
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		
		listState = savedInstanceState.getParcelable("listState");
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		
		// Applies the scroll state captured across recreation once, then clears it.
		if (listState != null) {
			getListView().onRestoreInstanceState(listState);
			listState = null;
		}

		ActivityTracker.onActivityResumed(this);
    }
	
	@Override
	public Object onRetainNonConfigurationInstance() {
		// Marks a configuration change in progress; onPause clears the flag again.
		configChanging = true;
		return super.onRetainNonConfigurationInstance();
	}
	
	/**
	 * Saves the list's scroll state, the track-info data, the refresh flags and the status text
	 * under the keys that onCreate and onRestoreInstanceState read back. The pending info item is
	 * stored only when non-null.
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
		if (showingTrackInfo && trackInfoView != null) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				// The scroll offset is read from the live dialog only while track info is showing;
				// otherwise no offset is written, and onCreate reads 0.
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
		outState.putBoolean("StartProgressWhenActionReady", progressPending);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		
		outState.putString("StatusText", statusText);
	}
	
	/**
	 * Refreshes the theme and stream type, binds to AudioService unless a binding exists or is
	 * pending, and registers each receiver that is not already registered. It then resyncs the
	 * seek bar, since no broadcasts arrived while the screen was stopped, and starts an analytics
	 * session.
	 */
	@Override
	protected void onStart() {
		super.onStart();
		
		ActivityTracker.onActivityStarted(this);

		ActionBarHelper.updateTheme(getSupportActionBar(), playerType);

		streamType = PodcastPreferences.getStreamType(this);
		
		// Both flags are checked, so a bind still in flight from playTrack or an earlier onStart
		// is not repeated.
		if (!serviceBound && !serviceBindRequested) {
			serviceBindRequested = true;
			Intent intent = new Intent("com.zenbetro.mp3.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.zenbetro.mp3.extra.PLAYER_TYPE", 0);
			bindService(intent, serviceConnection, BIND_AUTO_CREATE);
		}
		
		if (audioServiceReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.zenbetro.mp3.broadcast.STATE_CHANGED");
			intentFilter.addAction("com.zenbetro.mp3.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction("com.zenbetro.mp3.broadcast.POSITION_CHANGED");
			intentFilter.addAction("com.zenbetro.mp3.broadcast.TRACK_CHANGED");
			intentFilter.addAction("com.zenbetro.mp3.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver(this);
			if (audioServiceReceiver != null) {
				registerReceiver(audioServiceReceiver, intentFilter);
			}
		}
		
		if (ringtoneReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.zenbetro.mp3.SetRingtoneService.RINGTONE_SET");
			intentFilter.addAction("com.zenbetro.mp3.SetRingtoneService.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver(this);
			if (ringtoneReceiver != null) {
				registerReceiver(ringtoneReceiver, intentFilter);
			}
		}
		
		if (playlistReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.zenbetro.mp3.Audio71203.PlaylistManager.broadcast.PLAYLIST_LOADED");
			intentFilter.addAction("com.zenbetro.mp3.Audio71203.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			intentFilter.addAction("com.zenbetro.mp3.Audio71203.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intentFilter.addAction("com.zenbetro.mp3.Audio71203.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			intentFilter.addAction("com.zenbetro.mp3.Audio71203.PlaylistManager.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver(this);
			if (playlistReceiver != null) {
				registerReceiver(playlistReceiver, intentFilter);
			}
		}
		
		updateSeekBar();
		
    	Analytics.startSession(this, "Audio");
	}
	
	/**
	 * Saves an expandable playlist unless the manager is already saving or expanding. It unbinds
	 * and unregisters everything set up in onStart, drops the cached views so they are looked up
	 * again, and hides the spinner.
	 */
	@Override
	protected void onStop() {
		super.onStop();
		
		if (playlistExpandable &&
				!Audio71203_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}
		
		if (loadTask != null) {
			loadTask.cancel(true);
			loadTask = null;
		}
		
		if (serviceBound) {
			unbindService(serviceConnection);
			serviceBound = false;
			serviceBindRequested = false;
		}
		
		if (audioServiceReceiver != null) {
			unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		
		if (ringtoneReceiver != null) {
			unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}
		
		if (playlistReceiver != null) {
			unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}
		
		// Cleared so the next setTrackTitle and updateSeekBar look the views up again.
		trackTitle = null;
		seekBar = null;
		
		hideRefreshProgress();
		
		ActivityTracker.onActivityStopped(this);
		
		Analytics.endSession(this);
	}
	
	@Override
	protected void onUserLeaveHint() {
	}
	
	public static class AudioCacheServiceReceiver extends BroadcastReceiver {
		Audio71203 activity;

		@Override
		public void onReceive(Context context, Intent intent) {
			// Cache broadcasts cause no change in this screen.
		}
	}
	
	/**
	 * Turns playback broadcasts into UI changes, but only while the service plays this activity's
	 * playlist; broadcasts about other playlists are ignored.
	 */
	public static class AudioServiceReceiver extends BroadcastReceiver {
		final Audio71203 activity;
		
		public AudioServiceReceiver(Audio71203 activity) {
			this.activity = activity;
		}
		
		@Override
		public void onReceive(Context context, Intent intent) {
	        final String action = intent.getAction();
	    	if (activity.isPlayingPlaylist()) {
	            if ("com.zenbetro.mp3.broadcast.STATE_CHANGED".equals(action)) {
	            	String stateString = intent.getStringExtra("com.zenbetro.mp3.extra.STATE");
	            	intent.getIntExtra("com.zenbetro.mp3.extra.PLAYER_TYPE", 0);
	            	
	            	// The STATE extra must be the name of a PlayerState constant; valueOf rejects
	            	// anything else with an exception.
	            	PlayerState state = PlayerState.valueOf(stateString);
	            	
	        		// Playing refreshes the whole seek bar, which restarts polling. Paused starts
	        		// the progress ticker. Stopped rewinds the bar and blanks the title. Preparing
	        		// shows the now-playing text with the pause button and a zeroed bar.
	        		switch (state) {
		    			case Playing: {
		    				activity.updateSeekBar();
		    				activity.updatePlayPauseButtons(true);
		    				if (activity.progressHelper != null && activity.timeCurrent != null) {
		    					activity.progressHelper.stop();
		    					activity.timeCurrent.setVisibility(View.VISIBLE);
		    				}
		    				break;
		    			}
		    			case Paused: {
		    				activity.updatePlayPauseButtons(false);
		    				if (activity.progressHelper != null) {
		    					activity.progressHelper.start();
		    				}
		    				break;
		    			}
		    			case Stopped: {
		    				if (activity.seekBar == null) {
			    				activity.seekBar = (SeekBar)activity.findViewById(R.id.seekbar);
		    				}
		    				if (activity.seekBar != null) {
		    					activity.seekBar.setProgress(0);
		    				}
		    				activity.setCurrentTimeText("0:00");
		    				activity.updatePlayPauseButtons(false);
		    				if (activity.progressHelper != null && activity.timeCurrent != null) {
		    					activity.progressHelper.stop();
		    					activity.timeCurrent.setVisibility(View.VISIBLE);
		    				}
		    				// The no_track placeholder stays; any other title is blanked on stop.
		    				if (activity.statusText != null &&
		    					!activity.statusText.equals(activity.getString(R.string.no_track))) {
		    					activity.setTrackTitle("");
		    				}
		    				break;
		    			}
		    			case Preparing: {
		    				if (activity.audioService != null) {
		    					activity.setTrackTitle(activity.audioService.getNowPlayingText());
		    				}
		    				activity.updatePlayPauseButtons(true);
		    				if (activity.progressHelper != null && activity.timeCurrent != null) {
		    					activity.progressHelper.stop();
		    					activity.timeCurrent.setVisibility(View.VISIBLE);
		    				}
		    				if (activity.seekBar != null) {
		    					activity.seekBar.setProgress(0);
		    				}
		    				activity.setCurrentTimeText("0:00");
		    				break;
		    			}
		    			default:
		            		break;
	        		}
	        		
	            	// Every state change redraws the rows, so the adapter reflects the new state.
	            	BaseAdapter adapter = (BaseAdapter)activity.getListAdapter();
	            	if (adapter != null) {
	            		adapter.notifyDataSetChanged();
	            	}
	            }
	            else if ("com.zenbetro.mp3.broadcast.POSITION_CHANGED".equals(action)) {
	            	if (activity.seekBar != null) {
	                	// SEEK_POSITION defaults to 0 when absent; the label is formatted from the
	                	// same value as the thumb.
	                	int position = intent.getIntExtra("com.zenbetro.mp3.extra.SEEK_POSITION", 0);
	                	activity.seekBar.setProgress(position);
	                	String currentText = TimeFormatter.format(position);
	                	activity.setCurrentTimeText(currentText);
	            	}
	            }
	            else if ("com.zenbetro.mp3.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
	            	String nowPlayingText = intent.getStringExtra("com.zenbetro.mp3.extra.NOW_PLAYING_TEXT");
	            	// Empty text becomes the no_track placeholder. Non-empty text is blanked while
	            	// the service is stopped, matching the Stopped case, unless the title already
	            	// shows the placeholder.
	            	if (nowPlayingText == null || nowPlayingText.length() == 0) {
	            		nowPlayingText = activity.getString(R.string.no_track);
	            	}
	            	else if (activity.audioService != null &&
	            			 activity.audioService.getState() == PlayerState.Stopped &&
	            			 activity.statusText != null &&
	            			 !activity.statusText.equals(activity.getString(R.string.no_track))) {
	            		nowPlayingText = "";
	            	}
	    			activity.setTrackTitle(nowPlayingText);
	            }
	            else if (!"com.zenbetro.mp3.broadcast.TRACK_CHANGED".equals(action)
	            		&& "com.zenbetro.mp3.broadcast.ERROR".equals(action)) {
	            	String message = intent.getStringExtra("com.zenbetro.mp3.extra.ERROR_MESSAGE");
	            	if (message != null) {
	        			activity.setTrackTitle(message);
	            	}
	            }
	    	}
	    }
	}
	
	/**
	 * Applies results from the playlist manager. LOADED and EXPANDED take the manager's static
	 * playlist, reapply the persisted modes, pass it to the service, and redraw the list and
	 * indicators. NOT_LOADED starts an expansion, and an ERROR whose status is ERROR_EXPANDING
	 * hides the spinner.
	 */
	public static class PlaylistManagerReceiver extends BroadcastReceiver {
		final Audio71203 activity;
		
		public PlaylistManagerReceiver(Audio71203 activity) {
			this.activity = activity;
		}

		@Override
	    public void onReceive(Context context, Intent intent) {
	        final String action = intent.getAction();
	        boolean samePlaylist;
	        
	        if ("com.zenbetro.mp3.Audio71203.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
	    		// Computed before activity.playlist is replaced. It is true when the service has
	    		// no playlist or plays one that isSamePlaylist matches to the old one, and false
	    		// without a service.
	    		samePlaylist = (activity.audioService != null) ? (activity.audioService.getPlaylist() == null || activity.audioService.getPlaylist().isSamePlaylist(activity.playlist)) : false;
	        	RepeatMode repeatMode = activity.getRepeatMode();
	        	PlaylistMode shuffleMode = activity.getShuffleMode();
	    		Playlist list = Audio71203_PlaylistManager.getPlaylist();
	        	
	    		if (list != null) {
	        		activity.playlist = list;
	        		activity.playlist.setRepeatMode(repeatMode);
	        		activity.playlist.setPlaylistMode(shuffleMode);
	        		
	    			activity.updateServicePlaylist(activity.playlist);
	    			
	    			activity.updateList(activity.getListView());
	    			activity.updateShuffleIndicator(activity.getShuffleMode());
	    			activity.updateRepeatIndicator(activity.getRepeatMode());
	    			// Saves the loaded list back through the manager after the modes have been
	    			// reapplied.
	    			activity.savePlaylist();
	    			if (samePlaylist) {
	    				// When the service had no list or matched the old one, the new list is set
	    				// on it directly, whatever updateServicePlaylist decided.
	    				activity.audioService.setPlaylist(activity.playlist);
	    				activity.audioService.clearPendingState();
	    			}
	    			
	    			activity.updateSeekBar();
	    			// A paused service gets the ticker restarted here, since the updateSeekBar
	    			// call above does not start it.
	    			if (activity.audioService != null &&
	    				activity.isPlayingPlaylist() &&
	    				activity.audioService.getState() == PlayerState.Paused) {
	    				if (activity.progressHelper != null) {
	    					activity.progressHelper.start();
	    				}
	    			}
	    		}
	        }
	        else if ("com.zenbetro.mp3.Audio71203.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
	        	activity.expandPlaylist();
	        }
	        else if ("com.zenbetro.mp3.Audio71203.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
	        	// Same check as for LOADED, again taken before the playlist is replaced.
	        	samePlaylist = (activity.audioService != null) ? (activity.audioService.getPlaylist() == null || activity.audioService.getPlaylist().isSamePlaylist(activity.playlist)) : false;
	        	RepeatMode repeatMode = activity.getRepeatMode();
	        	PlaylistMode shuffleMode = activity.getShuffleMode();
	    		Playlist list = Audio71203_PlaylistManager.getPlaylist();
	    		
	    		if (list != null) {
	    			activity.playlist = list;
				
	    			activity.playlist.setRepeatMode(repeatMode);
	    			activity.playlist.setPlaylistMode(shuffleMode);
	    			
	    			activity.updateServicePlaylist(activity.playlist);
	    			
	    			activity.updateList(activity.getListView());
	    			activity.updateShuffleIndicator(activity.getShuffleMode());
	    			activity.updateRepeatIndicator(activity.getRepeatMode());
					if (samePlaylist) {
						activity.audioService.setPlaylist(activity.playlist);
						activity.audioService.clearPendingState();
					}
	    		}
	    		
	    		// Hidden even when the manager returned no list, so the spinner does not stay up
	    		// after an expansion that produced nothing.
	    		activity.hideRefreshProgress();
	        }
	        else if (!"com.zenbetro.mp3.Audio71203.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
	        		&& "com.zenbetro.mp3.Audio71203.PlaylistManager.broadcast.ERROR".equals(action)) {
	            String statusString = intent.getStringExtra("com.zenbetro.mp3.PlaylistManager.extra.STATUS");
	            if (statusString != null) {
		            // The STATUS extra must name a PlaylistStatus constant, or valueOf throws;
		            // only ERROR_EXPANDING changes the screen.
		            PlaylistStatus status = PlaylistStatus.valueOf(statusString);
		            switch (status) {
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
		final Audio71203 activity;
		
		public SetRingtoneReceiver(Audio71203 activity) {
			this.activity = activity;
		}
		
		@Override
		public void onReceive(Context context, Intent intent) {
	        final String action = intent.getAction();
	        // Ringtone results are not reported on this screen.
	    	if (!"com.zenbetro.mp3.SetRingtoneService.RINGTONE_SET".equals(action)) {
	    		"com.zenbetro.mp3.SetRingtoneService.ERROR".equals(action);
	    	}
	    }
	}
}
