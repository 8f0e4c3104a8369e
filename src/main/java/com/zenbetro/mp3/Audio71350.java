/*
 * Runs the Audio71350 player screen. It shows a playlist built from resource arrays, or loaded and
 * expanded by the playlist manager service, and drives the bound audio service by sending it start
 * intents. onStart binds the service and registers three broadcast receivers, which write playback
 * state and playlist-manager results back into this activity's package-visible fields. onStop
 * saves the playlist, unbinds, unregisters and drops cached views, so the next onStart begins
 * clean. Shuffle and repeat choices live in the shared preferences file
 * com.zenbetro.mp3.AudioActivity, while list scroll position and player state go to the activity's
 * own preferences.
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
 * Аудиоплеер для потокового вещания. Позволяет проигрывать как аудиопотоки, так и MP3 с сервера по списку.
 */
public class Audio71350
        extends SherlockListActivity
        implements View.OnClickListener
{
    /**
     * Consulted in onCreate to decide whether the action bar shows the home-as-up affordance.
     */
    private static HomeUpState themeHelper = new HomeUpState();
    private static boolean playlistAutoLoad = true;
    
    /**
     * Each receiver is created and registered in onStart only while null, and unregistered and
     * nulled in onStop, so these paths never register one twice.
     */
    private Audio71350$AudioServiceReceiver audioReceiver;
    private Audio71350$SetRingtoneReceiver ringtoneReceiver;
    private Audio71350$PlaylistManagerReceiver playlistReceiver;
    
    /**
     * Replaced in onStart by the stored stream type; the STREAM default applies only until then.
     */
    private StreamType streamMode = StreamType.STREAM; // default
    /**
     * Single Toast reused by showToast, so repeated messages replace each other's text.
     */
    private Toast toast = null;
    /**
     * Package-visible so the receivers can reach it; most callers check it for null because it
     * stays null until set and is cleared again in onDestroy.
     */
    AudioService audioService;
    boolean serviceConnected = false;
    /**
     * Set before each bindService call; onStart binds only while this and serviceConnected are
     * both false, and onStop clears both after unbinding.
     */
    private boolean serviceBinding = false;
    /**
     * True from onRetainNonConfigurationInstance until the next onPause resets it.
     */
    private boolean configChanging;
    /**
     * When true, the next refreshList call that has both a playlist and a service may start track
     * 0 and then clears it; onCreate resets it to false.
     */
    boolean playlistNeedsSync;
    
    /**
     * Added to list adapter positions to turn them into playlist indexes in click and context-menu
     * handling.
     */
    private int positionOffset;
    /**
     * Scroll state read from the bundle; onResume applies it once and clears it.
     */
    private Parcelable listState;
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean showShareAction = true;
    boolean blinkVisible = false;
    
    /**
     * Used to post the track-info fallback and failure runnables from onPrepareDialog.
     */
    private final Handler uiHandler = new Handler();
    
    /**
     * Last text given to setTrackTitle, kept even when the title view is missing; the service
     * receiver compares it with the no_track string, and it is saved in the instance bundle.
     */
    String statusText;
    
    /**
     * Track-info dialog state: showingTrackInfo gates filling the info dialog and saving its
     * scroll offset, pendingItem holds the item whose info is being fetched, and the info strings
     * fill the dialog in onPrepareDialog; all of them are carried across recreation through the
     * bundle.
     */
    boolean showingTrackInfo;
    private View trackInfoView;
    int scrollYPosition;
    AudioItem pendingItem;
    TrackInfoLoader activeLoader;
    String infoTitle;
    String infoAlbum;
    String infoArtist;
    String infoYear;
    String infoShoutcast;
    String infoDescription;
    /**
     * Background fetch started in onPrepareDialog; onDestroy cancels it with interruption.
     */
    TrackInfoTask infoTask;
    /**
     * -1 until onCreate reads the default display's rotation.
     */
    private int displayRotation = -1;
    
    boolean cacheBound;
    /**
     * True when the track arrays need expanding through the playlist manager; it decides whether
     * onRestart reloads and onStop saves the playlist, and it survives recreation in the bundle.
     */
    private boolean playlistExpandable;
    /**
     * -1 means the theme is not resolved yet; onCreate resolves it once.
     */
    int themeId = -1;
    /**
     * Refresh spinner handshake: showProgressIndicator puts the spinner on refreshMenuItem when
     * that item exists and otherwise sets progressPending, which onCreateOptionsMenu replays once
     * the item is found. needRefreshAction decides whether the menu keeps the refresh item at all.
     */
    private MenuItem refreshMenuItem;
    private boolean needRefreshAction;
    private boolean progressPending;
    
    /**
     * Cancelled and dropped in onStop.
     */
    private CacheRefreshTaskAlt backgroundLoader;
    private ImageView backgroundImage;
    
    /**
     * Views cached lazily by their setters; onStop nulls seekBar and trackTitleView so they are
     * looked up again, and playTrack nulls trackTitleView so updateSeekBar re-reads the title from
     * the service.
     */
    SeekBar seekBar;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private TextView totalTimeView;
    TextView currentTimeView;
    private TextView trackTitleView;
    
    /**
     * Connection objects passed to bindService; the audio one is also passed to unbindService in
     * onStop.
     */
    private ServiceConnection audioConnection = new AudioServiceConnection4(this);
    private ServiceConnection cacheConnection = new CacheServiceConnection6(this);
    AudioCacheService cacheService;
    
    Playlist playlist;
    
    /**
     * Started while the service is paused on this playlist and stopped by the receivers once it
     * prepares, plays or stops.
     */
    ProgressTicker progressTicker = new ProgressTicker(new BlinkRunnable3(this));
    
    /**
     * Posted on the seek bar with a 1000 ms delay by updateSeekBar whenever the service is
     * playing.
     */
    Runnable seekRunnable = new ProgressUpdateRunnable4(this);
    
    /**
     * Builds the share text for one item. With a title, it appends the non-empty album, artist and
     * year in parentheses, comma separated, then a space and the uri if the item has a link.
     * Example: title Song, album Live, no artist, year 1999 gives Song (Live, 1999). The result is
     * always wrapped in the listening_to format, even when the inner text is empty.
     */
    private String describeItem(AudioItem item) {
        String text = "";
        if (item != null) {
            text = item.getTitle();
            if (text != null && text.length() > 0) {
                String album = item.getAlbum();
                String performer = item.getArtist();
                // location holds the item's year value.
                String location = item.getYear();
                boolean has_album = (album != null && album.length() > 0);
                boolean has_performer = (performer != null && performer.length() > 0);
                boolean has_location = (location != null && location.length() > 0);
                // The parenthesis is added only when at least one of the three parts is present,
                // so a bare title stays bare.
                if (has_album || has_performer || has_location) {
                    text += " (";
                    if (has_album) {
                        text += album;
                        if (has_performer) {
                            text += ", " + performer;
                        }
                        if (has_location) {
                            text += ", " + location;
                        }
                    } else
                        if (has_performer) {
                            text += performer;
                            if (has_location) {
                                text += ", " + location;
                            }
                        } else
                            if (has_location) {
                                text += location;
                            }
                    text += ")";
                }
                if (item.hasLink()) {
                    if (text.length() > 0) {
                        text += " ";
                    }
                    text += item.getUri();
                }
            } else {
                // Without a title the uri stands in; a null or empty uri gives empty inner text.
                text = item.getUri();
                if (text == null || text.length() <= 0) {
                    text = "";
                } else {
                    text = item.getUri();
                }
            }
        }
        String desc = getString(R.string.listening_to, text);
        return desc;
    }
    
    /**
     * Checks run in order: external storage mounted, playlist present, valid position with an
     * item, not a live stream, and for the ringtone type a device with a phone radio. Each failing
     * check shows a long toast. Passing all of them starts SetRingtoneService with the item,
     * playlist folder and type, and its result comes back as a broadcast to SetRingtoneReceiver.
     */
    private void setAsRingtone(int position, int type) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem item = null;
                // An out-of-range position leaves item null and leads to the could-not-get-item
                // toast.
                if (playlist.isValidIndex(position)) {
                    item = playlist.getItem(position);
                }
                if (item != null) {
                    if (item.getSource().isLiveStream()) {
                        //show toast
                        String typeName = getRingtoneTypeName(type);
                        Toast toast = Toast
                                .makeText(
                                        this,
                                        getString(
                                                R.string.unable_to_set_live_stream,
                                                typeName),
                                        Toast.LENGTH_LONG);
                        toast.show();
                    } else
                        if (!isPhoneDevice() && type == RingtoneManager.TYPE_RINGTONE) {
                            Toast toast = Toast
                                    .makeText(
                                            this,
                                            R.string.unable_to_set_ringtone_on_wifi,
                                            Toast.LENGTH_LONG);
                            toast.show();
                        } else {
                            Intent i = new Intent(this, SetRingtoneService.class);
                            i.putExtra("com.zenbetro.mp3.SetRingtoneService.AUDIO_ITEM", item);
                            i.putExtra("com.zenbetro.mp3.SetRingtoneService.AUDIO_FOLDER", playlist.getFolder());
                            i.putExtra("com.zenbetro.mp3.SetRingtoneService.RINGTONE_TYPE", type);
                            startService(i);
                        }
                } else {
                    Toast toast = Toast.makeText(this, R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG);
                    toast.show();
                }
            } else {
                Toast toast = Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG);
                toast.show();
            }
        } else {
            // getRingtoneTypeName throws for any type other than ringtone, notification and alarm;
            // the context menu passes only those three.
            String typeName = getRingtoneTypeName(type);
            Toast toast = Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage, typeName),
                    Toast.LENGTH_LONG);
            toast.show();
        }
    }
    
    /**
     * Asks the playlist manager to load the saved JSON playlist, passing maxAge as its maximum age
     * in milliseconds; the result is handled by PlaylistManagerReceiver when the manager
     * broadcasts it.
     */
    private void loadPlaylist(long maxAge) {
        // try to load a saved playlist
        Intent i = new Intent("com.zenbetro.mp3.Audio71350.PlaylistManager.action.LOAD", null, this,
                Audio71350_PlaylistManager.class);
        i.putExtra("com.zenbetro.mp3.PlaylistManager.extra.FILENAME", "Audio71350_playlist.json");
        i.putExtra("com.zenbetro.mp3.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(i);
    }
    
    /**
     * Binds the current playlist to the list, restores the saved scroll position and may start
     * playback. The first call creates a PlaylistAdapter; later calls point the existing adapter
     * at the current playlist. Nothing happens when list is null, though the restore below uses
     * getListView rather than the argument.
     */
    void refreshList(ListView list) {
        if (list != null) {
            
            if (getListAdapter() == null) {
                setListAdapter(new PlaylistAdapter(this, playlist, R.layout.audio_list_row_audio71350));
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter) getListAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(this.playlist);
                }
            }
            // listIndex and listTop are written by savePlaybackPosition in the activity's own
            // preferences; both default to 0, the top of the list.
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                int savedIndex = prefs.getInt("listIndex", 0);
                int savedTop = prefs.getInt("listTop", 0);
                getListView().setSelectionFromTop(savedIndex, savedTop);
            }
            // Auto-play runs once per sync request. Track 0 starts when the service wants to
            // auto-resume, or when it is idle and not already holding this playlist. The flag
            // stays set while the playlist or service is missing, so a later call can still act on
            // it.
            if (playlistNeedsSync && playlist != null && audioService != null) {
                boolean shouldPlay = false;
                boolean serviceHasPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isAutoResume()) {
                    shouldPlay = true;
                } else
                    if (audioService.isIdle() && !serviceHasPlaylist) {
                        shouldPlay = true;
                    }
                if (shouldPlay) {
                    playTrack(0);
                }
                playlistNeedsSync = false;
            }
        }
    }
    
    /**
     * Обновление иконки-индикатора shuffle
     * 
     * @param mode the PlaylistMode
     */
    void updateShuffleIndicator(PlaylistMode mode) {
        // Any mode other than SHUFFLE shows the off icon; a missing indicator view is skipped.
        ImageView indicator = (ImageView) findViewById(R.id.indicator_shuffle);
        if (indicator != null) {
            switch (mode) {
            
                case SHUFFLE:
                    indicator.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_indicator_shuffle_on));
                break;
                
                case SEQUENTIAL:
                default:
                    indicator.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_indicator_shuffle_off));
                break;
            }
        }
    }
    
    /**
     * Установка режима shuffle (вкл/откл)
     * 
     * @param mode режим shuffle
     */
    private void setShuffleMode(PlaylistMode mode, String toastMessage) {
        // The local list is reshuffled each time SHUFFLE is chosen.
        if (playlist != null) {
            playlist.setPlaylistMode(mode);
            if (mode == PlaylistMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist = null;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        // The service's list is shuffled separately only when its order differs from the freshly
        // shuffled local one; when both are in the same order, such as when the service holds this
        // very list, the service keeps that order.
        if (servicePlaylist != null) {
            servicePlaylist.setPlaylistMode(mode);
            if (mode == PlaylistMode.SHUFFLE) {
                boolean equivalent = false;
                if (playlist != null) {
                    equivalent = servicePlaylist.hasSameOrder(playlist);
                }
                if (!equivalent) {
                    servicePlaylist.shuffle();
                }
            }
        }
        updateShuffleIndicator(mode);
        // save new setting
        SharedPreferences prefs = getSharedPreferences("com.zenbetro.mp3.AudioActivity", MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor ed = prefs.edit();
            if (ed != null) {
                ed.putString("PLAYLIST_MODE", mode.name());
                ed.commit();
            }
        }
        // Menu paths pass null and stay silent; the indicator buttons pass a message.
        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }
    
    /**
     * Обновление иконки-индикатора repeat
     * 
     * @param mode RepeatMode
     */
    void updateRepeatIndicator(RepeatMode mode) {
        // ALL_TRACKS, ONE_TRACK and OFF each have their own icon; any other value shows the off
        // icon.
        ImageView indicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (indicator != null) {
            switch (mode) {
                case ALL_TRACKS:
                    indicator.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_indicator_repeat_all));
                break;
                case ONE_TRACK:
                    indicator.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_indicator_repeat_one));
                break;
                case OFF:
                default:
                    indicator
                            .setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_repeat_off));
                break;
            }
        }
    }
    
    /**
     * Applies the mode to the service and the local playlist, updates the indicator, stores the
     * name under REPEAT_MODE for getRepeatMode, and toasts only a non-empty message.
     */
    private void setRepeatMode(RepeatMode mode, String toastMessage) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.setRepeatMode(mode);
        }
        updateRepeatIndicator(mode);
        // save new setting
        SharedPreferences prefs = getSharedPreferences("com.zenbetro.mp3.AudioActivity", MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor ed = prefs.edit();
            if (ed != null) {
                ed.putString("REPEAT_MODE", mode.name());
                ed.commit();
            }
        }
        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }
    
    /**
     * Предотвращение накопления "напоминалок" (Toast)
     * 
     * @param message the message to display
     */
    private void showToast(String message) {
        // Null or empty messages are ignored. The Toast is created once with empty text and
        // afterwards only given new text and shown again, so quick taps replace the visible
        // message.
        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }
    
    /**
     * Shows one of the two buttons: pause when forPlaylist is true and the service holds this
     * playlist, play otherwise. Example: a Playing broadcast for this playlist passes true and
     * shows pause; a Stopped broadcast passes false and shows play.
     */
    void updatePlayPauseButtons(boolean forPlaylist) {
        boolean enablePause = false;
        if (forPlaylist && isServicePlayingPlaylist()) {
            enablePause = true;
        }
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (enablePause) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (enablePause) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }
    
    /**
     * Whether the cache service already holds a local file for the given uri.
     */
    boolean isFileCached(String uri) {
        // An unbound cache service or an empty uri returns false before getPath is called, so no
        // file check runs.
        return cacheService != null && uri != null && uri.length() > 0
                && new File(cacheService.getPath(uri)).exists();
    }
    
    /**
     * The current index is set first, so the list handed to the service already points at the
     * chosen track. The item is read from the list adapter, which must already be set. A null item
     * or an unbound service sends nothing.
     */
    private void playTrack(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }
        
        AudioItem item = (AudioItem) getListAdapter().getItem(position);
        if (item != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                // Pending state and auto-resume are cleared before the explicit play request,
                // which carries the track index.
                audioService.clearPendingState();
                audioService.setAutoResume(false);
                Intent i = new Intent(audioService.getPlayAction(), null, this,
                        audioService.getClass());
                i.putExtra("com.zenbetro.mp3.extra.TRACK_INDEX", position);
                startService(i);
                // clear title display until service broadcasts new play
                // state
                trackTitleView = null;
                // Without a connection, the same play intent is also used to bind; otherwise the
                // seek bar is refreshed at once.
                if (!serviceConnected) {
                    serviceBinding = true;
                    bindService(i, audioConnection, Context.BIND_AUTO_CREATE);
                } else {
                    updateSeekBar();
                }
            }
        }
    }
    
    /**
     * Hands a newly loaded playlist to the service, keeping the service's current item selected
     * when both lists describe the same tracks.
     */
    void syncServicePlaylist(Playlist newList) {
        // With no service playlist, the new list is handed over unchanged. When the service's list
        // equals the local one, index repair is skipped and only the player state is copied.
        if (audioService != null && newList != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.initialize();
                if (!servicePlaylist.isEqualTo(playlist)) {
                    // A service holding a different playlist keeps it: the method returns without
                    // calling setPlaylist.
                    if (!servicePlaylist.isSamePlaylist(newList)) {
                        return;
                    }
                    int selectedItem = servicePlaylist.getCurrentIndex();
                    // The stored index is trusted only when the new list holds the item actually
                    // playing there; otherwise it is found again.
                    if (selectedItem == -1
                            || !AudioItem.isSame(newList.getItem(selectedItem),
                                    audioService.getCurrentItem())) {
                        // Example: the service stores index 3 but is playing track X, which sits
                        // at index 5 in newList. getItem(3) is not X, so indexOf returns 5; if X
                        // were not found by identity, the uri lookup would be tried. A stored
                        // index of -1 goes straight to this lookup.
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            selectedItem = newList.indexOf(currentItem);
                            if (selectedItem == -1) {
                                selectedItem = newList.indexOfUri(currentItem.getUri());
                            }
                        } else {
                            selectedItem = -1;
                        }
                    }
                    // An index that is still -1 or out of range leaves newList's own current index
                    // as it was.
                    if (newList.isValidIndex(selectedItem)) {
                        newList.setCurrentIndex(selectedItem);
                    }
                }
                // Copies the service's play state into the list, so the rows show the same state
                // as the player.
                newList.setPlayerState(audioService.getState());
            }
            audioService.setPlaylist(newList);
            audioService.clearPendingState();
        }
    }
    
    /**
     * Установка текста общего времени проигрывания.
     * 
     * @param text the text to set
     */
    private void setTotalTimeText(String text) {
        // Looked up lazily; a layout without this view turns the call into a no-op.
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }
    
    private String getRingtoneTypeName(int type) {
        String typeName = "";
        // Maps a RingtoneManager type to its display name; any other type throws
        // IllegalArgumentException, so callers must pass one of the three.
        switch (type) {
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
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return typeName;
    }
    
    /**
     * Установка текста текущего времени.
     * 
     * @param text the text to set
     */
    void setCurrentTimeText(String text) {
        // The receivers and updateSeekBar send either 0:00 or a TimeFormatter string here.
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }
    
    final void setTrackTitle(String title) {
        // statusText is stored before the view check, so the text survives in the bundle and in
        // the receiver's no_track comparisons even when the view is absent.
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(statusText);
        }
    }
    
    /**
     * Builds an empty playlist with the folder, refresh mode and stored modes, and publishes it as
     * the manager's static playlist. It then sends an EXPAND request naming the four track
     * resource arrays, asking the manager to save the result to the JSON file. The spinner shown
     * here is hidden by PlaylistManagerReceiver on PLAYLIST_EXPANDED or an ERROR_EXPANDING status.
     */
    final void expandPlaylist() {
        final Intent i = new Intent("com.zenbetro.mp3.Audio71350.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio71350_PlaylistManager.class);
        Playlist newList = new PlaylistBuilder(this).setFolder("Audio71350/playlist_488280_503402_71350")
                .setRefreshMode(PlaylistRefreshMode.AUTOMATIC)
                .setPlaylistMode(getPlaylistMode())
                .setRepeatMode(getRepeatMode())
                .setOwner(getClass().getName())
                .build();
        if (newList != null) {
            // The static playlist must be set before the service is started, because the intent
            // carries only resource ids and the file name, not the list.
            Audio71350_PlaylistManager.setPlaylist(newList);
            i.putExtra("com.zenbetro.mp3.PlaylistManager.extra.FILES_RES_ID", R.array.Audio71350_track_files);
            i.putExtra("com.zenbetro.mp3.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio71350_track_titles);
            i.putExtra("com.zenbetro.mp3.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio71350_track_descriptions);
            i.putExtra("com.zenbetro.mp3.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio71350_track_types);
            i.putExtra("com.zenbetro.mp3.PlaylistManager.extra.FILENAME", "Audio71350_playlist.json");
            i.putExtra("com.zenbetro.mp3.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
            startService(i);
            showProgressIndicator();
        } else {
            // A null build shows a toast and falls back to binding whatever playlist is current.
            Toast toast = Toast.makeText(this, R.string.unable_to_expand_playlist, Toast.LENGTH_LONG);
            toast.show();
            // still show the bound list
            refreshList(getListView());
        }
    }
    
    /**
     * The stored preference comes first, defaulting to OFF. valueOf throws
     * IllegalArgumentException on an unknown stored name and never returns null. The fallback to
     * the playlist, then the service, then OFF is reached only if getSharedPreferences returns
     * null.
     */
    final RepeatMode getRepeatMode() {
        RepeatMode repeatMode = null;
        SharedPreferences prefs = getSharedPreferences("com.zenbetro.mp3.AudioActivity", MODE_PRIVATE);
        if (prefs != null) {
            repeatMode = RepeatMode.valueOf(prefs.getString("REPEAT_MODE",
                    RepeatMode.OFF.name()));
        }
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.getRepeatMode();
            } else
                if (audioService != null) {
                    repeatMode = audioService.getRepeatMode();
                } else {
                    repeatMode = RepeatMode.OFF;
                }
        }
        return repeatMode;
    }
    
    /**
     * Same order as getRepeatMode, with PLAYLIST_MODE as the key and SEQUENTIAL as the default and
     * final fallback.
     */
    final PlaylistMode getPlaylistMode() {
        PlaylistMode playlistMode = null;
        SharedPreferences prefs = getSharedPreferences("com.zenbetro.mp3.AudioActivity", MODE_PRIVATE);
        if (prefs != null) {
            playlistMode = PlaylistMode.valueOf(prefs.getString(
                    "PLAYLIST_MODE", PlaylistMode.SEQUENTIAL.name()));
        }
        if (playlistMode == null) {
            if (playlist != null) {
                playlistMode = playlist.getPlaylistMode();
            } else
                if (audioService != null) {
                    playlistMode = audioService.getPlaylistMode();
                } else {
                    playlistMode = PlaylistMode.SEQUENTIAL;
                }
        }
        return playlistMode;
    }
    
    /**
     * Records the first visible row and its pixel offset, so refreshList can restore the scroll
     * with setSelectionFromTop. Example: row 7 scrolled 24 px above the top stores listIndex 7 and
     * listTop -24. An empty list has no child, so top falls back to 0.
     */
    private void savePlaybackPosition() {
        int index = getListView().getFirstVisiblePosition();
        View v = getListView().getChildAt(0);
        int top = (v == null) ? 0 : v.getTop();
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor ed = prefs.edit();
            if (ed != null) {
                ed.putInt("listIndex", index);
                ed.putInt("listTop", top);
                // Player state and current index are stored only when a playlist exists.
                if (playlist != null) {
                    ed.putString("playerState", playlist.getPlayerState().name());
                    ed.putInt("currentTrack", playlist.getCurrentIndex());
                }
                ed.commit();
            }
        }
    }
    
    /**
     * @return true if the service is bound and its playlist is the local playlist
     */
    final boolean isServicePlayingPlaylist() {
        return audioService != null && playlist != null
                && playlist.isSamePlaylist(audioService.getPlaylist());
    }
    
    /**
     * Returns false only when the device reports no phone radio.
     */
    private boolean isPhoneDevice() {
        // A null TelephonyManager leaves the default true.
        boolean result = true;
        TelephonyManager telephony = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (telephony != null) {
            int type = telephony.getPhoneType();
            if (type == TelephonyManager.PHONE_TYPE_NONE) {
                result = false;
            }
        }
        return result;
    }
    
    /**
     * Builds the text for a plain-text ACTION_SEND. A prepared service supplies its now-playing
     * text, skipping the no_track placeholder, plus the current item's uri when it has a link.
     * Otherwise the local current item is described. Anything still empty falls back to the
     * listening_to text with the app title.
     */
    private Intent createShareIntent() {
        Intent intent = null;
        String message = "";
        if (audioService != null && audioService.isPrepared()) {
            String playingText = audioService.getNowPlayingText();
            if (playingText != null && playingText.length() > 0 &&
                    !playingText.equals(getString(R.string.no_track))) {
                message = getString(R.string.listening_to, playingText);
            }
            AudioItem item = audioService.getCurrentItem();
            if (item != null && item.hasLink()) {
                if (message.length() > 0) {
                    message += " ";
                }
                message += item.getUri();
            }
        } else {
            // A current index of -1 means no track is selected, so nothing is described.
            if (playlist != null && playlist.getCurrentIndex() != -1) {
                message = describeItem(playlist.getCurrentItem());
            }
        }
        if (message.length() == 0) {
            message = getString(R.string.listening_to,
                    ActionBarHelper.getAppTitle(this, themeId));
        }
        intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TEXT, message);
        return intent;
    }
    
    /**
     * When the menu is not built yet, progressPending records the request and onCreateOptionsMenu
     * shows the spinner later.
     */
    private void showProgressIndicator() {
        if (refreshMenuItem != null) {
            refreshMenuItem.setActionView(R.layout.actionbar_indeterminate_progress);
            progressPending = false;
        } else {
            progressPending = true;
        }
    }
    
    /**
     * Also clears progressPending, so a spinner requested before the menu existed is dropped.
     */
    final void hideProgressIndicator() {
        if (refreshMenuItem != null) {
            refreshMenuItem.setActionView(null);
        }
        progressPending = false;
    }
    
    /**
     * Always looks the bar up again, since onStop nulls it. The bar is disabled unless the service
     * holds this playlist. When the track is prepared, max becomes the duration, and progress and
     * both time labels follow the service, with -1 shown as 0:00. While playing, seekRunnable is
     * posted one second later.
     */
    final void updateSeekBar() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService == null || !isServicePlayingPlaylist()) {
                seekBar.setEnabled(false);
            } else {
                seekBar.setEnabled(true);
                if (audioService.isPrepared()) {
                    int duration = audioService.getDuration();
                    seekBar.setMax(duration);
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
                    // Duration is read again for the total label; a value of -1 shows 0:00.
                    duration = audioService.getDuration();
                    if (duration != -1) {
                        setTotalTimeText(TimeFormatter.format(duration));
                    } else {
                        setTotalTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        // keep updating the seek bar
                        seekBar.postDelayed(seekRunnable, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                // A new listener is attached on each call, replacing the previous one.
                seekBar.setOnSeekBarChangeListener(new ProgressSeekListenerAlt(Audio71350.this));
                // Button state follows isPlaying, so a prepared but paused track shows play.
                updatePlayPauseButtons(audioService.isPlaying());
            }
        }
    }
    
    /**
     * The playlist is published to the manager before the SAVE request starts; the intent names
     * only the JSON file.
     */
    final void savePlaylist() {
        Intent i = new Intent("com.zenbetro.mp3.Audio71350.PlaylistManager.action.SAVE", null, this,
                Audio71350_PlaylistManager.class);
        i.putExtra("com.zenbetro.mp3.PlaylistManager.extra.FILENAME", "Audio71350_playlist.json");
        Audio71350_PlaylistManager.setPlaylist(playlist);
        startService(i);
    }
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }
    
    @Override
    public void onBackPressed() {
        // ActivityTracker is notified before the default back handling runs.
        ActivityTracker.onBackPressed(this);
        super.onBackPressed();
    }
    
    @Override
    public void onClick(View v) {
        // Dispatches the control buttons by view id. Playback actions go to the service as start
        // intents built from the action names it reports, and nothing is sent while it is unbound.
        if (v != null) {
            int id = v.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    // play the playlist
                    audioService.setPlaylist(playlist);
                    audioService.clearPendingState();
                    Intent i = new Intent(audioService.getPlayAction(), null, this,
                            audioService.getClass());
                    // Resumes from the playlist's current index, or index 0 without a playlist.
                    i.putExtra("com.zenbetro.mp3.extra.TRACK_INDEX",
                            playlist != null ? playlist.getCurrentIndex() : 0);
                    i.putExtra("com.zenbetro.mp3.extra.PLAYER_TYPE", 0);
                    startService(i);
                    Analytics.trackEvent("Audio", "Play", "Audio71350");
                }
            } else
                if (id == R.id.pause) {
                    if (audioService != null) {
                        Intent i = new Intent(audioService.getPauseAction(), null,
                                this, audioService.getClass());
                        startService(i);
                    }
                } else
                    if (id == R.id.stop) {
                        if (audioService != null) {
                            Intent i = new Intent(audioService.getStopAction(), null,
                                    this, audioService.getClass());
                            startService(i);
                        }
                    } else
                        if (id == R.id.prev) {
                            // When the service holds this playlist, it moves to the previous track
                            // itself; otherwise only the local cursor moves and the rows are
                            // redrawn, without starting playback.
                            if (isServicePlayingPlaylist()) {
                                Intent i = new Intent(audioService.getPreviousAction(), null,
                                        this, audioService.getClass());
                                startService(i);
                            } else {
                                if (playlist != null) {
                                    playlist.moveToPrevious();
                                    BaseAdapter adapter = (BaseAdapter) getListAdapter();
                                    if (adapter != null) {
                                        adapter.notifyDataSetChanged();
                                    }
                                }
                                else {
                                    Toast toast = Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG);
                                    toast.show();
                                }
                            }
                        } else
                            if (id == R.id.next) {
                                // Same split as prev; the local list is asked for a manual
                                // advance.
                                if (isServicePlayingPlaylist()) {
                                    Intent i = new Intent(audioService.getNextAction(),
                                            null, this, audioService.getClass());
                                    startService(i);
                                } else {
                                    if (playlist != null) {
                                        playlist.moveToNext(AdvanceMode.MANUAL);
                                        BaseAdapter adapter = (BaseAdapter) getListAdapter();
                                        if (adapter != null) {
                                            adapter.notifyDataSetChanged();
                                        }
                                    }
                                    else {
                                        Toast toast = Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG);
                                        toast.show();
                                    }
                                }
                            } else
                                if (id == R.id.indicator_shuffle_box) {
                                    // Toggles on the stored mode rather than the playlist's, so it
                                    // works before any playlist exists.
                                    if (getPlaylistMode() == PlaylistMode.SEQUENTIAL) {
                                        setShuffleMode(PlaylistMode.SHUFFLE,
                                                getString(R.string.audio_shuffle_is_on));
                                    } else {
                                        setShuffleMode(PlaylistMode.SEQUENTIAL,
                                                getString(R.string.audio_shuffle_is_off));
                                    }
                                } else if (id == R.id.indicator_repeat_box) {
                                    // Cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a
                                    // toast for each step.
                                    RepeatMode mode = getRepeatMode();
                                    switch (mode) {
                                        case ALL_TRACKS: {
                                            setRepeatMode(RepeatMode.OFF,
                                                    getString(R.string.repeat_is_off));
                                        }
                                        break;
                                        case OFF: {
                                            setRepeatMode(RepeatMode.ONE_TRACK,
                                                    getString(R.string.repeating_current_song));
                                        }
                                        break;
                                        case ONE_TRACK: {
                                            setRepeatMode(RepeatMode.ALL_TRACKS,
                                                    getString(R.string.repeating_all_songs));
                                        }
                                        break;
                                    }
                                }
        }
    }
    
    @Override
    public boolean onContextItemSelected(android.view.MenuItem item) {
        // Menu items carry the adapter position as their id and the action code as their group, as
        // added in onCreateContextMenu; the offset turns the position into a playlist index. An id
        // of -1 and unknown groups go to the superclass.
        boolean ok = true;
        int itemId = item.getItemId();
        if (itemId != -1) {
            int position = itemId + positionOffset;
            int action = item.getGroupId();
            switch (action) {
            
                case 1: // set as ringtone
                    if (ringtoneMenuEnabled) {
                        setAsRingtone(position, RingtoneManager.TYPE_RINGTONE);
                    }
                break;
                
                case 2: // set as notification sound
                    if (notificationMenuEnabled) {
                        setAsRingtone(position, RingtoneManager.TYPE_NOTIFICATION);
                    }
                break;
                
                case 3: // set as alarm sound
                    if (alarmMenuEnabled) {
                        setAsRingtone(position, RingtoneManager.TYPE_ALARM);
                    }
                break;
                
                case 4: // share
                    if (shareMenuEnabled) {
                        Intent i = null;
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(position);
                            if (audioItem != null) {
                                String message = describeItem(audioItem);
                                if (message.length() == 0) {
                                    message = getString(R.string.listening_to,
                                            ActionBarHelper.getAppTitle(this, themeId));
                                }
                                i = new Intent(Intent.ACTION_SEND);
                                i.setType("text/plain");
                                i.putExtra(android.content.Intent.EXTRA_TEXT, message);
                            } else {
                                Toast toast = Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                        Toast.LENGTH_LONG);
                                toast.show();
                            }
                        } else {
                            Toast toast = Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG);
                            toast.show();
                        }
                        if (i != null) {
                            startActivity(i);
                        }
                    }
                break;
                
                // Only stores the item and opens the progress dialog; onPrepareDialog starts the
                // actual lookup from pendingItem.
                case 6: // track info
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            audioItem.getSource().isLiveStream();
                            pendingItem = audioItem;
                            showDialog(DIALOG_GET_TRACK_INFO);
                        }
                    }
                break;
                
                // Downloads are offered only for downloadable, non-live items. A bound cache
                // service is called directly; otherwise a DOWNLOAD intent is started, with
                // AUTOPLAY true here and false for a plain download.
                case 11: // download and play
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null && audioItem.isDownloadable() &&
                                !audioItem.getSource().isLiveStream()) {
                            if (cacheService != null) {
                                cacheService.download(audioItem.getUri(), false, true);
                            } else {
                                Intent i = new Intent(
                                        "com.zenbetro.mp3.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(),
                                        AudioCacheService.class);
                                i.putExtra("com.zenbetro.mp3.extra.FROM_URI", audioItem.getUri());
                                i.putExtra("com.zenbetro.mp3.extra.AUTOPLAY", true);
                                startService(i);
                            }
                            Analytics.trackEvent("Audio", "Play", "Audio71350");
                        }
                    }
                break;
                
                case 12: // download
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null && audioItem.isDownloadable() &&
                                !audioItem.getSource().isLiveStream()) {
                            if (cacheService != null) {
                                cacheService.download(audioItem.getUri(), false, false);
                            } else {
                                Intent i = new Intent(
                                        "com.zenbetro.mp3.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(),
                                        AudioCacheService.class);
                                i.putExtra("com.zenbetro.mp3.extra.FROM_URI", audioItem.getUri());
                                i.putExtra("com.zenbetro.mp3.extra.AUTOPLAY", false);
                                startService(i);
                            }
                        }
                    }
                break;
                // Cancelling needs the bound cache service; without it nothing happens.
                case 13: // cancel
                    if (playlist != null && cacheService != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            cacheService.cancelDownload(audioItem.getUri());
                        }
                    }
                break;
                // Groups 14 and 15 do the same thing.
                case 14: // play track
                    playTrack(position);
                    Analytics.trackEvent("Audio", "Play", "Audio71350");
                break;
                case 15: // play track
                    playTrack(position);
                    Analytics.trackEvent("Audio", "Play", "Audio71350");
                break;
                // Pause, stop and reset act on the service only when it holds this playlist and
                // the chosen row is the current track.
                case 16: // pause track
                    if (audioService != null && playlist != null) {
                        boolean serviceHasPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                        if (serviceHasPlaylist && playlist.isCurrentIndex(position)) {
                            audioService.clearPendingState();
                            audioService.setAutoResume(false);
                            Intent i = new Intent(audioService.getPauseAction(),
                                    null, this, audioService.getClass());
                            startService(i);
                        }
                    }
                break;
                case 17: // stop track
                    if (audioService != null && playlist != null) {
                        boolean serviceHasPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                        if (serviceHasPlaylist && playlist.isCurrentIndex(position)) {
                            audioService.clearPendingState();
                            audioService.setAutoResume(false);
                            Intent i = new Intent(audioService.getStopAction(),
                                    null, this, audioService.getClass());
                            startService(i);
                        }
                    }
                break;
                // For the current track, reset seeks the service to 0 and, when a cache service is
                // bound, zeroes its stored progress; for another row, only the cached progress is
                // zeroed. Rows are redrawn when either happened.
                case 18: // reset track
                    if (audioService != null && playlist != null) {
                        boolean serviceHasPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                        boolean changed = false;
                        if (serviceHasPlaylist && playlist.isCurrentIndex(position)) {
                            audioService.clearPendingState();
                            audioService.setAutoResume(false);
                            audioService.seekTo(0);
                            if (cacheService != null) {
                                cacheService.setProgress(playlist
                                        .getUri(position), 0);
                            }
                            changed = true;
                        } else
                            if (cacheService != null) {
                                cacheService.setProgress(playlist.getUri(position),
                                        0);
                                changed = true;
                            }
                        if (changed) {
                            BaseAdapter baseAdapter = (BaseAdapter) getListAdapter();
                            if (baseAdapter != null) {
                                baseAdapter.notifyDataSetChanged();
                            }
                        }
                    }
                break;
                // Deletion goes through the bound cache service or, when it is unbound, through a
                // DELETE intent.
                case 19: // delete
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            if (cacheService != null) {
                                cacheService.deleteCachedFile(audioItem.getUri());
                            } else {
                                Intent i = new Intent("com.zenbetro.mp3.AudioCache.action.DELETE",
                                        null, getApplicationContext(),
                                        AudioCacheService.class);
                                i.putExtra("com.zenbetro.mp3.extra.FROM_URI", audioItem.getUri());
                                startService(i);
                            }
                        }
                    }
                break;
                default:
                    ok = super.onContextItemSelected(item);
            }
        } else {
            ok = super.onContextItemSelected(item);
        }
        return ok;
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // The music controls stub is inflated before the control lookups below; if inflation
        // yields nothing, the stub is hidden.
        setContentView(R.layout.audio_list);
        ViewStub controls = (ViewStub) findViewById(R.id.music_controls);
        if (controls != null) {
            controls.setLayoutResource(R.layout.music_controls);
            // An inflated id of NO_ID means the inflated layout keeps its own id and does not take
            // the stub's.
            controls.setInflatedId(ViewStub.NO_ID);
            View controls2 = controls.inflate();
            if (controls2 == null) {
                controls.setVisibility(View.GONE);
            } else {
                TextView statusText = (TextView) controls2.findViewById(R.id.track_title);
                if (statusText != null) {
                    try {
                        // ColorParser may throw IllegalArgumentException; it is ignored, so the
                        // title keeps its layout color.
                        statusText.setTextColor(ColorParser.parseColor("#bebebe"));
                    } catch (IllegalArgumentException e) {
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
        
        ImageButton button = (ImageButton) findViewById(R.id.prev);
        if (button != null) {
            button.setOnClickListener(this);
        }
        
        button = (ImageButton) findViewById(R.id.next);
        if (button != null) {
            button.setOnClickListener(this);
        }
        
        View box = findViewById(R.id.indicator_shuffle_box);
        if (box != null) {
            box.setOnClickListener(this);
        }
        
        box = findViewById(R.id.indicator_repeat_box);
        if (box != null) {
            box.setOnClickListener(this);
        }
        
        Analytics.init(this);
        
        // Resolved only once per instance.
        if (themeId == -1) {
            themeId = ActionBarHelper.getThemeId(this);
        }
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            ActionBarHelper.setDisplayOptions(actionBar, false, themeHelper.shouldUseHomeAsUp(this, "classic"));
            ActionBarHelper.applyTheme(this, actionBar, themeId);
        }
        
        ListView listView = getListView();
        registerForContextMenu(listView);
        
        backgroundImage = (ImageView) findViewById(R.id.background_image);
        if (backgroundImage != null) {
            ImageLoader.loadImage(backgroundImage, getResources(), R.drawable.audio71350_background_image);
        }
        View background = findViewById(R.id.background_frosting);
        if (background != null) {
            background.setBackgroundColor(0x7F333333);
        }
        
        boolean receiversOnly = false;
        // State restore: receiversOnly is true when a track-info fetch or dialog was in progress,
        // which makes the playlist load below use a max age of 0.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            receiversOnly = pendingItem != null || showingTrackInfo;
            infoTitle = savedInstanceState.getString("TrackInfoTitle");
            infoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            infoArtist = savedInstanceState.getString("TrackInfoArtist");
            infoYear = savedInstanceState.getString("TrackInfoYear");
            infoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            infoDescription = savedInstanceState.getString("TrackInfoDescription");
            scrollYPosition = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // Puts the restored title back into both statusText and the view.
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        playlistNeedsSync = false;
        
        // When the manager is not already loading or expanding, the arrays decide the route. A
        // non-expandable playlist is built here and bound at once. An expandable one is requested
        // from the saved file with a max age of 24 hours (86,400,000 ms), or 0 after a track-info
        // restore.
        if (!Audio71350_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable =
                    Playlist.isExpandable(this, R.array.Audio71350_track_types,
                            R.array.Audio71350_track_files);
            if (!playlistExpandable) {
                // not expandable; build the playlist directly
                playlist = new PlaylistBuilder(this)
                        .setFolder("Audio71350/playlist_488280_503402_71350")
                        .setTracks(this,
                                R.array.Audio71350_track_files,
                                R.array.Audio71350_track_titles,
                                R.array.Audio71350_track_descriptions,
                                R.array.Audio71350_track_types)
                        .setRefreshMode(PlaylistRefreshMode.AUTOMATIC)
                        .setPlaylistMode(getPlaylistMode())
                        .setRepeatMode(getRepeatMode())
                        .setOwner(getClass().getName())
                        .build();
                refreshList(listView);
            } else {
                needRefreshAction = true;
                loadPlaylist(receiversOnly ? 0 : 24 * 3600 * 1000);
            }
        } else {
            // The manager is busy, and its result is handled by PlaylistManagerReceiver.
            // Expandability is re-read only on a fresh start, because a restore already brought it
            // from the bundle, and the spinner is shown while expansion runs.
            if (savedInstanceState == null) {
                playlistExpandable =
                        Playlist.isExpandable(this,
                                R.array.Audio71350_track_types,
                                R.array.Audio71350_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Audio71350_PlaylistManager.isExpanding(this)) {
                showProgressIndicator();
            }
        }
        // Hardware volume keys adjust the music stream while this activity is in front.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
        ActivityTracker.onActivityCreated(this);
        ActivityTracker2.register(this);
        
        // used to determine current rotation
        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }
        
    }
    
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        // menuInfo is cast to AdapterContextMenuInfo, which holds because the menu is registered
        // for the list view in onCreate.
        super.onCreateContextMenu(menu, v, menuInfo);
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
        int position = info.position + positionOffset;
        AudioItem audioItem = null;
        if (playlist != null && playlist.isValidIndex(position)) {
            audioItem = playlist.getItem(position);
            if (audioItem != null) {
                menu.setHeaderTitle(audioItem.getTitle());
                // Items are added with the action code as group and the raw adapter position as
                // id; onContextItemSelected adds positionOffset again.
                menu.add(6, info.position, 0, R.string.audio_context_menu_track_info);
                
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry is offered only on devices with a phone radio; setAsRingtone
            // repeats that check.
            if (ringtoneMenuEnabled && isPhoneDevice()) {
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
    
    @Override
    protected Dialog onCreateDialog(int id) {
        // Dialogs are created once per id and refreshed in onPrepareDialog each time they are
        // shown.
        Dialog dialog = null;
        switch (id) {
            case DIALOG_ABOUT: {
                dialog = DialogFactory.createDialog(this);
            }
            break;
            case DIALOG_TRACK_INFO: {
                // The inflated view is kept in trackInfoView, so onPrepareDialog can fill it and
                // onSaveInstanceState can read its scroll offset.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new ClearTrackInfoFlagOnClickAlt(this))
                        .setOnCancelListener(new ClearTrackInfoFlagOnCancelAlt(this))
                        .create();
            }
            break;
            case DIALOG_GET_TRACK_INFO: {
                // Indeterminate progress dialog shown while track info is fetched; cancelling it
                // goes to CancelTrackInfoOnCancelAlt.
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new CancelTrackInfoOnCancelAlt(this));
            }
            break;
            default: {
                dialog = super.onCreateDialog(id);
            }
        }
        return dialog;
    }
    

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater mi = getSupportMenuInflater();
        mi.inflate(R.menu.audio_list_options_menu, menu);
        // The share intent is built once here, so its text reflects playback at the time the menu
        // is created.
        if (showShareAction) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                ShareActionProvider sp = (ShareActionProvider) item.getActionProvider();
                if (sp != null) {
                    sp.setShareHistoryFileName("share_history.xml");
                    sp.setShareIntent(createShareIntent());
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        ActionBarHelper.addMenuItems(mi, menu);
        // refreshMenuItem is kept only when a refresh action is needed; a spinner requested
        // earlier is shown now that the item exists.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressPending) {
                showProgressIndicator();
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
        // Cancels a running info fetch with interruption; the pending item, the service reference
        // and the background image's drawables are dropped next.
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        if (pendingItem != null) {
            pendingItem = null;
        }
        audioService = null;
        if (backgroundImage != null) {
            backgroundImage.setImageDrawable(null);
            backgroundImage.setBackgroundDrawable(null);
            backgroundImage = null;
        }
    }
    
    @Override
    protected void onListItemClick(ListView parent, View view, int position, long id) {
        // Negative indexes are ignored; any other index starts that track.
        int index = position + positionOffset;
        if (index >= 0) {
            playTrack(index);
            Analytics.trackEvent("Audio", "Play", "Audio71350");
        }
        super.onListItemClick(parent, view, position, id);
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean ok = true;
        // Items left with ok false are passed to ActionBarHelper and then to the superclass.
        switch (item.getItemId()) {
            case R.id.stop: {
                if (audioService != null) {
                    Intent i = new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass());
                    startService(i);
                }
            }
            break;
            case R.id.refresh: {
                // The scroll position is saved before expanding, so refreshList can restore it
                // after the new list arrives.
                savePlaybackPosition();
                expandPlaylist();
                Analytics.trackEvent("Audio", "Refresh", "Audio71350");
                Analytics.reportEvent("Audio", "Refresh", null);
            }
            break;
            case R.id.share: {
                startActivity(createShareIntent());
            }
            break;
            // The shuffle items change the mode silently and still leave ok false, so the item is
            // passed on.
            case R.id.shuffle_mode_on: {
                setShuffleMode(PlaylistMode.SHUFFLE, null);
                ok = false;
            }
            break;
            case R.id.shuffle_mode_off: {
                setShuffleMode(PlaylistMode.SEQUENTIAL, null);
                ok = false;
            }
            break;
            case R.id.repeat_mode_off: {
                // Repeat items need a playlist; without one, the item is passed on unhandled.
                if (playlist != null) {
                    setRepeatMode(RepeatMode.OFF, null);
                } else {
                    ok = false;
                }
            }
            break;
            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    setRepeatMode(RepeatMode.ONE_TRACK, null);
                } else {
                    ok = false;
                }
            }
            break;
            case R.id.repeat_mode_all: {
                if (playlist != null) {
                    setRepeatMode(RepeatMode.ALL_TRACKS, null);
                } else {
                    ok = false;
                }
            }
            break;
            case R.id.goto_current_track: {
                Toast toast = Toast.makeText(this, R.string.no_current_track,
                        Toast.LENGTH_LONG);
                toast.show();
            }
            break;
            default: {
                ok = false;
            }
        }
        if (!ok) {
            ok = ActionBarHelper.handleMenuItem(this, item);
        }
        if (!ok) {
            ok = super.onOptionsItemSelected(item);
        }
        return ok;
    }
    
    @Override
    protected void onPause() {
        ActivityTracker.onActivityPaused(this);
        super.onPause();
        // Saves scroll position and player state to the activity's preferences each time the
        // screen leaves the foreground.
        savePlaybackPosition();
        configChanging = false;
    }
    
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        // The info dialog is filled from the info fields only while showingTrackInfo is set and
        // the view exists.
        if (id == DIALOG_TRACK_INFO) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleView != null) {
                    // A missing or empty title shows the track_has_no_title text.
                    if (infoTitle != null && infoTitle.length() > 0) {
                        titleView.setText(infoTitle);
                    } else {
                        titleView.setText(getString(R.string.track_has_no_title));
                    }
                }
                // artist
                View heading = trackInfoView.findViewById(R.id.artist_heading);
                View line = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                // Each section (artist, album, year, shoutcast, description) shows its heading,
                // divider and text only when the value is non-empty and hides all three otherwise,
                // so empty fields leave no gap.
                if (infoArtist != null && infoArtist.length() > 0) {
                    if (heading != null)
                    {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null) {
                        artistText.setText(infoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (artistText != null) {
                        artistText.setVisibility(View.GONE);
                    }
                }
                // album
                heading = trackInfoView.findViewById(R.id.album_heading);
                line = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (infoAlbum != null && infoAlbum.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (albumText != null) {
                        albumText.setText(infoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (albumText != null) {
                        albumText.setVisibility(View.GONE);
                    }
                }
                // year
                heading = trackInfoView.findViewById(R.id.year_heading);
                line = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (infoYear != null && infoYear.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (yearText != null) {
                        yearText.setText(infoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (yearText != null) {
                        yearText.setVisibility(View.GONE);
                    }
                }
                // shoutcast
                heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                line = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (infoShoutcast != null && infoShoutcast.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setText(infoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setVisibility(View.GONE);
                    }
                }
                // description
                heading = trackInfoView.findViewById(R.id.description_heading);
                line = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (infoDescription != null && infoDescription.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(infoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // The runnable is posted, so it runs after the dialog lays out the new
                            // description.
                            scrollView.post(new ScrollToTopRunnableAlt(this, scrollView));
                        }
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setVisibility(View.GONE);
                    }
                }
            }
        } else
            if (id == DIALOG_GET_TRACK_INFO) {
                // Dispatches by source: live streams use InfoFetchTask on the uri, assets use
                // AssetInfoTask on the opened asset file, and other items use RemoteInfoTask on
                // the uri. Results reach the activity through the callback objects.
                AudioItem item = pendingItem;
                if (item != null) {
                    if (item.getSource().isLiveStream() == true) {
                        pendingItem = item;
                        TrackInfoStreamCallback callback =
                                new TrackInfoStreamCallback(this, item);
                        infoTask = new InfoFetchTask(callback);
                        ((InfoFetchTask) infoTask).execute(item.getUri());
                    } else {
                        pendingItem = item;
                        TrackInfoMetadataCallback2 callback =
                                new TrackInfoMetadataCallback2(this, item);
                        if (item.isAsset()) {
                            infoTask = new AssetInfoTask(callback);
                            try {
                                String path = item.getUri();
                                // The asset path is folder/uri, using the playlist folder or the
                                // fixed folder when there is no playlist; an empty folder leaves
                                // the bare uri.
                                String folder = playlist != null ? playlist.getFolder() : "Audio71350/playlist_488280_503402_71350";
                                if (folder != null && !"".equals(folder)) {
                                    path = folder + "/" + path;
                                }
                                ((AssetInfoTask) infoTask).execute(getAssets().openFd(path));
                            } catch (IOException e) {
                                // A missing asset clears the task and the pending item and posts
                                // the fallback runnable with the item.
                                e.printStackTrace();
                                infoTask = null;
                                pendingItem = null;
                                if (uiHandler != null) {
                                    uiHandler.post(new TrackInfoFallbackForAudioAlt(this, item));
                                }
                            }
                        } else {
                            infoTask = new RemoteInfoTask(callback);
                            ((RemoteInfoTask) infoTask).execute(item.getUri());
                        }
                    }
                } else {
                    // With no pending item, a failure toast runnable is posted and the error is
                    // reported to analytics.
                    if (uiHandler != null) {
                        uiHandler.post(new TrackInfoFailureToastRunnable(this));
                    }
                    Analytics.reportEvent("Audio", "Show Track Info", "Error (AudioItem null)");
                }
            } else
                if (id == DIALOG_ABOUT) {
                    DialogFactory.prepareDialog(dialog);
                }
    }
    

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Checks the submenu entries that match the stored shuffle and repeat modes each time the
        // menu is shown.
        MenuItem menuItem = menu.findItem(R.id.shuffle_mode);
        if (menuItem != null) {
            SubMenu subMenu = menuItem.getSubMenu();
            if (subMenu != null) {
                if (getPlaylistMode() == PlaylistMode.SEQUENTIAL) {
                    menuItem = subMenu.findItem(R.id.shuffle_mode_off);
                } else {
                    menuItem = subMenu.findItem(R.id.shuffle_mode_on);
                }
                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }
        menuItem = menu.findItem(R.id.repeat_mode);
        if (menuItem != null) {
            SubMenu subMenu = menuItem.getSubMenu();
            if (subMenu != null) {
                int subItem = 0;
                RepeatMode mode = getRepeatMode();
                switch (mode) {
                    case ALL_TRACKS: {
                        subItem = R.id.repeat_mode_all;
                    }
                    break;
                    case OFF: {
                        subItem = R.id.repeat_mode_off;
                    }
                    break;
                    case ONE_TRACK: {
                        subItem = R.id.repeat_mode_single;
                    }
                    break;
                    default:
                        subItem = R.id.repeat_mode_off;
                    break;
                }
                menuItem = subMenu.findItem(subItem);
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
        // Only expandable playlists are refreshed here: a manager status of EXPANDED triggers a
        // new expansion, SAVED a load with a 24-hour max age, and any other status nothing.
        if (playlistExpandable) {
            ActivityTracker.onRestart();
            PlaylistStatus status = Audio71350_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(24 * 3600 * 1000);
            }
        }
    }
    
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // contains playlist scroll state
        listState = savedInstanceState.getParcelable("listState");
        
    }
    
    @Override
    protected void onResume() {
        super.onResume();
        if (listState != null) {
            // Applied once and then cleared, so later resumes do not jump back to the saved
            // scroll.
            getListView().onRestoreInstanceState(listState);
            listState = null;
        }
        ActivityTracker.onActivityResumed(this);
    }
    
    @Override
    public Object onRetainNonConfigurationInstance() {
        // Marks a configuration change in progress; onPause clears it.
        configChanging = true;
        return super.onRetainNonConfigurationInstance();
    }
    
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // onCreate reads back the keys written here, except listState, which
        // onRestoreInstanceState reads.
        listState = getListView().onSaveInstanceState();
        outState.putParcelable("listState", listState);
        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The info dialog's scroll offset is saved only while that dialog is showing.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                scrollYPosition = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", scrollYPosition);
            }
        }
        outState.putString("TrackInfoTitle", infoTitle);
        outState.putString("TrackInfoAlbum", infoAlbum);
        outState.putString("TrackInfoArtist", infoArtist);
        outState.putString("TrackInfoYear", infoYear);
        outState.putString("TrackInfoShoutcast", infoShoutcast);
        outState.putString("TrackInfoDescription", infoDescription);
        outState.putBoolean("StartProgressWhenActionReady", progressPending);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }
    
    @Override
    protected void onStart() {
        super.onStart();
        ActivityTracker.onActivityStarted(this);
        
        ActionBar actionBar = getSupportActionBar();
        ActionBarHelper.updateTheme(actionBar, themeId);
        
        streamMode = PodcastPreferences.getStreamType(this);
        
        // Binds with a START action only when neither connected nor already binding.
        if (!serviceConnected && !serviceBinding) {
            serviceBinding = true;
            Intent i = new Intent("com.zenbetro.mp3.audio.action.START", null, this,
                    AudioService.class);
            i.putExtra("com.zenbetro.mp3.extra.PLAYER_TYPE", 0);
            bindService(i, audioConnection, Context.BIND_AUTO_CREATE);
        }
        // Receivers are registered here and removed in onStop, so broadcasts are handled only
        // between the two.
        if (audioReceiver == null) {
            IntentFilter audioServiceFilter = new IntentFilter("com.zenbetro.mp3.broadcast.STATE_CHANGED");
            audioServiceFilter.addAction("com.zenbetro.mp3.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioServiceFilter.addAction("com.zenbetro.mp3.broadcast.POSITION_CHANGED");
            audioServiceFilter.addAction("com.zenbetro.mp3.broadcast.TRACK_CHANGED");
            audioServiceFilter.addAction("com.zenbetro.mp3.broadcast.ERROR");
            audioServiceFilter.addCategory(Intent.CATEGORY_DEFAULT);
            
            audioReceiver = new Audio71350$AudioServiceReceiver(this);
            if (audioReceiver != null) {
                registerReceiver(audioReceiver, audioServiceFilter);
            }
            
        }
        if (ringtoneReceiver == null) {
            IntentFilter ringtoneFilter = new IntentFilter("com.zenbetro.mp3.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("com.zenbetro.mp3.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
            
            ringtoneReceiver = new Audio71350$SetRingtoneReceiver(this);
            if (ringtoneReceiver != null) {
                registerReceiver(ringtoneReceiver, ringtoneFilter);
            }
            
        }
        if (playlistReceiver == null) {
            IntentFilter playlistFilter = new IntentFilter(
                    "com.zenbetro.mp3.Audio71350.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistFilter.addAction("com.zenbetro.mp3.Audio71350.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistFilter.addAction("com.zenbetro.mp3.Audio71350.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistFilter.addAction("com.zenbetro.mp3.Audio71350.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistFilter.addAction("com.zenbetro.mp3.Audio71350.PlaylistManager.broadcast.ERROR");
            playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);
            
            playlistReceiver = new Audio71350$PlaylistManagerReceiver(this);
            if (playlistReceiver != null) {
                registerReceiver(playlistReceiver, playlistFilter);
            }
            
        }
        // Disables the seek bar until the service holds this playlist.
        updateSeekBar();
        Analytics.startSession(this, "Audio");
    }
    
    @Override
    protected void onStop() {
        super.onStop();
        // The playlist is saved unless the manager is already saving or expanding.
        if (playlistExpandable && !Audio71350_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        if (backgroundLoader != null) {
            backgroundLoader.cancel(true);
            backgroundLoader = null;
        }
        // Unbinding happens only when a connection is marked; both flags are then reset, so
        // onStart binds again.
        if (serviceConnected) {
            unbindService(audioConnection);
            serviceConnected = false;
            serviceBinding = false;
        }
        if (audioReceiver != null) {
            unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        if (ringtoneReceiver != null) {
            unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        // Cached views are dropped and the spinner is hidden; hideProgressIndicator also clears a
        // pending spinner request.
        trackTitleView = null;
        seekBar = null;
        hideProgressIndicator();
        ActivityTracker.onActivityStopped(this);
        Analytics.endSession(this);
    }
    
    @Override
    protected void onUserLeaveHint() {
    }
    
    /**
     * Dialog ids shared by showDialog, onCreateDialog and onPrepareDialog; preparing
     * DIALOG_GET_TRACK_INFO starts a fetch each time.
     */
    private final static int DIALOG_ABOUT = 0;
    final static int DIALOG_TRACK_INFO = 2;
    final static int DIALOG_GET_TRACK_INFO = 3;
    
}
