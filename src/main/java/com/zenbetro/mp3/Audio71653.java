/*
 * Shows a fixed list of tracks with player controls and keeps it in step with a playback service
 * that runs separately. onCreate either builds the playlist from resource arrays or, when it is
 * expandable, requests it from the playlist manager service, whose broadcasts later install it.
 * onStart binds the playback service and registers three receivers, and onStop saves, unbinds and
 * unregisters them. Controls reach the service as start intents, and the receivers update the seek
 * bar, buttons and title from its broadcasts. Shuffle and repeat modes live in shared preferences
 * and are pushed to both the local and the service playlist.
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

public class Audio71653 extends SherlockListActivity implements View.OnClickListener {
	/**
	 * Preferences file for REPEAT_MODE and PLAYLIST_MODE; list scroll and player state go to
	 * getPreferences instead.
	 */
	private static final String PREFS_NAME = "com.zenbetro.mp3.AudioActivity";
	/**
	 * File the playlist manager loads from and saves to; every load, save and expand intent passes
	 * this name.
	 */
	static final String DATA_FILENAME = "Audio71653_playlist.json";
	/**
	 * Equals 24 * 60 * 60 * 1000. It is passed as the manager's maximum age on a normal load or
	 * restart reload.
	 */
	private static final long MILLISECS_PER_DAY = 86400000L;

	/**
	 * Context menu group ids. onContextItemSelected switches on the group, while the item id
	 * carries the list position.
	 */
	private static final int CONTEXT_MENU_SET_RINGTONE = 1;
	private static final int CONTEXT_MENU_SET_NOTIFICATION_SOUND = 2;
	private static final int CONTEXT_MENU_SET_ALARM_SOUND = 3;
	private static final int CONTEXT_MENU_SHARE_LINK = 4;
	private static final int CONTEXT_MENU_GET_TRACK_INFO = 6;
	private static final int CONTEXT_MENU_PLAY_FROM_CACHE = 11;
	private static final int CONTEXT_MENU_DOWNLOAD_TRACK = 12;
	private static final int CONTEXT_MENU_CANCEL_DOWNLOAD = 13;
	private static final int CONTEXT_MENU_PLAY_TRACK = 14;
	private static final int CONTEXT_MENU_START_TRACK = 15;
	private static final int CONTEXT_MENU_PAUSE_TRACK = 16;
	private static final int CONTEXT_MENU_STOP_TRACK = 17;
	private static final int CONTEXT_MENU_RESET_BOOKMARK = 18;
	private static final int CONTEXT_MENU_DELETE_DOWNLOADED = 19;

	/**
	 * Ids of the managed dialogs that onCreateDialog builds and onPrepareDialog fills.
	 */
	private static final int DIALOG_MESSAGE = 0;
	private static final int DIALOG_TRACK_INFO = 2;
	private static final int DIALOG_GETTING_TRACK_INFO = 3;

	/**
	 * Stays at -1 until onCreate asks ActionBarHelper for the theme id.
	 */
	int themeStyle = -1;
	private static HomeUpState themeHelper = new HomeUpState();
	private StreamType playbackType = StreamType.STREAM;

	Playlist playlist;
	/**
	 * Read and cleared by refreshListView for its one-time auto-play step; onCreate resets it to
	 * false.
	 */
	boolean playlistNeedsSync;
	private boolean configChanging;

	/**
	 * Null until the service connection provides it and again after onDestroy, so most uses check
	 * it for null first.
	 */
	AudioService audioService;
	private Audio71653$AudioServiceReceiver audioServiceReceiver;
	private Audio71653$PlaylistManagerReceiver playlistManagerReceiver;
	private Audio71653$SetRingtoneReceiver setRingtoneReceiver;
	private ServiceConnection audioServiceConnection = new AudioServiceConnection7(this);

	AudioCacheService audioCacheService;
	boolean cacheBound;
	private ServiceConnection cacheServiceConnection = new CacheServiceConnection9(this);

	/**
	 * List scroll state from the saved bundle. onResume applies it and then sets it to null, so it
	 * is restored only once.
	 */
	private Parcelable listState;
	/**
	 * Added to each list position before it is used as a playlist index.
	 */
	private int listOffset;
	boolean serviceBound = false;
	/**
	 * Stops onStart from issuing a second bind while one is pending; onStop clears it together
	 * with serviceBound.
	 */
	private boolean bindRequested = false;

	private ImageView backgroundImage;
	/**
	 * True when the spinner was requested before the options menu existed; onCreateOptionsMenu
	 * shows it then. It is also kept across recreation.
	 */
	private boolean refreshProgressPending;
	/**
	 * Decides whether the options menu keeps its refresh item. It is set only when the playlist is
	 * expandable.
	 */
	private boolean needRefreshAction;
	private MenuItem refreshMenuItem;
	/**
	 * Last text given to setTrackTitle. The receivers compare it with the no-track string, and it
	 * is saved across recreation.
	 */
	String statusText;
	private boolean playlistExpandable;
	private TextView trackTitleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	SeekBar seekBar;
	TextView currentTimeView;
	private TextView totalTimeView;
	/**
	 * Ticker that the receivers start on pause and stop on other states.
	 */
	ProgressTicker progressTimer = new ProgressTicker(new StreamBlinkRunnable(this));
	/** Whether the blinking current time shows at the next step of progressTimer. */
	boolean blinkVisible;
	/**
	 * A single reused toast, so quick mode changes replace the text on screen instead of stacking
	 * new toasts.
	 */
	private Toast toast = null;

	/**
	 * Feature switches checked by the context menu and options menu; all of them start enabled.
	 */
	private boolean ringtoneEnabled = true;
	private boolean notificationEnabled = true;
	private boolean alarmEnabled = true;
	private boolean shareEnabled = true;
	private boolean shareMenuEnabled = true;

	/**
	 * Track info dialog state. All of it is written to the saved-instance bundle so the dialog can
	 * be rebuilt after recreation.
	 */
	boolean showingTrackInfo;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	private View trackInfoView;
	int trackInfoScrollY;
	boolean trackInfoDismissed = false;
	private static boolean isFirstLaunch = true;
	/**
	 * Item whose info is being fetched. When it is non-null in the saved bundle, the fetch was
	 * still pending.
	 */
	AudioItem trackInfoItem;
	/**
	 * Running info fetch; onDestroy cancels it.
	 */
	TrackInfoTask trackInfoTask;
	private int lastRotation = -1;
	private final Handler uiHandler = new Handler();
	TrackInfoLoader pendingTask;
	Runnable progressRunnable = new ProgressRunnable2(this);

	private TrackInfoTask trackLoadTask;

	/**
	 * Builds the listening-to text for an item from its title, a parenthesised group of album,
	 * artist and year, and, for remote items, the URI. With no title the URI alone is used. A null
	 * item still formats the template with an empty string. For example, title Intro with artist
	 * Band and no album or year gives listening_to formatted with "Intro (Band)".
	 */
	private String describeItem(AudioItem audioItem) {
		String s = "";

		if (audioItem != null) {
			s = audioItem.getTitle();

			if (s == null || s.length() <= 0) {
				s = audioItem.getUri();
				if (s == null || s.length() <= 0) {
					s = "";
				} else {
					s = audioItem.getUri();
				}
			} else {
				String albumTitle = audioItem.getAlbum();
				String albumArtist = audioItem.getArtist();
				String albumYear = audioItem.getYear();
				boolean hasAlbum = albumTitle != null && albumTitle.length() > 0;
				boolean hasArtist = albumArtist != null && albumArtist.length() > 0;
				boolean hasYear = albumYear != null && albumYear.length() > 0;

				// The present parts are joined with ", " in the order album, artist, year, and
				// empty ones are skipped.
				if (hasAlbum || hasArtist || hasYear) {
					s += " (";
					if (hasAlbum) {
						s += albumTitle;
						if (hasArtist) {
							s += ", " + albumArtist;
						}
						if (hasYear) {
							s += ", " + albumYear;
						}
					} else if (hasArtist) {
						s += albumArtist;
						if (hasYear) {
							s += ", " + albumYear;
						}
					} else if (hasYear) {
						s += albumYear;
					}

					s += ")";
				}

				// The URI is appended only to a titled item, separated by one space.
				if (audioItem.isRemote()) {
					if (s.length() > 0) {
						s += " ";
					}
					s += audioItem.getUri();
				}
			}
		}

		s = getString(R.string.listening_to, s);
		return s;
	}

	/**
	 * Checks external storage, the index, live streams and telephony before asking
	 * SetRingtoneService to do the work. Each failed check shows a long toast and starts nothing.
	 * rtype must be a RingtoneManager type; the storage and live-stream messages call
	 * getRingtoneTypeName, which throws for any other value.
	 */
	private void setAsRingtone(int position, int rtype) {
		boolean phone = true;

		String sdState = Environment.getExternalStorageState();
		if (!Environment.MEDIA_MOUNTED.equals(sdState)) {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(rtype)), Toast.LENGTH_LONG).show();
			return;
		}

		if (playlist != null) {
			// An out-of-range position yields null and is reported as a selection error.
			AudioItem audioItem = playlist.isValidIndex(position) ? playlist.getItem(position) : null;

			if (audioItem != null) {
				if (audioItem.getSource().isLiveStream()) {
					Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(rtype)), Toast.LENGTH_LONG)
						.show();
				} else {
					// Only the ringtone type needs a phone, so notification and alarm sounds still
					// proceed on devices without telephony.
					if (!hasTelephony()) {
						if (rtype == RingtoneManager.TYPE_RINGTONE) {
							// Disabled for devices that don't have telephony.
							phone = false;
							Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						}
					}

					if (phone) {
						// The service receives the item, the playlist folder and the type; its
						// outcome is broadcast to the ringtone receiver.
						Intent intent = new Intent(this, SetRingtoneService.class);
						intent.putExtra("com.zenbetro.mp3.SetRingtoneService.AUDIO_ITEM", audioItem);
						intent.putExtra("com.zenbetro.mp3.SetRingtoneService.AUDIO_FOLDER", playlist.getFolder());
						intent.putExtra("com.zenbetro.mp3.SetRingtoneService.RINGTONE_TYPE", rtype);
						startService(intent);
					}
				}
			} else {
				Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Asks the playlist manager service to load the saved playlist file; the result comes back to
	 * the manager receiver as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED. onCreate passes 0 while a
	 * track-info dialog is being restored and one day otherwise, and onRestart passes one day.
	 */
	private void requestPlaylistLoad(long maxAgeMillis) {
		Intent intent2 = new Intent("com.zenbetro.mp3.Audio71653.PlaylistManager.action.LOAD", null, this, Audio71653_PlaylistManager.class);
		intent2.putExtra("com.zenbetro.mp3.PlaylistManager.extra.FILENAME", Audio71653.DATA_FILENAME);
		intent2.putExtra("com.zenbetro.mp3.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		startService(intent2);
	}

	/**
	 * Binds the current playlist to the list, creating the adapter on first use and reusing it
	 * after that. It then restores the scroll position saved by savePlaybackPosition. A null list
	 * view leaves everything unchanged, including playlistNeedsSync.
	 */
	void refreshListView(ListView listView) {
		if (listView != null) {
			// create a new list adapter and bind it to the list view
			if (getListAdapter() == null) {
				PlaylistAdapter adapter = new PlaylistAdapter(this, playlist, R.layout.audio_list_row_audio71653);
				setListAdapter(adapter);
			} else {
				PlaylistAdapter adapter = (PlaylistAdapter) getListAdapter();
				if (adapter != null) {
					adapter.setPlaylist(playlist);
				}
			}

			SharedPreferences settings = getPreferences(MODE_PRIVATE);
			if (settings != null) {
				// Both values default to 0, so the first run starts at the top of the list.
				int listIndex = settings.getInt("listIndex", 0);
				int listTop = settings.getInt("listTop", 0);
				ListView lv = getListView();
				lv.setSelectionFromTop(listIndex, listTop);
			}

			// One-shot step after the first load. It auto-plays track 0 only if the service is
			// idle, or stopped on some other playlist. playlistNeedsSync is cleared so this never
			// repeats.
			if (playlistNeedsSync && playlist != null && audioService != null) {
				boolean playlistIsSelected = playlist.isSamePlaylist(audioService.getPlaylist());

				if (audioService.isIdle() || audioService.isIdle() && !playlistIsSelected) {
					playTrack(0);
				}
				playlistNeedsSync = false;
			}
		}
	}

	/*
	 * Copies the service's track selection and state into a newly loaded playlist and hands it to
	 * the service.
	 */
	void mergeServicePlaylist(Playlist newPlaylist) {
		// With no service or no new playlist nothing happens. When the service has no playlist,
		// newPlaylist is handed over unmerged. If the service playlist is not the same playlist as
		// newPlaylist, the method returns early and the service keeps its own playlist.
		if (audioService != null && newPlaylist != null) {
			Playlist svcPlaylist = audioService.getPlaylist();

			if (svcPlaylist != null) {
				Playlist.initialize();

				if (!svcPlaylist.isEqualTo(playlist)) {
					if (!svcPlaylist.isSamePlaylist(newPlaylist)) {
						return;
					}

					int trackIndex = svcPlaylist.getCurrentIndex();

					// The service's index is kept only if newPlaylist holds the service's current
					// item at that index. Otherwise the item is looked up by identity and then by
					// URI, and -1 means it was not found. For example, if the service is at index
					// 3 on item X and the new list holds X at 5, the check at 3 fails and indexOf
					// returns 5.
					if (trackIndex == -1 || !AudioItem.isSame(newPlaylist.getItem(trackIndex),
						audioService.getCurrentItem())) {
						/*
						 * The new playlist holds another item at the service's selection, so look
						 * the current item up in the new playlist instead. */
						AudioItem item = audioService.getCurrentItem();
						if (item != null) {
							trackIndex = newPlaylist.indexOf(item);
							if (trackIndex == -1) {
								trackIndex = newPlaylist.indexOfUri(item.getUri());
							}
						} else {
							trackIndex = -1;
						}
					}

					// An index that was not found leaves newPlaylist's own selection in place.
					if (newPlaylist.isValidIndex(trackIndex)) {
						newPlaylist.setCurrentIndex(trackIndex);
					}
				}

				// The player state is copied whenever the service has a playlist, even when no
				// index was merged.
				newPlaylist.setPlayerState(audioService.getState());
			}

			audioService.setPlaylist(newPlaylist);
			audioService.clearPendingState();
		}
	}

	/**
	 * Any mode other than SHUFFLE shows the off icon.
	 */
	void updateShuffleIcon(PlaylistMode mode) {
		ImageView shuffleView = (ImageView) findViewById(R.id.indicator_shuffle);
		if (shuffleView != null) {
			switch (mode) {
				case SEQUENTIAL:
					shuffleView.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_shuffle_off));
					break;
				case SHUFFLE:
					shuffleView.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_shuffle_on));
					break;
				default:
					shuffleView.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_shuffle_off));
					break;
			}
		}
	}

	/**
	 * Applies the mode to the local and the service playlist, updates the icon, stores it under
	 * PLAYLIST_MODE and shows text as a toast when it is given. Turning shuffle on reshuffles the
	 * local playlist first. The service playlist is shuffled only when its order no longer matches
	 * the local one, so it is not shuffled again when both already share the new order.
	 */
	private void setShuffleMode(PlaylistMode mode, String text) {
		if (playlist != null) {
			playlist.setPlaylistMode(mode);
			if (mode == PlaylistMode.SHUFFLE) {
				playlist.shuffle();
			}
		}

		Playlist pl = audioService != null ? audioService.getPlaylist() : null;
		if (pl != null) {
			pl.setPlaylistMode(mode);
			if (mode == PlaylistMode.SHUFFLE) {
				boolean changePlaylist = true;
				if (playlist != null) {
					changePlaylist = !pl.hasSameOrder(playlist);
				}

				if (changePlaylist) {
					pl.shuffle();
				}
			}
		}

		updateShuffleIcon(mode);

		SharedPreferences settings = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit();
			}
		}

		if (text != null && text.length() > 0) {
			showToast(text);
		}
	}

	void updateRepeatIcon(RepeatMode mode) {
		ImageView repeatView = (ImageView) findViewById(R.id.indicator_repeat);

		if (repeatView != null) {
			switch (mode) {
				case OFF:
					repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_repeat_off));
					break;
				case ONE_TRACK:
					repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_repeat_one));
					break;
				case ALL_TRACKS:
					repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_repeat_all));
					break;
				default:
					repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_repeat_off));
					break;
			}
		}
	}

	/**
	 * Follows the same steps as setShuffleMode for repeat: service, local playlist, icon, the
	 * REPEAT_MODE preference and an optional toast. No reordering is involved.
	 */
	private void setRepeatMode(RepeatMode mode, String text) {
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}

		if (playlist != null) {
			playlist.setRepeatMode(mode);
		}

		updateRepeatIcon(mode);

		SharedPreferences settings = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}

		if (text != null && text.length() > 0) {
			showToast(text);
		}
	}

	/**
	 * A null or empty text shows nothing; otherwise the shared toast is created on first use and
	 * its text replaced.
	 */
	private void showToast(String text) {
		if (text != null && text.length() > 0) {
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}

			if (toast != null) {
				toast.setText(text);
				toast.show();
			}
		}
	}

	/**
	 * Shows pause and hides play only when isPlaying is true and the service holds this playlist.
	 * Otherwise play is shown, so while another playlist plays this screen still offers its play
	 * button.
	 */
	void updatePlayButtons(boolean isPlaying) {
		final boolean playlistPlaying = isPlaying && isPlaylistPlaying();

		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			if (playlistPlaying) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}

		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (playlistPlaying) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * True only when the cache service is bound, the URI is non-empty and the cache path for that
	 * URI exists on disk.
	 */
	boolean isTrackCached(String uri) {
		return audioCacheService != null && uri != null && uri.length() > 0
			&& new File(audioCacheService.getPath(uri)).exists();
	}

	/**
	 * Selects the track, hands the playlist to the service and starts a play intent that carries
	 * the index. Without a service only the selection changes. If the service is not yet bound,
	 * the same intent is also used to bind; otherwise the seek bar is refreshed at once.
	 */
	private void playTrack(int trackIndex) {
		/*
		 * Select the clicked track */
		if (playlist != null) {
			playlist.setCurrentIndex(trackIndex);
		}

		AudioItem item = (AudioItem) getListAdapter().getItem(trackIndex);

		if (item != null && audioService != null) {
			/*
			 * Assign the playlist to the service and start playing the selected track. */
			audioService.setPlaylist(playlist);
			audioService.clearPendingState();
			audioService.setAutoResume(false);
			Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			playIntent.putExtra("com.zenbetro.mp3.extra.TRACK_INDEX", trackIndex);
			startService(playIntent);
			// Clearing the cached title view makes the next updateSeekBar reload the title from
			// the service.
			trackTitleView = null;

			if (!serviceBound) {
				bindRequested = true;
				bindService(playIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
			} else {
				updateSeekBar();
			}
		}
	}

	private void setTotalTimeText(String text) {
		if (totalTimeView == null) {
			totalTimeView = (TextView) findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(text);
		}
	}

	/**
	 * Maps a RingtoneManager type to its display name and throws IllegalArgumentException for any
	 * other value.
	 */
	private String getRingtoneTypeName(int type) {
		String s;

		switch (type) {
			case RingtoneManager.TYPE_RINGTONE:
				s = getString(R.string.ringtone);
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				s = getString(R.string.notification_sound);
				break;
			case RingtoneManager.TYPE_ALARM:
				s = getString(R.string.alarm_sound);
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + type);
		}

		return s;
	}

	void setCurrentTimeText(String timeString) {
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}

		if (currentTimeView != null) {
			currentTimeView.setText(timeString);
		}
	}

	/**
	 * statusText is recorded even when the view is missing, so it is still saved and compared
	 * later.
	 */
	final void setTrackTitle(String title) {
		statusText = title;

		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}

		if (trackTitleView != null) {
			trackTitleView.setText(title);
		}
	}

	/**
	 * Builds a playlist without tracks that carries the current modes and publishes it as the
	 * manager's current playlist. It then asks the manager to fill that playlist from the four
	 * track arrays and save it, and the PLAYLIST_EXPANDED broadcast installs the result. The
	 * refresh spinner stays up until that broadcast or an ERROR_EXPANDING error hides it.
	 */
	final void expandPlaylist() {
		Intent intent = new Intent("com.zenbetro.mp3.Audio71653.PlaylistManager.action.EXPAND", null,
			getApplicationContext(), Audio71653_PlaylistManager.class);

		Playlist newPlaylist =
			new PlaylistBuilder(this).setFolder("Audio71653/playlist_488280_503402_71653")
				.setRefreshMode(PlaylistRefreshMode.AUTOMATIC)
				.setPlaylistMode(getShuffleMode())
				.setRepeatMode(getRepeatMode())
				.setOwner(getClass().getName())
				.build();

		if (newPlaylist != null) {
			Audio71653_PlaylistManager.setCurrentPlaylist(newPlaylist);
			intent.putExtra("com.zenbetro.mp3.PlaylistManager.extra.FILES_RES_ID",
				R.array.Audio71653_track_files);
			intent.putExtra("com.zenbetro.mp3.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Audio71653_track_titles);
			intent.putExtra("com.zenbetro.mp3.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Audio71653_track_descriptions);
			intent.putExtra("com.zenbetro.mp3.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Audio71653_track_types);
			intent.putExtra("com.zenbetro.mp3.PlaylistManager.extra.FILENAME", Audio71653.DATA_FILENAME);
			intent.putExtra("com.zenbetro.mp3.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
			startService(intent);
			showRefreshProgress();
		} else {
			Toast.makeText(this, R.string.unable_to_expand_playlist, Toast.LENGTH_LONG).show();
			/*
			 * Show the list with the old details */
			refreshListView(getListView());
		}
	}

	/**
	 * Reads REPEAT_MODE from preferences with OFF as the default. The playlist, then the service,
	 * are consulted only when the preferences object is null. A stored name that is not a
	 * RepeatMode constant makes valueOf throw.
	 */
	final RepeatMode getRepeatMode() {
		RepeatMode repeat = null;

		SharedPreferences settings = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (settings != null) {
			repeat = RepeatMode.valueOf(settings.getString("REPEAT_MODE", RepeatMode.OFF.name()));
		}

		if (repeat == null) {
			if (playlist != null) {
				repeat = playlist.getRepeatMode();
			} else if (audioService != null) {
				repeat = audioService.getRepeatMode();
			} else {
				repeat = RepeatMode.OFF;
			}
		}

		return repeat;
	}

	/**
	 * Uses the same lookup as getRepeatMode, for PLAYLIST_MODE with SEQUENTIAL as the default.
	 */
	final PlaylistMode getShuffleMode() {
		PlaylistMode shuffle = null;

		SharedPreferences settings = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (settings != null) {
			shuffle = PlaylistMode.valueOf(settings.getString("PLAYLIST_MODE",
				PlaylistMode.SEQUENTIAL.name()));
		}

		if (shuffle == null) {
			if (playlist != null) {
				shuffle = playlist.getPlaylistMode();
			} else if (audioService != null) {
				shuffle = audioService.getPlaylistMode();
			} else {
				shuffle = PlaylistMode.SEQUENTIAL;
			}
		}

		return shuffle;
	}

	/**
	 * Stores the first visible row and its pixel offset, which refreshListView reads back, plus
	 * the playlist's player state and current index. For example, row 7 scrolled up by 20 px gives
	 * listIndex 7 and listTop -20. An empty list records an offset of 0.
	 */
	private void savePlaybackPosition() {
		int index = getListView().getFirstVisiblePosition();
		View v = getListView().getChildAt(0);
		int top = (v == null) ? 0 : v.getTop();

		SharedPreferences settings = getPreferences(MODE_PRIVATE);
		if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				editor.putInt("listIndex", index);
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
	 * True when the service holds the same playlist as this screen, whether or not audio is
	 * actually playing.
	 */
	final boolean isPlaylistPlaying() {
		boolean isPlaying = audioService != null && playlist != null
			&& playlist.isSamePlaylist(audioService.getPlaylist());
		return isPlaying;
	}

	/**
	 * Returns false only when the phone type is NONE; a missing TelephonyManager counts as having
	 * telephony.
	 */
	private boolean hasTelephony() {
		boolean displayed = false;

		TelephonyManager telephonyManager =
			(TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		if (telephonyManager != null && telephonyManager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
			displayed = false;
		} else {
			displayed = true;
		}

		return displayed;
	}

	/**
	 * Builds a plain-text send intent. With a service item, it uses the now-playing text unless
	 * that is empty or the no-track string, and appends a remote item's URI. Otherwise it
	 * describes the playlist's current item. If the message is still empty, it falls back to the
	 * app title.
	 */
	private Intent createShareIntent() {
		String message = "";
		if (audioService != null && audioService.hasAudioItem()) {
			String s = audioService.getNowPlayingText();
			if (s != null && s.length() > 0 && !s.equals(getString(R.string.no_track))) {
				message = getString(R.string.listening_to, s);
			}

			AudioItem item = audioService.getCurrentItem();
			if (item != null && item.isRemote()) {
				if (message.length() > 0) {
					message += " ";
				}
				message += item.getUri();
			}
		} else if (playlist != null && playlist.getCurrentIndex() != -1) {
			AudioItem audioItem = playlist.getCurrentItem();
			message = describeItem(audioItem);
		}
		if (message.length() == 0) {
			message =
				getString(R.string.listening_to, ActionBarHelper.getAppTitle(this, themeStyle));
		}
		Intent share = new Intent(Intent.ACTION_SEND);
		share.setType("text/plain");
		share.putExtra(Intent.EXTRA_TEXT, message);
		return share;
	}

	/**
	 * Swaps the refresh item's icon for an indeterminate spinner, or defers the swap until the
	 * menu exists.
	 */
	private void showRefreshProgress() {
		if (refreshMenuItem != null) {
			refreshMenuItem.setActionView(R.layout.actionbar_indeterminate_progress);
			refreshProgressPending = false;
		} else {
			/*
			 * We can't replace the old refresh icon until the menu has been initialized, so
			 * remember that we need to later. */
			refreshProgressPending = true;
		}
	}

	/**
	 * Also clears the pending flag, so a menu created later does not bring the spinner back.
	 */
	final void hideRefreshProgress() {
		if (refreshMenuItem != null) {
			refreshMenuItem.setActionView(null);
		}

		refreshProgressPending = false;
	}

	/**
	 * Looks the seek bar up on every call, because onStop clears it, and enables it only while the
	 * service holds this playlist. With an item loaded, it sets the max to the duration, sets the
	 * progress and both time texts, and shows -1 from the service as 0:00. While audio plays it
	 * schedules progressRunnable one second later. A new seek listener is attached on every call
	 * and replaces the previous one.
	 */
	final void updateSeekBar() {
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null) {
			if (audioService != null && isPlaylistPlaying()) {
				seekBar.setEnabled(true);
				if (audioService.hasAudioItem()) {
					seekBar.setMax(audioService.getDuration());
					if (trackTitleView == null) {
						setTrackTitle(audioService.getNowPlayingText());
					}

					int mark = audioService.getCurrentPosition();
					if (mark != -1) {
						seekBar.setProgress(mark);
						setCurrentTimeText(TimeFormatter.format(mark));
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
						seekBar.postDelayed(progressRunnable, 1000);
					}
				} else {
					seekBar.setProgress(0);
				}

				seekBar.setOnSeekBarChangeListener(new SeekBarListener6(this));
				updatePlayButtons(audioService.isPlaying());
			} else {
				seekBar.setEnabled(false);
			}
		}
	}

	/**
	 * Saves the playlist to a file so it can be loaded later.
	 */
	final void savePlaylist() {
		// The playlist reaches the manager through its static current-playlist field, set before
		// the intent is sent, since the intent carries only the file name.
		Intent intent = new Intent("com.zenbetro.mp3.Audio71653.PlaylistManager.action.SAVE", null, this,
			Audio71653_PlaylistManager.class);
		intent.putExtra("com.zenbetro.mp3.PlaylistManager.extra.FILENAME", Audio71653.DATA_FILENAME);

		Audio71653_PlaylistManager.setCurrentPlaylist(playlist);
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

	/*
	 * Called when a button is clicked in the music controls we created in onCreate(). */
	@Override
	public void onClick(View v) {
		if (v != null) {
			final int viewId = v.getId();

			if (viewId == R.id.play) {
				if (audioService != null) {
					// The play button always hands this screen's playlist to the service, so it
					// can take over from another playlist. It resumes at the current index, or at
					// 0 when there is no playlist.
					audioService.setPlaylist(playlist);
					audioService.clearPendingState();
					Intent playIntent =
						new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					playIntent.putExtra("com.zenbetro.mp3.extra.TRACK_INDEX",
						playlist != null ? playlist.getCurrentIndex() : 0);
					playIntent.putExtra("com.zenbetro.mp3.extra.PLAYER_TYPE", 0);
					startService(playIntent);
					Analytics.trackEvent("Audio", "Play", "Audio71653");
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
				// When the service is not on this playlist, previous and next only move this
				// playlist's selection and redraw the list, without starting playback.
				if (isPlaylistPlaying()) {
					startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
				} else {
					if (playlist != null) {
						playlist.moveToPrevious();
						BaseAdapter adapter = (BaseAdapter) getListAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			} else if (viewId == R.id.next) {
				if (isPlaylistPlaying()) {
					startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
				} else {
					if (playlist != null) {
						playlist.moveToNext(AdvanceMode.MANUAL);
						BaseAdapter adapter = (BaseAdapter) getListAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			} else if (viewId == R.id.indicator_shuffle_box) {
				if (getShuffleMode() == PlaylistMode.SEQUENTIAL) {
					setShuffleMode(PlaylistMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				} else {
					setShuffleMode(PlaylistMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			} else if (viewId == R.id.indicator_repeat_box) {
				// Repeat cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF, with a
				// toast at each step.
				RepeatMode repeatMode = getRepeatMode();

				switch (repeatMode) {
					case OFF:
						setRepeatMode(RepeatMode.ONE_TRACK,
							getString(R.string.repeating_current_song));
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
	 * The item id is the list position set in onCreateContextMenu and the group id is the action.
	 * An id of -1 goes straight to the superclass, and listOffset turns the position into a
	 * playlist index.
	 */
	@Override
	public boolean onContextItemSelected(android.view.MenuItem item) {
		int index = item.getItemId();
		int groupId = item.getGroupId();
		boolean handled = false;

		if (index != -1) {
			handled = true;
			index += listOffset;

			switch (groupId) {
				case CONTEXT_MENU_SET_RINGTONE:
					if (ringtoneEnabled) {
						setAsRingtone(index, RingtoneManager.TYPE_RINGTONE);
					}
					break;
				case CONTEXT_MENU_SET_NOTIFICATION_SOUND:
					if (notificationEnabled) {
						setAsRingtone(index, RingtoneManager.TYPE_NOTIFICATION);
					}
					break;
				case CONTEXT_MENU_SET_ALARM_SOUND:
					if (alarmEnabled) {
						setAsRingtone(index, RingtoneManager.TYPE_ALARM);
					}
					break;
				case CONTEXT_MENU_SHARE_LINK:
					if (shareEnabled) {
						Intent shareIntent = null;
						if (playlist != null) {
							AudioItem trackItem = playlist.getItem(index);
							if (trackItem != null) {
								String message = describeItem(trackItem);

								if (message.length() == 0) {
									message =
										getString(R.string.listening_to, ActionBarHelper
											.getAppTitle(this, themeStyle));
								}

								shareIntent = new Intent(Intent.ACTION_SEND);
								shareIntent.setType("text/plain");
								shareIntent.putExtra(Intent.EXTRA_TEXT, message);
							} else {
								Toast.makeText(this, R.string.error_could_not_get_selected_item,
									Toast.LENGTH_LONG).show();
							}
						} else {
							Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
						}

						if (shareIntent != null) {
							startActivity(shareIntent);
						}
					}
					break;
				case CONTEXT_MENU_GET_TRACK_INFO:
					AudioItem audioItem;
					if (playlist != null) {
						audioItem = playlist.getItem(index);
						if (audioItem != null) {
							audioItem.getSource().isLiveStream();
							// Only stores the item and opens the progress dialog; onPrepareDialog
							// starts the fetch from trackInfoItem.
							trackInfoItem = audioItem;
							showDialog(DIALOG_GETTING_TRACK_INFO);
						}
					}
					break;
				case CONTEXT_MENU_PLAY_FROM_CACHE:
					if (playlist != null) {
						AudioItem audioItem2 = playlist.getItem(index);
						// Play-from-cache and download both require a downloadable, non-live item.
						// With the cache service bound it is called directly; otherwise a DOWNLOAD
						// intent is started. The last download argument and the AUTOPLAY extra are
						// true for play-from-cache and false for download.
						if (audioItem2 != null && audioItem2.isDownloadable()) {
							if (!audioItem2.getSource().isLiveStream()) {
								if (audioCacheService != null) {
									audioCacheService.download(audioItem2.getUri(), false, true);
								} else {
									Intent intent6 =
										new Intent("com.zenbetro.mp3.AudioCache.action.DOWNLOAD", null,
											getApplicationContext(), AudioCacheService.class);
									intent6.putExtra("com.zenbetro.mp3.extra.FROM_URI",
										audioItem2.getUri());
									intent6.putExtra("com.zenbetro.mp3.extra.AUTOPLAY", true);
									startService(intent6);
								}

								Analytics.trackEvent("Audio", "Play", "Audio71653");
							}
						}
					}
					break;
				case CONTEXT_MENU_DOWNLOAD_TRACK:
					if (playlist != null) {
						AudioItem audioItem3 = playlist.getItem(index);
						if (audioItem3 != null && audioItem3.isDownloadable()) {
							if (!audioItem3.getSource().isLiveStream()) {
								if (audioCacheService != null) {
									audioCacheService.download(audioItem3.getUri(), false, false);
								} else {
									Intent intent7 =
										new Intent("com.zenbetro.mp3.AudioCache.action.DOWNLOAD", null,
											getApplicationContext(), AudioCacheService.class);
									intent7.putExtra("com.zenbetro.mp3.extra.FROM_URI",
										audioItem3.getUri());
									intent7.putExtra("com.zenbetro.mp3.extra.AUTOPLAY", false);
									startService(intent7);
								}
							}
						}
					}
					break;
				case CONTEXT_MENU_CANCEL_DOWNLOAD:
					// Cancelling acts only when the cache service is bound; unlike download and
					// delete, it has no intent fallback.
					if (playlist != null && audioCacheService != null) {
						AudioItem audioItem4 = playlist.getItem(index);

						if (audioItem4 != null) {
							audioCacheService.cancelDownload(audioItem4.getUri());
						}
					}
					break;
				case CONTEXT_MENU_PLAY_TRACK:
					playTrack(index);
					Analytics.trackEvent("Audio", "Play", "Audio71653");
					break;
				case CONTEXT_MENU_START_TRACK:
					playTrack(index);
					Analytics.trackEvent("Audio", "Play", "Audio71653");
					break;
				case CONTEXT_MENU_PAUSE_TRACK:
					if (audioService != null && playlist != null) {
						// Pause, stop and the reset below act on the service only when it holds
						// this playlist and the chosen row is its current track. Pending state is
						// cleared and auto-resume turned off before the action.
						boolean allow = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index);
						if (allow) {
							audioService.clearPendingState();
							audioService.setAutoResume(false);
							startService(new Intent(audioService.getPauseAction(), null, this, audioService
								.getClass()));
						}
					}
					break;
				case CONTEXT_MENU_STOP_TRACK:
					if (audioService != null && playlist != null) {
						boolean allow = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index);
						if (allow) {
							audioService.clearPendingState();
							audioService.setAutoResume(false);
							startService(new Intent(audioService.getStopAction(), null, this, audioService
								.getClass()));
						}
					}
					break;
				case CONTEXT_MENU_RESET_BOOKMARK:
					boolean refresh = false;
					if (audioService != null && playlist != null) {
						boolean allow = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index);
						if (allow) {
							audioService.clearPendingState();
							audioService.setAutoResume(false);
							// For the current track, reset seeks to 0 and stores position 0 when
							// the cache is bound. For any other row it only stores position 0, and
							// does nothing without the cache. The list is redrawn after a seek or
							// a stored reset.
							audioService.seekTo(0);
							if (audioCacheService != null) {
								audioCacheService.savePosition(playlist.getUri(index), 0);
							}

							refresh = true;
						} else {
							if (audioCacheService != null) {
								audioCacheService.savePosition(playlist.getUri(index), 0);
								refresh = true;
							}
						}
					}
					if (refresh) {
						BaseAdapter adapter = (BaseAdapter) getListAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
					break;
				case CONTEXT_MENU_DELETE_DOWNLOADED:
					if (playlist != null) {
						AudioItem audioItem5 = playlist.getItem(index);

						if (audioItem5 != null) {
							if (audioCacheService != null) {
								audioCacheService.deleteCachedFile(audioItem5.getUri());
							} else {
								Intent intent8 =
									new Intent("com.zenbetro.mp3.AudioCache.action.DELETE", null,
										getApplicationContext(), AudioCacheService.class);
								intent8.putExtra("com.zenbetro.mp3.extra.FROM_URI", audioItem5.getUri());
								startService(intent8);
							}
						}
					}
					break;
				default:
					handled = super.onContextItemSelected(item);
					break;
			}
		} else {
			handled = super.onContextItemSelected(item);
		}

		return handled;
	}

	/**
	 * Inflates the control bar, wires the buttons to onClick, applies the theme and background,
	 * and restores the track-info and refresh state. It then decides how to obtain the playlist.
	 * If the manager is idle, an expandable playlist is requested from it, while a fixed one is
	 * built from the resource arrays and shown at once. If the manager is already busy, that run's
	 * broadcast is awaited and only the refresh flags and spinner are set.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.audio_list);
		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.music_controls);
			// An inflated id of NO_ID keeps the controls' own layout id instead of replacing it.
			stub.setInflatedId(ViewStub.NO_ID);
			View v = stub.inflate();

			if (v == null) {
				stub.setVisibility(View.GONE);
			} else {
				TextView textView = (TextView) v.findViewById(R.id.track_title);
				if (textView != null) {
					try {
						textView.setTextColor(ColorParser.parseColor("#bebebe"));
					} catch (IllegalArgumentException e) {
						// Leave with default
					}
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

		ImageButton previousButton = (ImageButton) findViewById(R.id.prev);
		if (previousButton != null) {
			previousButton.setOnClickListener(this);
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

		if (themeStyle == -1) {
			themeStyle = ActionBarHelper.getThemeId(this);
		}

		ActionBar bar = getSupportActionBar();
		if (bar != null) {
			ActionBarHelper.setDisplayOptions(bar, false,
				themeHelper.shouldUseHomeAsUp(this, "classic"));
			ActionBarHelper.applyTheme(this, bar, themeStyle);
		}

		ListView listView = getListView();
		registerForContextMenu(listView);

		backgroundImage = (ImageView) findViewById(R.id.background_image);
		if (backgroundImage != null) {
			ImageLoader.loadImage(backgroundImage, getResources(),
				R.drawable.audio71653_background_image);
		}
		View backgroundFrosting = findViewById(R.id.background_frosting);
		if (backgroundFrosting != null) {
			backgroundFrosting.setBackgroundColor(0x7f333333);
		}

		boolean showDialog = false;
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			// showDialog only chooses the load age below: a pending fetch or a showing info dialog
			// makes it true.
			trackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			if (trackInfoItem != null) {
				showDialog = true;
			} else {
				showDialog = showingTrackInfo;
			}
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
			refreshProgressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		/*
		 * Now figure out how we're getting the list of tracks */
		playlistNeedsSync = false;
		if (!Audio71653_PlaylistManager.isLoadingOrExpanding(this)) {

			/*
			 * Expandable playlists are loaded through the playlist manager service. */
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio71653_track_types,
				R.array.Audio71653_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;
				long maxAge;
				// For example, restoring with the info dialog showing passes 0, while a normal
				// start passes 86400000.
				if (showingTrackInfo || showDialog) {
					maxAge = 0;
				} else {
					maxAge = MILLISECS_PER_DAY;
				}
				requestPlaylistLoad(maxAge);

			} else {
				PlaylistBuilder pex = new PlaylistBuilder(this).setFolder("Audio71653/playlist_488280_503402_71653");
				playlist = pex
					.setTracks(this, R.array.Audio71653_track_files, R.array.Audio71653_track_titles,
						R.array.Audio71653_track_descriptions, R.array.Audio71653_track_types)
					.setRefreshMode(PlaylistRefreshMode.AUTOMATIC)
					.setPlaylistMode(getShuffleMode())
					.setRepeatMode(getRepeatMode())
					.setOwner(getClass().getName())
					.build();

				refreshListView(listView);
			}
		} else {
			// After recreation the expandable flags come from the bundle; on a first creation
			// while the manager is busy, they are computed here.
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this, R.array.Audio71653_track_types,
					R.array.Audio71653_track_files);
				needRefreshAction = playlistExpandable;
			}
			if (Audio71653_PlaylistManager.isExpanding(this)) {
				showRefreshProgress();
			}
		}

		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		ActivityTracker.onActivityCreated(this);
		ActivityTracker2.register(this);

		Display display =
			((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			lastRotation = display.getRotation();
		}
	}

	/**
	 * Adds entries only for a valid playlist index. Each entry carries the list position as its
	 * item id and the action as its group, which onContextItemSelected reads back. Track info is
	 * offered only when the item exists, and the ringtone entry only on devices with telephony.
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);

		/*
		 * Retrieve the context menu info so we know which list item was clicked. */
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
		int index = info.position;
		index += listOffset;

		if (playlist != null && playlist.isValidIndex(index)) {
			AudioItem audioItem = playlist.getItem(index);

			if (audioItem != null) {
				menu.setHeaderTitle(audioItem.getTitle());
				menu.add(CONTEXT_MENU_GET_TRACK_INFO, info.position, 0,
					R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			if (ringtoneEnabled && hasTelephony()) {
				menu.add(CONTEXT_MENU_SET_RINGTONE, info.position, 0,
					R.string.audio_context_menu_ringtone);
			}
			if (notificationEnabled) {
				menu.add(CONTEXT_MENU_SET_NOTIFICATION_SOUND, info.position, 0,
					R.string.audio_context_menu_notification_sound);
			}
			if (alarmEnabled) {
				menu.add(CONTEXT_MENU_SET_ALARM_SOUND, info.position, 0,
					R.string.audio_context_menu_alarm_sound);
			}
			if (shareEnabled) {
				menu.add(CONTEXT_MENU_SHARE_LINK, info.position, 0,
					R.string.audio_context_menu_share);
			}
		}
	}

	/**
	 * The track info view is kept in trackInfoView so that onPrepareDialog can fill it and
	 * onSaveInstanceState can read its scroll offset.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;

		switch (id) {
			case DIALOG_MESSAGE:
				dialog = DialogFactory.createDialog(this);
				break;
			case DIALOG_TRACK_INFO:
				LayoutInflater factory = LayoutInflater.from(this);
				trackInfoView = factory.inflate(R.layout.audio_track_info, null);
				dialog =
					new AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title)
						.setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, new TrackInfoOkListener2(this))
						.setOnCancelListener(new TrackInfoCancelListener4(this))
						.create();
				break;
			case DIALOG_GETTING_TRACK_INFO:
				ProgressDialog progressDialog = new ProgressDialog(this);
				dialog = progressDialog;
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new ProgressCancelListener2(this));
				break;
			default:
				dialog = super.onCreateDialog(id);
				break;
		}

		return dialog;
	}

	/**
	 * The share provider receives its intent only here, built from the track current when the menu
	 * is created. The refresh item is kept only when needRefreshAction is set, and a spinner
	 * requested before the menu existed is shown now.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getSupportMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);

		if (shareMenuEnabled) {
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null) {
				ShareActionProvider provider = (ShareActionProvider) shareItem.getActionProvider();
				if (provider != null) {
					String fileName = "share_history.xml";
					provider.setShareHistoryFileName(fileName);
					provider.setShareIntent(createShareIntent());
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}

		ActionBarHelper.addMenuItems(inflater, menu);

		if (needRefreshAction) {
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

	/**
	 * Cancels the info fetch and drops the service and image references; unbinding and
	 * unregistering already happened in onStop.
	 */
	@Override
	protected void onDestroy() {
		ActivityTracker.onActivityDestroyed(this);
		super.onDestroy();

		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}

		trackInfoItem = null;
		audioService = null;

		if (backgroundImage != null) {
			backgroundImage.setImageDrawable(null);
			// Drop the drawables so they can be garbage collected.
			backgroundImage.setBackgroundDrawable(null);
			backgroundImage = null;
		}
	}

	/**
	 * Plays the clicked row; a negative index after adding listOffset is ignored.
	 */
	@Override
	protected void onListItemClick(ListView listView, View selectedView, int position, long id) {
		int index = position;
		index += listOffset;

		if (index >= 0) {
			playTrack(index);
			Analytics.trackEvent("Audio", "Play", "Audio71653");
		}

		super.onListItemClick(listView, selectedView, position, id);
	}

	/**
	 * The shuffle items, and the repeat items when there is no playlist, return unhandled so that
	 * ActionBarHelper and then the superclass also get to handle them.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = true;

		switch (item.getItemId()) {
			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				break;
			case R.id.refresh:
				// The scroll position is saved before expanding so refreshListView can restore it
				// when the expanded playlist arrives.
				savePlaybackPosition();
				expandPlaylist();
				Analytics.trackEvent("Audio", "Refresh", "Audio71653");
				Analytics.reportEvent("Audio", "Refresh", null);
				break;
			case R.id.share:
				startActivity(createShareIntent());
				break;
			case R.id.shuffle_mode_on:
				setShuffleMode(PlaylistMode.SHUFFLE, null);
				handled = false;
				break;
			case R.id.shuffle_mode_off:
				setShuffleMode(PlaylistMode.SEQUENTIAL, null);
				handled = false;
				break;
			case R.id.repeat_mode_off:
				if (playlist != null) {
					setRepeatMode(RepeatMode.OFF, null);
				} else {
					handled = false;
				}
				break;
			case R.id.repeat_mode_single:
				if (playlist != null) {
					setRepeatMode(RepeatMode.ONE_TRACK, null);
				} else {
					handled = false;
				}
				break;
			case R.id.repeat_mode_all:
				if (playlist != null) {
					setRepeatMode(RepeatMode.ALL_TRACKS, null);
				} else {
					handled = false;
				}
				break;
			case R.id.stop:
				if (audioService != null) {
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
				break;
			default:
				handled = false;
				break;
		}

		if (!handled) {
			handled = ActionBarHelper.handleMenuItem(this, item) || super.onOptionsItemSelected(item);
		}

		return handled;
	}

	/**
	 * Saves scroll position and player state each time the screen is left, and resets
	 * configChanging.
	 */
	@Override
	protected void onPause() {
		ActivityTracker.onActivityPaused(this);
		super.onPause();
		savePlaybackPosition();
		configChanging = false;
	}

	/**
	 * For the info dialog, fills the title and shows each other field's heading, divider and text
	 * only when that field is non-empty. For the progress dialog, starts the fetch that suits the
	 * item: stream info for live streams, an asset descriptor for bundled assets, or a remote
	 * fetch by URI. Each fetch is stored in trackInfoTask so onDestroy can cancel it.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);

		if (id == DIALOG_TRACK_INFO) {
			if (showingTrackInfo && trackInfoView != null) {
				// set the title of the track
				TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
				if (textView != null) {
					if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
						textView.setText(trackInfoTitle);
					} else {
						textView.setText(getString(R.string.track_has_no_title));
					}
				}

				View lineView;
				TextView infoView;

				View heading = trackInfoView.findViewById(R.id.artist_heading);
				lineView = trackInfoView.findViewById(R.id.artist_line);
				infoView = (TextView) trackInfoView.findViewById(R.id.artist_text);
				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (lineView != null) {
						lineView.setVisibility(View.VISIBLE);
					}
					if (infoView != null) {
						infoView.setText(trackInfoArtist);
						infoView.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (lineView != null) {
						lineView.setVisibility(View.GONE);
					}
					if (infoView != null) {
						infoView.setVisibility(View.GONE);
					}
				}

				heading = trackInfoView.findViewById(R.id.album_heading);
				lineView = trackInfoView.findViewById(R.id.album_line);
				infoView = (TextView) trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (lineView != null) {
						lineView.setVisibility(View.VISIBLE);
					}
					if (infoView != null) {
						infoView.setText(trackInfoAlbum);
						infoView.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (lineView != null) {
						lineView.setVisibility(View.GONE);
					}
					if (infoView != null) {
						infoView.setVisibility(View.GONE);
					}
				}

				heading = trackInfoView.findViewById(R.id.year_heading);
				lineView = trackInfoView.findViewById(R.id.year_line);
				infoView = (TextView) trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (lineView != null) {
						lineView.setVisibility(View.VISIBLE);
					}
					if (infoView != null) {
						infoView.setText(trackInfoYear);
						infoView.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (lineView != null) {
						lineView.setVisibility(View.GONE);
					}
					if (infoView != null) {
						infoView.setVisibility(View.GONE);
					}
				}

				heading = trackInfoView.findViewById(R.id.shoutcast_heading);
				lineView = trackInfoView.findViewById(R.id.shoutcast_line);
				infoView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (lineView != null) {
						lineView.setVisibility(View.VISIBLE);
					}
					if (infoView != null) {
						infoView.setText(trackInfoShoutcast);
						infoView.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (lineView != null) {
						lineView.setVisibility(View.GONE);
					}
					if (infoView != null) {
						infoView.setVisibility(View.GONE);
					}
				}

				heading = trackInfoView.findViewById(R.id.description_heading);
				lineView = trackInfoView.findViewById(R.id.description_line);
				infoView = (TextView) trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (lineView != null) {
						lineView.setVisibility(View.VISIBLE);
					}
					if (infoView != null) {
						infoView.setText(trackInfoDescription);
						infoView.setVisibility(View.VISIBLE);

						/*
						 * Scroll the track info once the description has been laid out. */
						final ScrollView scrollView =
							(ScrollView) trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							scrollView.post(new ScrollToBottomRunnable(this, scrollView));
						}
					}
				} else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (lineView != null) {
						lineView.setVisibility(View.GONE);
					}
					if (infoView != null) {
						infoView.setVisibility(View.GONE);
					}
				}
			}
		} else if (id == DIALOG_GETTING_TRACK_INFO) {
			final AudioItem audioItem = trackInfoItem;
			if (audioItem != null) {
				if (audioItem.getSource().isLiveStream()) {
					// Stream
					trackInfoItem = audioItem;
					TrackInfoLoadCallback callback = new TrackInfoLoadCallback(this, audioItem);
					InfoFetchTask streamLoadTask = new InfoFetchTask(
						callback);
					trackInfoTask = streamLoadTask;
					streamLoadTask.execute(audioItem.getUri());
				} else {
					trackInfoItem = audioItem;
					TrackInfoCallback5 callback = new TrackInfoCallback5(this, audioItem);

					if (audioItem.isAsset()) {
						AssetInfoTask assetLoadTask = new AssetInfoTask(callback);
						trackInfoTask = assetLoadTask;

						try {
							AssetFileDescriptor fd = null;
							String trackFileName = audioItem.getUri();
							// Asset tracks sit under the playlist folder, so a relative URI such
							// as a.mp3 becomes folder/a.mp3.
							String audioFolder = playlist != null ? playlist.getFolder() : "Audio71653/playlist_488280_503402_71653";

							if (audioFolder != null && !"".equals(audioFolder)) {
								trackFileName = audioFolder + "/" + trackFileName;
							}
							fd = getAssets().openFd(trackFileName);

							assetLoadTask.execute(fd);
						} catch (IOException e) {
							e.printStackTrace();
							trackInfoTask = null;
							trackInfoItem = null;

							if (uiHandler != null) {
								uiHandler.post(new TrackInfoErrorRunnable7(this, audioItem));
							}
						}
					} else {
						RemoteInfoTask trackTask = new RemoteInfoTask(callback);
						trackInfoTask = trackTask;
						String uri = audioItem.getUri();
						trackTask.execute(uri);
					}
				}
			} else {
				if (uiHandler != null) {
					uiHandler.post(new StreamTrackInfoToastRunnable(this));
				}
				Analytics.reportEvent("Audio", "Show Track Info", "Error (AudioItem null)");
			}
		} else if (id == DIALOG_MESSAGE) {
			DialogFactory.prepareDialog(dialog);
		}
	}

	/**
	 * Each time the menu opens, checks the submenu entries that match the stored shuffle and
	 * repeat modes.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem shuffleMenuItem = menu.findItem(R.id.shuffle_mode);
		if (shuffleMenuItem != null) {
			SubMenu shuffleSubMenu = shuffleMenuItem.getSubMenu();
			if (shuffleSubMenu != null) {
				int menuItemId;
				if (getShuffleMode() == PlaylistMode.SEQUENTIAL) {
					menuItemId = R.id.shuffle_mode_off;
				} else {
					menuItemId = R.id.shuffle_mode_on;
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
				int menuItemId = 0;
				RepeatMode repeatMode = getRepeatMode();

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
						break;
				}

				MenuItem menuItem = repeatSubMenu.findItem(menuItemId);

				if (menuItem != null) {
					menuItem.setChecked(true);
				}
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * For an expandable playlist, the manager's stored status decides what happens next. EXPANDED
	 * starts a new expansion, SAVED reloads with a one-day age, and any other status does nothing.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();
		if (playlistExpandable) {
			ActivityTracker.onRestart();

			PlaylistStatus status = Audio71653_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				requestPlaylistLoad(MILLISECS_PER_DAY);
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		listState = savedInstanceState.getParcelable("listState");
	}

	/**
	 * The list state is applied once and then cleared, so a later resume keeps the user's own
	 * scroll.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		if (listState != null) {
			getListView().onRestoreInstanceState(listState);
			listState = null;
		}

		ActivityTracker.onActivityResumed(this);
	}

	/**
	 * Remembers that the activity is being recreated for a configuration change.
	 */
	@Override
	public Object onRetainNonConfigurationInstance() {
		configChanging = true;
		return super.onRetainNonConfigurationInstance();
	}

	/**
	 * Saves list state, track-info fields, the info dialog's scroll offset, refresh flags and the
	 * title, all of which onCreate or onRestoreInstanceState read back. GettingTrackInfo is
	 * written only while a fetch is still pending.
	 */
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);
		listState = getListView().onSaveInstanceState();
		savedInstanceState.putParcelable("listState", listState);
		if (trackInfoItem != null) {
			savedInstanceState.putParcelable("GettingTrackInfo", trackInfoItem);
		}
		savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo && trackInfoView != null) {
			View v = trackInfoView.findViewById(R.id.scrollview);
			if (v != null) {
				trackInfoScrollY = v.getScrollY();
				savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}

		savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
		savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
		savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
		savedInstanceState.putString("TrackInfoYear", trackInfoYear);
		savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
		savedInstanceState.putBoolean("StartProgressWhenActionReady", refreshProgressPending);
		savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
		savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		savedInstanceState.putString("StatusText", statusText);
	}

	/**
	 * Binds the playback service with a START action unless a bind is pending or done, registers
	 * each receiver if it is not already registered, and refreshes the seek bar. Since the
	 * receivers are unregistered in onStop, broadcasts reach this screen only between onStart and
	 * onStop.
	 */
	@Override
	protected void onStart() {
		super.onStart();
		ActivityTracker.onActivityStarted(this);
		ActionBarHelper.updateTheme(getSupportActionBar(), themeStyle);

		playbackType = PodcastPreferences.getStreamType(this);

		if (!serviceBound) {
			if (!bindRequested) {
				bindRequested = true;
				Intent startIntent = new Intent("com.zenbetro.mp3.audio.action.START", null, this, AudioService.class);
				startIntent.putExtra("com.zenbetro.mp3.extra.PLAYER_TYPE", 0);
				bindService(startIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
			}
		}

		if (audioServiceReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.zenbetro.mp3.broadcast.STATE_CHANGED");
			intentFilter.addAction("com.zenbetro.mp3.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction("com.zenbetro.mp3.broadcast.POSITION_CHANGED");
			intentFilter.addAction("com.zenbetro.mp3.broadcast.TRACK_CHANGED");
			intentFilter.addAction("com.zenbetro.mp3.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new Audio71653$AudioServiceReceiver(this);
			if (audioServiceReceiver != null) {
				registerReceiver(audioServiceReceiver, intentFilter);
			}
		}

		if (setRingtoneReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.zenbetro.mp3.SetRingtoneService.RINGTONE_SET");
			intentFilter.addAction("com.zenbetro.mp3.SetRingtoneService.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new Audio71653$SetRingtoneReceiver(this);
			if (setRingtoneReceiver != null) {
				registerReceiver(setRingtoneReceiver, intentFilter);
			}
		}

		if (playlistManagerReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.zenbetro.mp3.Audio71653.PlaylistManager.broadcast.PLAYLIST_LOADED");
			intentFilter.addAction("com.zenbetro.mp3.Audio71653.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			intentFilter.addAction("com.zenbetro.mp3.Audio71653.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intentFilter.addAction("com.zenbetro.mp3.Audio71653.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			intentFilter.addAction("com.zenbetro.mp3.Audio71653.PlaylistManager.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new Audio71653$PlaylistManagerReceiver(this);
			if (playlistManagerReceiver != null) {
				registerReceiver(playlistManagerReceiver, intentFilter);
			}
		}

		updateSeekBar();
		Analytics.startSession(this, "Audio");
	}

	/**
	 * Saves an expandable playlist unless the manager is already saving or expanding, then unbinds
	 * the service and unregisters every receiver. Clearing the cached title and seek bar views
	 * makes later calls look them up again.
	 */
	@Override
	protected void onStop() {
		super.onStop();

		if (playlistExpandable && !Audio71653_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}

		if (trackLoadTask != null) {
			trackLoadTask.cancel(true);
			trackLoadTask = null;
		}

		if (serviceBound) {
			unbindService(audioServiceConnection);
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
