/*
 * Drives a list screen for one fixed audio playlist and sends its play, pause, seek, ringtone,
 * cache and track-info requests to background services. The playlist is built directly from
 * string-array resources, or, when those resources are expandable, comes from a playlist manager
 * service that loads or expands it and answers through Audio70977_PlaylistManagerReceiver.
 * Playback state comes back through a bound AudioService connection and through
 * Audio70977_AudioServiceReceiver broadcasts, which update the title, seek bar and buttons held in
 * this activity's fields. Binding and the three receivers are set up in onStart and torn down in
 * onStop, so every service-dependent step checks audioService for null first.
 */
package com.zenbetro.mp3;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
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
 * Implements View.OnClickListener itself, so every control button and indicator wired in onCreate
 * lands in the single onClick method, which branches on the view id.
 */
public class Audio70977 extends SherlockListActivity implements View.OnClickListener
{
    /**
     * Dialog ids passed to showDialog; onCreateDialog builds each dialog once and onPrepareDialog
     * fills or starts it on every showing.
     */
    private static final int DIALOG_ABOUT = 0;
    private static final int DIALOG_SHOW_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;

    /**
     * -1 marks the theme as not yet resolved; onCreate replaces it once, and the value is also
     * used to look up the app title for share text.
     */
    int themeId = -1;
    /**
     * When set, the next updatePlaylistView call starts track 0 if the service is idle or busy
     * with another playlist, and then clears the flag.
     */
    boolean playlistNeedsSync;
    /**
     * Feature switches checked both when the context menu is built and when its items are handled;
     * shareOptionEnabled decides whether the share action stays in the options menu.
     */
    private boolean ringtoneEnabled = true, notificationEnabled = true, alarmEnabled = true,
        shareContextEnabled = true, shareOptionEnabled = true;
    /**
     * List view state written by onSaveInstanceState and read in onRestoreInstanceState; onResume
     * applies it once and then clears it.
     */
    private Parcelable listState;
    /**
     * Refresh action found in onCreateOptionsMenu, or null before the menu exists or when the
     * action was removed; the spinner can only be put on it while it is non-null.
     */
    private MenuItem refreshMenuItem;
    /**
     * Records a spinner request made before refreshMenuItem existed so onCreateOptionsMenu can
     * apply it; it is also carried across recreation in the saved state.
     */
    private boolean startProgressWhenReady;
    /**
     * Whether the options menu keeps the refresh action; set from playlistIsExpandable in
     * onCreate.
     */
    private boolean needRefreshAction;
    /**
     * Result of Playlist.isExpandable over the track type and file arrays; it gates saving in
     * onStop and reloading in onRestart.
     */
    private boolean playlistIsExpandable;
    /**
     * True from onRetainNonConfigurationInstance until the next onPause.
     */
    private boolean retainingConfig;
    /**
     * Playlist shown in the list; the playlist manager receiver replaces it on load or expand, and
     * it is handed to the service through setPlaylist.
     */
    Playlist playlist;
    PlaybackRequest playbackRequest;
    /**
     * Stream type reread from PodcastPreferences on every onStart.
     */
    private StreamType playbackSource = StreamType.STREAM;
    /**
     * One Toast object reused by showToast, so repeated messages change its text instead of
     * building a new toast each time.
     */
    private Toast toast = null;
    AudioService audioService;
    /**
     * serviceBound is read here and cleared in onStop; bindRequested keeps onStart and playTrack
     * from calling bindService again while a bind is already pending.
     */
    boolean serviceBound = false;
    private boolean bindRequested = false;
    AudioCacheService audioCacheService;
    boolean blinkVisible = false;
    boolean cacheBound;
    /**
     * Created with the activity on the main thread; onPrepareDialog posts its info error and
     * failure runnables here so they run after the dialog preparation returns.
     */
    private final Handler handler = new Handler();
    /**
     * Started by the service receiver when the player pauses and stopped on Playing, Preparing and
     * Stopped.
     */
    ProgressTicker progressController = new ProgressTicker(new BlinkRunnable(this));
    private TextView totalTimeView;
    TextView currentTimeView;
    /**
     * Added to list positions to turn them into playlist indices; with 0, a list position is the
     * playlist index.
     */
    private int listOffset;

    /**
     * Display rotation captured at the end of onCreate.
     */
    private int lastRotation = -1;

    /**
     * Looked up lazily; updatePlayPauseButtons keeps exactly one of the two visible when both
     * exist.
     */
    private ImageButton playButton, pauseButton;
    private ImageView backgroundImage;

    /**
     * Static, so one helper is shared by every instance of this activity.
     */
    private static HomeUpState themeHelper = new HomeUpState();

    private static boolean defaultFlag = true;

    /**
     * Last text passed to setTrackTitle; saved in the instance state so the title survives
     * recreation, and compared by the service receiver with the no-track string.
     */
    String statusText;
    private Audio70977_PlaylistManagerReceiver playlistManagerReceiver;
    private Audio70977_SetRingtoneReceiver setRingtoneReceiver;
    private Audio70977_AudioServiceReceiver audioServiceReceiver;
    private TrackInfoTask loadTask;

    /**
     * Content view of the track info dialog, kept so onPrepareDialog can fill it and
     * onSaveInstanceState can read its scroll offset.
     */
    private View trackInfoView;
    /**
     * Vertical scroll of the info dialog, saved across recreation and reapplied by the runnable
     * that onPrepareDialog posts.
     */
    int trackInfoScrollY;
    boolean showingTrackInfo;
    /**
     * Metadata shown in the track info dialog; all of these are saved in the instance state so an
     * open dialog can be refilled after recreation.
     */
    String trackInfoTitle, trackInfoAlbum, trackInfoArtist, trackInfoYear,
        trackInfoShoutcast, trackInfoDescription;
    /**
     * Item whose info is being fetched; set before DIALOG_GETTING_TRACK_INFO is shown and saved in
     * the state so onCreate can tell that a fetch was interrupted.
     */
    AudioItem trackInfoItem;
    /**
     * Running metadata fetch task; onDestroy cancels it and onPrepareDialog clears it when the
     * asset cannot be opened.
     */
    TrackInfoTask infoTask;

    /**
     * Each connection is created once and reused, because unbindService must receive the same
     * object that was passed to bindService.
     */
    private ServiceConnection audioServiceConnection =
        new PlaybackServiceConnection2(this);
    private ServiceConnection cacheServiceConnection =
        new CacheServiceConnection4(this);

    /**
     * Builds the share sentence for one track. Without a title, the URI alone is used, or an empty
     * string when the URI is empty too; with a title, the non-empty artist, album and year are
     * appended in parentheses, separated by commas, followed by the URI when the track has a link.
     * For title "Song", artist "Band", no album, year "1999" and no link, the description is "Song
     * (Band, 1999)" before it goes into the listening_to string. A null track yields that string
     * around an empty description.
     */
    private String describeTrack(AudioItem track)
    {
        String description = "";

        if (track != null)
        {
            description = track.getTitle();

            if (description == null || description.length() <= 0)
            {
                description = track.getUri();

                if (description != null && description.length() > 0)
                {
                    description = track.getUri();
                }
                else
                {
                    description = "";
                }
            }  
            else
            {
                String artist = track.getArtist();
                String album = track.getAlbum();
                String year = track.getYear();

                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;

                // The parentheses are added only when at least one of the three parts is
                // non-empty, so a bare title gets no empty "()".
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
                    else if (hasAlbum)
                    {
                        description += album;

                        if (hasYear)
                        {
                            description += ", " + year;
                        }
                    }
                    else if (hasYear)
                    {
                        description += year;
                    }

                    description += ")";
                }

                // Linked tracks also carry their URI, separated from the title part by one space.
                if (track.hasLink())
                {
                    if (description.length() > 0)
                    {
                        description += " ";
                    }

                    description +=  track.getUri();
                }
            }
        }

        return getString(R.string.listening_to, description);
    }

    /**
     * Checks run in order: external storage mounted, a playlist present, a valid position, a
     * non-live source, then telephony unless the type is not a ringtone; each failed check shows
     * its own long toast. On success SetRingtoneService is started with the item, the playlist
     * folder and the RingtoneManager type, and the receiver registered in onStart listens for its
     * RINGTONE_SET and ERROR broadcasts.
     */
    private void setRingtone(int position, int type)
    {
        if (Environment.MEDIA_MOUNTED.equals(
            Environment.getExternalStorageState()))
        {
            if (playlist != null)
            {
                AudioItem item = null;

                if (playlist.isValidIndex(position))
                {
                    item = playlist.getItem(position);
                }

                if (item != null)
                {
                    MediaSource source = item.getSource();

                    // A live stream cannot become a ringtone; getRingtoneLabel turns the type into
                    // its display name for the message.
                    if (source.isLiveStream())
                    {
                        String typeName = getRingtoneLabel(type);

                        Toast.makeText(this,
                            getString(
                            R.string.unable_to_set_live_stream,
                            typeName), Toast.LENGTH_LONG).show();
                    }
                    else if (hasTelephony() ||
                        type != RingtoneManager.TYPE_RINGTONE)
                    {
                        // Reached when the device has telephony or the type is notification or
                        // alarm; only the ringtone type is refused on devices without a phone.
                        Intent intent =
                            new Intent(this, SetRingtoneService.class);
                        intent.putExtra(
                            "com.zenbetro.mp3.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra(
                            "com.zenbetro.mp3.SetRingtoneService.AUDIO_FOLDER",
                            playlist.getFolder());
                        intent.putExtra(
                            "com.zenbetro.mp3.SetRingtoneService.RINGTONE_TYPE", type);
                            startService(intent);
                    }
                    else
                    {
                        Toast.makeText(this,
                            R.string.unable_to_set_ringtone_on_wifi,
                            Toast.LENGTH_LONG).show();
                    }
                }
                else
                {
                    Toast.makeText(this,
                        R.string.error_could_not_get_selected_item,
                        Toast.LENGTH_LONG).show();
                }
            }
            else
            {
                Toast.makeText(this, R.string.error_no_playlist,
                    Toast.LENGTH_LONG).show();
            }
        }
        else
        {
            // getRingtoneLabel throws IllegalArgumentException for anything but the ringtone,
            // notification and alarm types, so only those three may be passed.
            String typeName = getRingtoneLabel(type);

            Toast.makeText(this,
                getString(R.string.unable_to_set_no_external_storage,
                typeName), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Asks the playlist manager to load the saved JSON playlist, passing maxAgeMillis as the age
     * limit: one day from onRestart, and one day or 0 from onCreate. The answer arrives as
     * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and the latter makes the receiver call
     * refreshPlaylist.
     */
    private void loadPlaylist(long maxAgeMillis)
    {
        Intent intent = new Intent(
            "com.zenbetro.mp3.Audio70977.PlaylistManager.action.LOAD", null,
            this, Audio70977_PlaylistManager.class);

        intent.putExtra("com.zenbetro.mp3.PlaylistManager.extra.FILENAME",
            "Audio70977_playlist.json");
        intent.putExtra("com.zenbetro.mp3.PlaylistManager.extra.MAX_AGE_MILLISECS",
            maxAgeMillis);
        startService(intent);
    }

    /**
     * Creates the adapter on the first call and otherwise swaps the current playlist into the
     * existing one, then scrolls to the position that savePlaylistState stored. A null view skips
     * everything, including a pending sync.
     */
    void updatePlaylistView(ListView view)
    {
        if (view != null)
        {
            if (getListAdapter() == null)
            {
                setListAdapter(new PlaylistAdapter(this, playlist,
                    R.layout.audio_list_row_audio70977));
            }
            else
            {
                final PlaylistAdapter adapter =
                    (PlaylistAdapter) getListAdapter();

                if (adapter != null)
                {
                    adapter.setPlaylist(playlist);
                }
            }

            // Restore the playlist scroll position.
            final SharedPreferences prefs = getPreferences(MODE_PRIVATE);

            if (prefs != null)
            {
                // listIndex is the first visible row and listTop its pixel offset from the top
                // edge; for example 4 and -12 show row 4 scrolled 12 pixels above the top.
                final int index = prefs.getInt("listIndex", 0);
                final int top = prefs.getInt("listTop", 0);

                getListView().setSelectionFromTop(index, top);
            }

            // Start the first track if a sync is pending.
            if (playlistNeedsSync && playlist != null && audioService != null)
            {
                boolean match =
                    playlist.isSamePlaylist(audioService.getPlaylist());

                if (audioService.isIdle() ||
                    (audioService.isActive() && !match))
                {
                    playTrack(0);
                }

                // Cleared even when nothing was started, so one request triggers the sync at most
                // once.
                playlistNeedsSync = false;
            }
        }
    }

    /**
     * Chooses the shuffle icon; every mode other than SHUFFLE shows the off icon.
     */
    void updateShuffleIndicator(PlaylistMode mode)
    {
        final ImageView indicatorView =
            (ImageView) findViewById(R.id.indicator_shuffle);

        if (indicatorView != null)
        {
            switch (mode)
            {
                case SEQUENTIAL:
                    indicatorView.setImageDrawable(
                        getResources().getDrawable(
                        R.drawable.ic_indicator_shuffle_off));
                    break;

                case SHUFFLE:
                    indicatorView.setImageDrawable(
                        getResources().getDrawable(
                        R.drawable.ic_indicator_shuffle_on));
                    break;

                default:
                    indicatorView.setImageDrawable(
                        getResources().getDrawable(
                        R.drawable.ic_indicator_shuffle_off));
                    break;
            }
        }
    }

    /**
     * Applies the mode to both the activity's playlist and the service's playlist, updates the
     * icon and stores the mode name under PLAYLIST_MODE, where getPlaylistMode reads it. Switching
     * to SHUFFLE reshuffles the activity's playlist right away.
     */
    private void setPlaylistMode(PlaylistMode mode, String toastText)
    {
        if (playlist != null)
        {
            playlist.setPlaylistMode(mode);

            if (mode == PlaylistMode.SHUFFLE)
            {
                playlist.shuffle();
            }
        }

        Playlist servicePlaylist = null;

        if (audioService != null)
        {
            servicePlaylist = audioService.getPlaylist();
        }

        if (servicePlaylist != null)
        {
            servicePlaylist.setPlaylistMode(mode);

            if (mode == PlaylistMode.SHUFFLE)
            {
                // The service's playlist is reshuffled only when its order differs from the
                // activity's, which is assumed when the activity has no playlist; an equal order
                // leaves the service's sequence as it is.
                boolean playlistIsNew = playlist != null ?
                    !servicePlaylist.hasSameOrder(playlist) : true;

                if (playlistIsNew)
                {
                    servicePlaylist.shuffle();
                }
            }
        }

        updateShuffleIndicator(mode);

        final SharedPreferences prefs = getSharedPreferences(
            "com.zenbetro.mp3.AudioActivity", MODE_PRIVATE);

        if (prefs != null)
        {
            final SharedPreferences.Editor editor = prefs.edit();

            if (editor != null)
            {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        // A null or empty text, as the options menu passes, changes the mode without a toast.
        if (toastText != null && toastText.length() > 0)
        {
            showToast(toastText);
        }
    }

    /**
     * Maps OFF, ONE_TRACK and ALL_TRACKS to their icons; any other value shows the off icon.
     */
    void updateRepeatIndicator(RepeatMode mode)
    {
        final ImageView indicatorView =
            (ImageView) findViewById(R.id.indicator_repeat);

        if (indicatorView != null)
        {
            switch (mode)
            {
                case OFF:
                    indicatorView.setImageDrawable(
                        getResources().getDrawable(
                        R.drawable.ic_indicator_repeat_off));
                    break;

                case ONE_TRACK:
                    indicatorView.setImageDrawable(
                        getResources().getDrawable(
                        R.drawable.ic_indicator_repeat_one));
                    break;

                case ALL_TRACKS:
                    indicatorView.setImageDrawable(
                        getResources().getDrawable(
                        R.drawable.ic_indicator_repeat_all));
                    break;

                default:
                    indicatorView.setImageDrawable(
                        getResources().getDrawable(
                        R.drawable.ic_indicator_repeat_off));
                    break;
            }
        }
    }

    /**
     * Pushes the mode to the service and to the activity's playlist, updates the icon and persists
     * the name under REPEAT_MODE for getRepeatMode to read back.
     */
    private void setRepeatMode(RepeatMode mode, String toastText)
    {
        if (audioService != null)
        {
            audioService.setRepeatMode(mode);
        }

        if (playlist != null)
        {
            playlist.setRepeatMode(mode);
        }

        updateRepeatIndicator(mode);

        final SharedPreferences prefs = getSharedPreferences(
            "com.zenbetro.mp3.AudioActivity", MODE_PRIVATE);

        if (prefs != null)
        {
            final SharedPreferences.Editor editor = prefs.edit();

            if (editor != null)
            {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if (toastText != null && toastText.length() > 0)
        {
            showToast(toastText);
        }
    }

    /**
     * Ignores null or empty text; the Toast is created on first use with empty text, and
     * afterwards only its text changes before each show.
     */
    private void showToast(String text)
    {
        if (text != null && text.length() > 0)
        {
            if (toast == null)
            {
               toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if (toast != null)
            {
                toast.setText(text);
                toast.show();
            }
        }
    }

    /**
     * Shows pause instead of play only when playing is true and the service holds this playlist,
     * so while another playlist plays, play stays visible here. Both buttons are looked up lazily
     * and missing views are skipped.
     */
    void updatePlayPauseButtons(boolean playing)
    {
       boolean enablePlay = !(playing && isPlayingPlaylist());

       if (playButton == null)
       {
           playButton = (ImageButton) findViewById(R.id.play);
       }

       if (playButton != null)
       {
           if (!enablePlay)
           {
               playButton.setVisibility(View.GONE);
           }
           else
           {
               playButton.setVisibility(View.VISIBLE);
           }
       }

       if (pauseButton == null)
       {
           pauseButton = (ImageButton) findViewById(R.id.pause);
       }

       if (pauseButton != null)
       {
           if (!enablePlay)
           {
               pauseButton.setVisibility(View.VISIBLE);
           }
           else
           {
               pauseButton.setVisibility(View.GONE);
           }
       }
    }

    // Whether the cache service holds a local copy of the given track.
    boolean isTrackCached(String uri)
    {
        // False when the cache service is not connected or the URI is null or empty; otherwise the
        // result is whether the file at the path the service gives for that URI exists.
        return audioCacheService != null && uri != null && uri.length() > 0
            && new File(audioCacheService.getPath(uri)).exists();
    }

    /**
     * Moves the playlist cursor, hands the whole playlist to the service and starts that index
     * through a play intent. The adapter must already be set, since the item is read from it. If
     * no bind is pending or done, a bind with the same intent follows; otherwise the seek bar is
     * refreshed at once.
     */
    void playTrack(int position)
    {
        if (playlist != null)
        {
            playlist.setCurrentIndex(position);
        }

        AudioItem item = (AudioItem) getListAdapter().getItem(position);

        if (item != null)
        {
            if (audioService != null)
            {
                audioService.setPlaylist(playlist);
                audioService.clearPendingState();
                audioService.setAutoResume(false);

                Intent intent = new Intent(audioService.getPlayAction(), null,
                    this, audioService.getClass());

                intent.putExtra("com.zenbetro.mp3.extra.TRACK_INDEX", position);
                startService(intent);
                // Clearing the cached title view makes the next updateSeekBar look it up again and
                // rewrite the title from the service's now-playing text.
                trackTitleView = null;

                if (!serviceBound)
                {
                    bindRequested = true;
                    bindService(intent, audioServiceConnection,
                        Context.BIND_AUTO_CREATE);
                }
                else
                {
                    updateSeekBar();
                }
            }
        }
    }

    // Brings the service's playlist and current track in line with a newly loaded playlist.
    final void syncServicePlaylist(Playlist newPlaylist)
    {
        if (audioService != null && newPlaylist != null)
        {
            final Playlist savedPlaylist = audioService.getPlaylist();

            if (savedPlaylist != null)
            {
                Playlist.initialize();

                // When the service's playlist equals the activity's current one, its stored index
                // is kept; otherwise only a playlist that isSamePlaylist with the new one gets its
                // index remapped, and any other playlist ends the method with the service
                // untouched.
                if (!savedPlaylist.isEqualTo(playlist))
                {
                    if (!savedPlaylist.isSamePlaylist(newPlaylist))
                    {
                        return;
                    }

                    // If newPlaylist does not hold the item the service is actually playing at the
                    // service's stored index, the item is found again in newPlaylist, first by
                    // identity and then by URI. The result stays -1 when the item is not found.
                    int index = savedPlaylist.getCurrentIndex();

                    // For example, with stored index 3 where newPlaylist holds a different item
                    // but the playing item sits at 5, the search sets index to 5; an index of -1
                    // always triggers the search.
                    if (index == -1 || !AudioItem.isSame(
                        newPlaylist.getItem(index), audioService.getAudioItem()))
                    {
                        final AudioItem item = audioService.getAudioItem();

                        if (item != null)
                        {
                            index = newPlaylist.indexOf(item);

                            if (index == -1)
                            {
                                index = newPlaylist.indexOfUri(item.getUri());
                            }
                        }
                        else
                        {
                            index = -1;
                        }
                    }

                    // An index still -1 or out of range leaves newPlaylist's own current index
                    // unchanged.
                    if (newPlaylist.isValidIndex(index))
                    {
                        newPlaylist.setCurrentIndex(index);
                    }
                }

                // Runs whenever the service had a playlist, including the equal case, so the new
                // playlist starts with the service's current player state.
                newPlaylist.setPlayerState(audioService.getState());
            }

            audioService.setPlaylist(newPlaylist);
            audioService.clearPendingState();
        }
    }

    /**
     * Writes the total-time label, looking the view up on first use; a missing view is skipped.
     */
    private void setTotalTime(String text)
    {
        if (totalTimeView == null)
        {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }

        if (totalTimeView != null)
        {
            totalTimeView.setText(text);
        }
    }

    /**
     * Maps the three RingtoneManager types to the localized names used in the error toasts; any
     * other value throws.
     */
    private String getRingtoneLabel(int type) throws IllegalArgumentException
    {
        String typeName;

        switch (type)
        {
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
     * Also called by the service receiver; the view is cached in currentTimeView, which the
     * receiver checks before toggling its visibility.
     */
    void setCurrentTime(String text)
    {
        if (currentTimeView == null)
        {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }

        if (currentTimeView != null)
        {
            currentTimeView.setText(text);
        }
    }

    /**
     * Cached title view; playTrack and onStop set it to null so updateSeekBar refetches both the
     * view and the text.
     */
    private TextView trackTitleView;

    /**
     * Stores the text in statusText even when the title view is missing, so the saved state and
     * the receiver's no-track checks still see it.
     */
    final void setTrackTitle(String trackTitle)
    {
        statusText = trackTitle;

        if (trackTitleView == null)
        {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }

        if (trackTitleView != null)
        {
            trackTitleView.setText(trackTitle);
        }
    }

    /**
     * Publishes a playlist built without tracks, carrying the folder, stored modes and owner, as
     * the manager's current playlist, then asks the manager to expand the track resource arrays
     * and save the result to the JSON file. The spinner appears now and is hidden by the receiver
     * on PLAYLIST_EXPANDED or ERROR_EXPANDING. If the builder returns null, a toast is shown and
     * the list is redrawn from the existing playlist.
     */
    final void refreshPlaylist()
    {
        Intent intent = new Intent("com.zenbetro.mp3.Audio70977.PlaylistManager.action.EXPAND", null,
            getApplicationContext(), Audio70977_PlaylistManager.class);

        Playlist playlist = new PlaylistBuilder(this)
            .setFolder("Audio70977/playlist_488280_503402_70977")
            .setRefreshMode(PlaylistRefreshMode.AUTOMATIC)
            .setPlaylistMode(getPlaylistMode())
            .setRepeatMode(getRepeatMode())
            .setOwner(getClass().getName())
            .build();

        if (playlist != null)
        {
            Audio70977_PlaylistManager.setCurrentPlaylist(playlist);

            intent.putExtra("com.zenbetro.mp3.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio70977_track_files);
            intent.putExtra("com.zenbetro.mp3.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio70977_track_titles);
            intent.putExtra("com.zenbetro.mp3.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio70977_track_descriptions);
            intent.putExtra("com.zenbetro.mp3.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio70977_track_types);
            intent.putExtra("com.zenbetro.mp3.PlaylistManager.extra.FILENAME",
                "Audio70977_playlist.json");
            intent.putExtra("com.zenbetro.mp3.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                true);
            startService(intent);

            showRefreshProgress();
        }
        else
        {
            Toast.makeText(this, R.string.unable_to_expand_playlist,
                Toast.LENGTH_LONG).show();

            updatePlaylistView(getListView());
        }
    }

    /**
     * Reads the REPEAT_MODE name saved by setRepeatMode, with OFF when nothing is stored. The
     * playlist, service and OFF fallbacks run only when the preferences object is null; a stored
     * name matching no constant makes valueOf throw IllegalArgumentException.
     */
    final RepeatMode getRepeatMode()
    {
        RepeatMode result = null;

        final SharedPreferences prefs = getSharedPreferences(
            "com.zenbetro.mp3.AudioActivity", MODE_PRIVATE);

        if (prefs != null)
        {
            result = RepeatMode.valueOf(
                prefs.getString("REPEAT_MODE", RepeatMode.OFF.name()));
        }

        if (result == null)
        {
            if (playlist != null)
            {
                result = playlist.getRepeatMode();
            }
            else if (audioService != null)
            {
                result = audioService.getRepeatMode();
            }
            else
            {
                result = RepeatMode.OFF;
            }
        }

        return result;
    }

    /**
     * Same lookup as getRepeatMode for PLAYLIST_MODE, defaulting to SEQUENTIAL, with the playlist,
     * service and SEQUENTIAL fallbacks.
     */
    final PlaylistMode getPlaylistMode()
    {
        PlaylistMode result = null;

        final SharedPreferences prefs = getSharedPreferences(
            "com.zenbetro.mp3.AudioActivity", MODE_PRIVATE);

        if (prefs != null)
        {
            result = PlaylistMode.valueOf(
                prefs.getString("PLAYLIST_MODE", PlaylistMode.SEQUENTIAL.name()));
        }

        if (result == null)
        {
            if (playlist != null)
            {
                result = playlist.getPlaylistMode();
            }
            else if (audioService != null)
            {
                result = audioService.getPlaylistMode();
            }
            else
            {
                result = PlaylistMode.SEQUENTIAL;
            }
        }

        return result;
    }

    /**
     * Stores the scroll position that updatePlaylistView reads back, plus the player state and
     * current index when a playlist exists. The top offset comes from child 0, which is the first
     * visible row; an empty list stores 0. It runs on every pause and before a refresh.
     */
    private void savePlaylistState()
    {
        int index = getListView().getFirstVisiblePosition();

        View v = getListView().getChildAt(0);
        int top = (v == null) ? 0 : v.getTop();

        SharedPreferences  prefs = getPreferences(MODE_PRIVATE);

        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null)
            {
                editor.putInt("listIndex", index);
                editor.putInt("listTop", top);

                if (playlist != null)
                {
                    editor.putString("playerState", playlist.getPlayerState().name());
                    editor.putInt("currentTrack", playlist.getCurrentIndex());
                }

                editor.commit();
            }
        }
    }

    /**
     * True when the service is connected and holds the same playlist as the activity; handlers use
     * it to choose between commanding the service and acting only on the local playlist, and the
     * service receiver uses it to drop broadcasts for other playlists.
     */
    final boolean isPlayingPlaylist()
    {
        return audioService != null && playlist != null &&
            playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Assumes telephony when no TelephonyManager is available; otherwise any phone type other than
     * PHONE_TYPE_NONE counts.
     */
    private boolean hasTelephony()
    {
        boolean hasTelephony = true;

        final TelephonyManager telManager =
            (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);

        if (telManager != null)
        {
            hasTelephony = telManager.getPhoneType() !=
                TelephonyManager.PHONE_TYPE_NONE;
        }

        return hasTelephony;
    }

    /**
     * Builds a plain-text ACTION_SEND intent. The text comes from the service's now-playing text,
     * skipped when it equals the no-track string, plus the item's URI for linked items; or, when
     * the service has no item, from describeTrack on the playlist's current item; and if the text
     * is still empty, from the app title. When the service has an item, the playlist branch is not
     * tried even if that text stays empty.
     */
    private Intent createShareIntent()
    {
        String trackDescription = "";

        if (audioService != null && audioService.hasAudioItem())
        {
            String title = audioService.getNowPlayingText();

            if (title != null && title.length() > 0 &&
                !title.equals(getString(R.string.no_track)))
            {
                trackDescription = getString(R.string.listening_to, title);
            }

            AudioItem item = audioService.getAudioItem();

            if (item != null && item.hasLink())
            {
                if (trackDescription.length() > 0)
                {
                    trackDescription += " ";
                }

                trackDescription += item.getUri();
            }
        }
        else if (playlist != null && playlist.getCurrentIndex() != -1)
        {
            trackDescription = describeTrack(playlist.getCurrentItem());
        }

        if (trackDescription.length() == 0)
        {
            String appTitle = ActionBarHelper.getAppTitle(this, themeId);
            trackDescription = getString(R.string.listening_to, appTitle);
        }

        Intent intent = new Intent(android.content.Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TEXT, trackDescription);

        return intent;
    }

    /**
     * Puts an indeterminate progress view in place of the refresh action; before the menu is
     * built, the request is only recorded in startProgressWhenReady for onCreateOptionsMenu.
     */
    private void showRefreshProgress()
    {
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

    /**
     * Restores the plain refresh action and drops any deferred request, so a spinner cannot appear
     * later for a refresh that has finished or was abandoned.
     */
    final void hideRefreshProgress()
    {
        if (refreshMenuItem != null)
        {
            refreshMenuItem.setActionView(null);
        }

        startProgressWhenReady = false;
    }

    SeekBar seekBar;
    /**
     * Syncs the seek bar, time labels, title and buttons with the service, but only when the
     * service holds this playlist; otherwise the bar is just disabled. Max and progress use the
     * units getDuration and getCurrentPosition return, and -1 from either shows 0:00. While
     * playing, seekUpdater is posted to run after 1000 ms. A new SeekBarListener4 is attached on
     * each enabled call, replacing the previous listener.
     */
    final void updateSeekBar()
    {
        seekBar = (SeekBar) findViewById(R.id.seekbar);

        if (seekBar != null)
        {
            if (audioService != null && isPlayingPlaylist())
            {
                seekBar.setEnabled(true);

                if (audioService.hasAudioItem())
                {
                    seekBar.setMax(audioService.getDuration());

                    if (trackTitleView == null)
                    {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    int position = audioService.getCurrentPosition();

                    if (position != -1)
                    {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    }
                    else
                    {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }

                    int duration = audioService.getDuration();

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
                        seekBar.postDelayed(seekUpdater, 1000);
                    }
                }
                else
                {
                    seekBar.setProgress(0);
                }

                seekBar.setOnSeekBarChangeListener(new SeekBarListener4(this));

                updatePlayPauseButtons(audioService.isPlaying());
            }
            else
            {
                seekBar.setEnabled(false);
            }
        }
    }

    /**
     * Runnable that updateSeekBar posts one second later while the service is playing.
     */
    Runnable seekUpdater = new AudioProgressTickerAlt(this);

    /**
     * Saves the current playlist.
     */
    final void savePlaylist()
    {
        Intent intent = new Intent("com.zenbetro.mp3.Audio70977.PlaylistManager.action.SAVE", null,
            this, Audio70977_PlaylistManager.class);
        intent.putExtra("com.zenbetro.mp3.PlaylistManager.extra.FILENAME",
            "Audio70977_playlist.json");
        // The playlist reaches the manager through its static current playlist rather than the
        // intent, so it has to be set before startService.
        Audio70977_PlaylistManager.setCurrentPlaylist(playlist);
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
        // ActivityTracker is told about the back press before the default handling finishes the
        // activity.
        ActivityTracker.onBackPressed(this);
        super.onBackPressed();
    }

    @Override
    public void onClick(View view)
    {
        if (view != null)
        {
            int viewId = view.getId();

            if (viewId == R.id.play)
            {
                if (audioService != null)
                {
                    audioService.setPlaylist(playlist);
                    audioService.clearPendingState();

                    Intent intent = new Intent(
                        audioService.getPlayAction(), null,
                        this, audioService.getClass());

                    // Play resumes at the playlist's current index, or at index 0 without a
                    // playlist.
                    int trackIndex = (playlist != null) ?
                        playlist.getCurrentIndex() : 0;

                    intent.putExtra("com.zenbetro.mp3.extra.TRACK_INDEX", trackIndex);
                    intent.putExtra("com.zenbetro.mp3.extra.PLAYER_TYPE", 0);

                    startService(intent);

                    Analytics.trackEvent("Audio", "Play", "Audio70977");
                }
            }
            else if (viewId == R.id.pause)
            {
                if (audioService != null)
                {
                    Intent intent = new Intent(audioService.getPauseAction(),
                        null, this, audioService.getClass());
                    startService(intent);
                }
            }
            else if (viewId == R.id.stop)
            {
                if (audioService != null)
                {
                    Intent intent = new Intent(audioService.getStopAction(),
                        null, this, audioService.getClass());
                    startService(intent);
                }
            }
            else if (viewId == R.id.prev)
            {
                if (isPlayingPlaylist())
                {
                    Intent intent = new Intent(audioService.getPreviousAction(),
                        null, this, audioService.getClass());
                    startService(intent);
                }
                else if (playlist != null)
                {
                    playlist.moveToPrevious();

                    BaseAdapter adapter = (BaseAdapter) getListAdapter();

                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
                else
                {
                    Toast.makeText(this, R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
                }
            }
            else if (viewId == R.id.next)
            {
                if (isPlayingPlaylist())
                {
                    Intent intent = new Intent(audioService.getNextAction(),
                        null, this, audioService.getClass());
                    startService(intent);
                }
                else if (playlist != null)
                {
                    playlist.moveToNext(AdvanceMode.MANUAL);

                    BaseAdapter adapter = (BaseAdapter) getListAdapter();

                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
                else
                {
                    Toast.makeText(this, R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
                }
            }
            else if (viewId == R.id.indicator_shuffle_box)
            {
                PlaylistMode mode = getPlaylistMode();

                // Shuffle toggles: SEQUENTIAL goes to SHUFFLE and any other mode goes back to
                // SEQUENTIAL, each with its own toast.
                if (mode == PlaylistMode.SEQUENTIAL)
                {
                    setPlaylistMode(PlaylistMode.SHUFFLE,
                        getString(R.string.audio_shuffle_is_on));
                }
                else
                {
                    setPlaylistMode(PlaylistMode.SEQUENTIAL,
                        getString(R.string.audio_shuffle_is_off));
                }
            }
            else if (viewId == R.id.indicator_repeat_box)
            {
                RepeatMode mode = getRepeatMode();

                // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, each step with its own
                // toast.
                switch (mode)
                {
                    case OFF:
                        setRepeatMode(RepeatMode.ONE_TRACK,
                            getString(R.string.repeating_current_song));
                        break;

                    case ONE_TRACK:
                        setRepeatMode(RepeatMode.ALL_TRACKS,
                            getString(R.string.repeating_all_songs));
                        break;

                    case ALL_TRACKS:
                        setRepeatMode(RepeatMode.OFF,
                            getString(R.string.repeat_is_off));
                        break;
                }
            }
        }
    }

    @Override
    public boolean onContextItemSelected(android.view.MenuItem item)
    {
        int itemId = item.getItemId();
        boolean result;

        if (itemId != -1)
        {
            final int index = itemId + listOffset;

            switch (item.getGroupId())
            {
                // Groups 1 to 3 set the row as ringtone, notification or alarm sound, each only
                // while its switch is on.
                case 1:
                    if (ringtoneEnabled)
                    {
                        setRingtone(index, RingtoneManager.TYPE_RINGTONE);
                    }
                    break;

                case 2:
                    if (notificationEnabled)
                    {
                        setRingtone(index, RingtoneManager.TYPE_NOTIFICATION);
                    }
                    break;

                case 3:
                    if (alarmEnabled)
                    {
                        setRingtone(index, RingtoneManager.TYPE_ALARM);
                    }
                    break;

                // Shares the long-pressed row, not the playing track, falling back to the app
                // title when the description is empty; a missing playlist or item shows an error
                // toast instead.
                case 4:
                    if (shareContextEnabled)
                    {
                        Intent shareIntent = null;

                        if (playlist != null)
                        {
                            AudioItem trackItem = playlist.getItem(index);

                            if (trackItem != null)
                            {
                                String description =
                                    describeTrack(trackItem);

                                if (description.length() == 0)
                                {
                                    String appTitle =
                                        ActionBarHelper.getAppTitle(this, themeId);
                                    description = getString(
                                        R.string.listening_to, appTitle);
                                }

                                shareIntent =
                                    new Intent(android.content.Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_TEXT, description);
                            }
                            else
                            {
                                Toast.makeText(this,
                                    R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                            }
                        }
                        else
                        {
                            Toast.makeText(this, R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                        }

                        if (shareIntent != null)
                        {
                            startActivity(shareIntent);
                        }
                    }
                    break;

                // Only records the item and opens the progress dialog; onPrepareDialog starts the
                // actual fetch from trackInfoItem.
                case 6:
                    if (playlist != null)
                    {
                        AudioItem trackItem = playlist.getItem(index);

                        if (trackItem != null)
                        {
                            trackItem.getSource().isLiveStream();

                            trackInfoItem = trackItem;
                            showDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                    break;

                // Downloads a downloadable, non-live track with the last argument true, matching
                // AUTOPLAY true on the intent path; if the cache service is not bound, the same
                // request goes out as a DOWNLOAD intent.
                case 11:
                    if (playlist != null)
                    {
                        AudioItem trackItem = playlist.getItem(index);

                        if (trackItem != null)
                        {
                            boolean remote =
                                trackItem.isDownloadable() && !trackItem.getSource().isLiveStream();

                            if (remote)
                            {
                                if (audioCacheService != null)
                                {
                                    audioCacheService.download(trackItem.getUri(),
                                        false, true);
                                }
                                else
                                {
                                    Intent intent = new Intent("com.zenbetro.mp3.AudioCache.action.DOWNLOAD", null,
                                            getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.zenbetro.mp3.extra.FROM_URI",
                                            trackItem.getUri());
                                    intent.putExtra("com.zenbetro.mp3.extra.AUTOPLAY", true);
                                    startService(intent);
                                }

                                Analytics.trackEvent("Audio", "Play", "Audio70977");
                            }
                        }
                    }
                    break;

                // Same download request as group 11 with autoplay false and without the analytics
                // event.
                case 12:
                    if (playlist != null)
                    {
                        AudioItem trackItem = playlist.getItem(index);

                        if (trackItem != null)
                        {
                            boolean remote =
                                trackItem.isDownloadable() && !trackItem.getSource().isLiveStream();

                            if (remote)
                            {
                                if (audioCacheService != null)
                                {
                                    audioCacheService.download(trackItem.getUri(),
                                        false, false);
                                }
                                else
                                {
                                    Intent intent = new Intent("com.zenbetro.mp3.AudioCache.action.DOWNLOAD", null,
                                            getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.zenbetro.mp3.extra.FROM_URI",
                                            trackItem.getUri());
                                    intent.putExtra("com.zenbetro.mp3.extra.AUTOPLAY", false);
                                    startService(intent);
                                }
                            }
                        }
                    }
                    break;

                // Cancelling needs the bound cache service; without it the selection does nothing.
                case 13:
                    if (playlist != null && audioCacheService != null)
                    {
                        AudioItem trackItem = playlist.getItem(index);

                        if (trackItem != null)
                        {
                            audioCacheService.cancelDownload(trackItem.getUri());
                        }
                    }
                    break;

                // Groups 14 and 15 both play the selected row and log the same event.
                case 14:
                    playTrack(index);

                    Analytics.trackEvent("Audio", "Play", "Audio70977");
                    break;

                case 15:
                    playTrack(index);

                    Analytics.trackEvent("Audio", "Play", "Audio70977");
                    break;

                // Pause and stop (group 17) act only when that row is the current track of the
                // service's playlist, clearing pending state and auto resume before the intent.
                case 16:
                    if (audioService != null && playlist != null)
                    {
                        boolean playingTrack =
                            playlist.isSamePlaylist(audioService.getPlaylist()) &&
                            playlist.isCurrentIndex(index);

                        if (playingTrack)
                        {
                            audioService.clearPendingState();
                            audioService.setAutoResume(false);

                            Intent intent = new Intent(audioService.getPauseAction(),
                                null, this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;

                case 17:
                    if (audioService != null && playlist != null)
                    {
                        boolean playingTrack =
                            playlist.isSamePlaylist(audioService.getPlaylist()) &&
                            playlist.isCurrentIndex(index);

                        if (playingTrack)
                        {
                            audioService.clearPendingState();
                            audioService.setAutoResume(false);

                            Intent intent = new Intent(audioService.getStopAction(),
                                null, this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;

                // Restart rewinds the playing track to 0 and saves position 0 with the cache
                // service; for any other row only the saved position is reset, which needs the
                // cache service. The list is redrawn only when something changed.
                case 18:
                    if (audioService != null && playlist != null)
                    {
                        boolean playingTrack =
                            playlist.isSamePlaylist(audioService.getPlaylist()) &&
                            playlist.isCurrentIndex(index);
                        boolean updateList = false;

                        if (playingTrack)
                        {
                            audioService.clearPendingState();
                            audioService.setAutoResume(false);
                            audioService.seekTo(0);

                            updateList = true;

                            if (audioCacheService != null)
                            {
                                audioCacheService.savePosition(playlist.getUri(index), 0);
                            }
                        }
                        else if (audioCacheService != null)
                        {
                            audioCacheService.savePosition(playlist.getUri(index), 0);

                            updateList = true;
                        }

                        if (updateList)
                        {
                            BaseAdapter adapter = (BaseAdapter) getListAdapter();

                            if (adapter != null)
                            {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;

                // Deletes the cached copy directly when the cache service is bound, otherwise
                // through a DELETE intent to AudioCacheService.
                case 19:
                    if (playlist != null)
                    {
                        AudioItem trackItem = playlist.getItem(index);

                        if (trackItem != null)
                        {
                            if (audioCacheService != null)
                            {
                                audioCacheService.deleteCachedFile(trackItem.getUri());
                            }
                            else
                            {
                                Intent intent = new Intent("com.zenbetro.mp3.AudioCache.action.DELETE", null,
                                        getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.zenbetro.mp3.extra.FROM_URI",
                                        trackItem.getUri());
                                startService(intent);
                            }
                        }
                    }
                    break;

                // Returns here so unknown groups do not fall through to the true result below.
                default:
                    return super.onContextItemSelected(item);
            }

            result = true;
        }
        else
        {
            result = super.onContextItemSelected(item);
        }

        return result;
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.audio_list);

        final ViewStub placeholder =
            (ViewStub) findViewById(R.id.music_controls);

        if (placeholder != null)
        {
            // The controls layout is inflated into the stub; NO_ID leaves the inflated root with
            // the id from its own layout.
            placeholder.setLayoutResource(R.layout.music_controls);
            placeholder.setInflatedId(ViewStub.NO_ID);
            final View controlsView = placeholder.inflate();

            if (controlsView == null)
            {
                placeholder.setVisibility(View.GONE);
            }
            else
            {
                TextView trackTitle =
                    (TextView) controlsView.findViewById(R.id.track_title);

                if (trackTitle != null)
                {
                    try
                    {
                        // A color string that ColorParser rejects leaves the title in its default
                        // color.
                        trackTitle.setTextColor(ColorParser.parseColor("#bebebe"));
                    }
                    catch (IllegalArgumentException ex)
                    {
                        // Use the default text color.
                    }
                }
            }
        }

        if (playButton == null)
        {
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

        ImageButton prevButton =
            (ImageButton) findViewById(R.id.prev);

        if (prevButton != null)
        {
            prevButton.setOnClickListener(this);
        }

        ImageButton nextButton =
            (ImageButton) findViewById(R.id.next);

        if (nextButton != null)
        {
            nextButton.setOnClickListener(this);
        }

        View indicatorBox = findViewById(R.id.indicator_shuffle_box);

        if (indicatorBox != null)
        {
            indicatorBox.setOnClickListener(this);
        }

        indicatorBox = findViewById(R.id.indicator_repeat_box);

        if (indicatorBox != null)
        {
            indicatorBox.setOnClickListener(this);
        }

        Analytics.init(this);

        // themeId is resolved only while it still holds the -1 marker.
        if (themeId == -1)
        {
            themeId = ActionBarHelper.getThemeId(this);
        }

        final ActionBar actionBar = getSupportActionBar();

        if (actionBar != null)
        {
            ActionBarHelper.setDisplayOptions(actionBar, false,
                themeHelper.shouldUseHomeAsUp(this, "classic"));
            ActionBarHelper.applyTheme(this, actionBar, themeId);
        }

        final ListView lv = getListView();

        // Registering the list makes long presses call onCreateContextMenu.
        registerForContextMenu(lv);

        backgroundImage =
            (ImageView) findViewById(R.id.background_image);

        if (backgroundImage != null)
        {
           ImageLoader.loadImage(backgroundImage, getResources(),
               R.drawable.audio70977_background_image);
        }

        final View backgroundFrostingView = findViewById(R.id.background_frosting);
        
        if (backgroundFrostingView != null)
            backgroundFrostingView.setBackgroundColor(0x7f333333);

        // Restore the activity state.
        boolean wasPlaying = false;

        if (savedInstanceState != null)
        {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");

            // Restore track information, if present.
            trackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");

            // A saved trackInfoItem means an info fetch was interrupted; wasPlaying then forces a
            // zero age limit in the loadPlaylist call below.
            if (trackInfoItem != null)
            {
                wasPlaying = true;
            }

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription =
                savedInstanceState.getString("TrackInfoDescription");

            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            // The saved status text is put back into the title view right away.
            if (statusText != null)
            {
                setTrackTitle(statusText);
            }

            // The deferred spinner request survives recreation so onCreateOptionsMenu can show it
            // on the new menu.
            startProgressWhenReady =
                savedInstanceState.getBoolean("StartProgressWhenActionReady");

            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistIsExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // No sync with the service is requested at creation.
        playlistNeedsSync = false; 

        // When the manager is idle, expandability decides the source; an expandable playlist is
        // loaded from its saved file with a one-day limit, or 0 when a track info dialog or fetch
        // is being restored.
        if (!Audio70977_PlaylistManager.isLoadingOrExpanding(this))
        {
            playlistIsExpandable = Playlist.isExpandable(this,
                R.array.Audio70977_track_types,
                R.array.Audio70977_track_files);

            if (playlistIsExpandable)
            {
                needRefreshAction = true;

                // DAY_IN_MILLIS is 86,400,000 ms.
                long maxAgeMillis =
                    showingTrackInfo || wasPlaying ? 0 : DateUtils.DAY_IN_MILLIS;

                loadPlaylist(maxAgeMillis);
            }
            else
            {
                // Load the default static playlist.
                final PlaylistBuilder builder = new PlaylistBuilder(this)
                    .setFolder("Audio70977/playlist_488280_503402_70977")
                    .setTracks(this,
                    R.array.Audio70977_track_files,
                    R.array.Audio70977_track_titles,
                    R.array.Audio70977_track_descriptions,
                    R.array.Audio70977_track_types)
                    .setRefreshMode(PlaylistRefreshMode.AUTOMATIC)
                    .setPlaylistMode(getPlaylistMode())
                    .setRepeatMode(getRepeatMode())
                    .setOwner(getClass().getName());

                // The static playlist is built and shown synchronously, with no manager broadcast
                // involved.
                playlist = builder.build();

                updatePlaylistView(lv);
            }
        }
        else
        {
            // While the manager is busy, expandability is recomputed only on a fresh start, and
            // after recreation the saved flags stay; a running expansion gets its spinner back.
            if (savedInstanceState == null)
            {
                playlistIsExpandable = Playlist.isExpandable(this,
                    R.array.Audio70977_track_types,
                    R.array.Audio70977_track_files);

                needRefreshAction = playlistIsExpandable;
            }

            if (Audio70977_PlaylistManager.isExpanding(this))
            {
                showRefreshProgress();
            }
        }

        // Hardware volume keys control the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        ActivityTracker.onActivityCreated(this);
        ActivityTracker2.register(this);

        // Record the current (initial) rotation.
        WindowManager wm =
            (WindowManager) getSystemService(Context.WINDOW_SERVICE);

        Display screen = wm.getDefaultDisplay();

        if (screen != null)
        {
            lastRotation = screen.getRotation();
        }
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v,
        ContextMenu.ContextMenuInfo menuInfo)
    {
        super.onCreateContextMenu(menu, v, menuInfo);

        AdapterView.AdapterContextMenuInfo info =
            (AdapterView.AdapterContextMenuInfo) menuInfo;
        int index = info.position + listOffset;

        if (playlist != null && playlist.isValidIndex(index))
        {
            AudioItem item = playlist.getItem(index);

            if (item != null)
            {
                menu.setHeaderTitle(item.getTitle());
                menu.add(6, info.position, 0,
                    R.string.audio_context_menu_track_info);
            }
            else
            {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (ringtoneEnabled && hasTelephony())
            {
                menu.add(1, info.position, 0,
                    R.string.audio_context_menu_ringtone);
            }

            if (notificationEnabled)
            {
                menu.add(2, info.position, 0,
                    R.string.audio_context_menu_notification_sound);
            }

            if (alarmEnabled)
            {
                menu.add(3, info.position, 0,
                    R.string.audio_context_menu_alarm_sound);
            }

            if (shareContextEnabled)
            {
                menu.add(4, info.position, 0,
                    R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog result;

        switch (id)
        {
            case DIALOG_ABOUT:
                result = DialogFactory.createDialog(this);
                break;

            case DIALOG_SHOW_TRACK_INFO:
                trackInfoView = LayoutInflater.from(this).inflate(
                    R.layout.audio_track_info, null);

                DialogInterface.OnCancelListener listener =
                    new CancelFlagListener(this);

                result = new AlertDialog.Builder(this)
                    .setTitle(R.string.track_info_dialog_title).setView(
                    trackInfoView).setPositiveButton(android.R.string.ok,
                    new ClickFlagListener(this)).setOnCancelListener(
                    listener).create();
                break;

            case DIALOG_GETTING_TRACK_INFO:
                ProgressDialog progress = new ProgressDialog(this);
                progress.setMessage(
                    getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                progress.setOnCancelListener(new CancelTaskListener(this));
                result = progress;
                break;

            default:
                result = super.onCreateDialog(id);
                break;
        }

        return result;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        final MenuInflater inflater = getSupportMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareOptionEnabled)
        {
            final MenuItem shareItem = menu.findItem(R.id.share);

            if (shareItem != null)
            {
                ShareActionProvider shareProvider = 
                    (ShareActionProvider) shareItem.getActionProvider();

                if (shareProvider != null)
                {
                    shareProvider.setShareHistoryFileName("share_history.xml");

                    Intent intent = createShareIntent();
                    shareProvider.setShareIntent(intent);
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
            refreshMenuItem = menu.findItem(R.id.refresh);

            if (startProgressWhenReady)
            {
                showRefreshProgress();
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

        if (infoTask != null)
        {
            infoTask.cancel(true);
            infoTask = null;
        }

        trackInfoItem = null;
        audioService = null;

        if (backgroundImage != null)
        {
            backgroundImage.setImageDrawable(null);
            backgroundImage.setBackgroundDrawable(null);
            backgroundImage = null;
        }
    }

    @Override
    protected void onListItemClick(ListView l, View v, int position, long id)
    {
        int index = position + listOffset;

        if (index >= 0)
        {
            playTrack(index);

            Analytics.trackEvent("Audio", "Play", "Audio70977");
        }

        super.onListItemClick(l, v, position, id);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean handled;

        switch (item.getItemId())
        {
            case R.id.stop:
                if (audioService != null)
                {
                    Intent intent = new Intent(audioService.getStopAction(),
                        null, this, audioService.getClass());
                    startService(intent);
                }

                handled = true;
                break;

            case R.id.refresh:
                // The scroll position is saved first so updatePlaylistView can restore it when the
                // expanded playlist arrives.
                savePlaylistState();
                refreshPlaylist();

                Analytics.trackEvent("Audio", "Refresh", "Audio70977");
                Analytics.reportEvent("Audio", "Refresh", null);

                handled = true;
                break;

            case R.id.share:
                {
                    Intent shareIntent = createShareIntent();
                    startActivity(shareIntent);

                    handled = true;
                }
                break;

            case R.id.shuffle_mode_on:
                setPlaylistMode(PlaylistMode.SHUFFLE, null);
                handled = false;
                break;

            case R.id.shuffle_mode_off:
                setPlaylistMode(PlaylistMode.SEQUENTIAL, null);
                handled = false;
                break;

            case R.id.repeat_mode_off:
                if (playlist != null) 
                {
                    setRepeatMode(RepeatMode.OFF, null);
                    handled = true;
                }
                else
                {
                    handled = false;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null)
                {
                    setRepeatMode(RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                else
                {
                    handled = false;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null)
                {
                    setRepeatMode(RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                else
                {
                    handled = false;
                }
                break;

            // Always answers with the no-current-track toast.
            case R.id.goto_current_track:

                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();

                handled = true;
                break;

            default:
                handled = false;
        }

        if (!handled)
        {
            handled = ActionBarHelper.handleMenuItem(this, item)
                || super.onOptionsItemSelected(item);
        }

        return handled;
    }

    @Override
    protected void onPause()
    {
        ActivityTracker.onActivityPaused(this);
        super.onPause();

        savePlaylistState();

        retainingConfig = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);

        if (id == DIALOG_SHOW_TRACK_INFO)
        {
            // Fields are refilled only while showingTrackInfo is set and the view exists;
            // otherwise the dialog keeps its previous contents.
            if (showingTrackInfo && trackInfoView != null)
            {
                TextView textView =
                    (TextView) trackInfoView.findViewById(R.id.title_text);

                if (textView != null)
                {
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0)
                    {
                        textView.setText(trackInfoTitle);
                    }
                    else
                    {
                        textView.setText(getString(R.string.track_has_no_title));
                    }
                }

                // Artist, album, year, shoutcast and description each hide their heading, divider
                // and text together when the value is null or empty, so no empty section remains.
                View headingView =
                    trackInfoView.findViewById(R.id.artist_heading);
                View viewLine =
                    trackInfoView.findViewById(R.id.artist_line);
                textView =
                    (TextView) trackInfoView.findViewById(R.id.artist_text);

                if (trackInfoArtist != null && trackInfoArtist.length() > 0)
                {
                    if (headingView != null)
                    {
                        headingView.setVisibility(View.VISIBLE);
                    }

                    if (viewLine != null)
                    {
                        viewLine.setVisibility(View.VISIBLE);
                    }

                    if (textView != null)
                    {
                        textView.setText(trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (headingView != null)
                    {
                        headingView.setVisibility(View.GONE);
                    }

                    if (viewLine != null)
                    {
                        viewLine.setVisibility(View.GONE);
                    }

                    if (textView != null)
                    {
                        textView.setVisibility(View.GONE);
                    }
                }

                headingView = trackInfoView.findViewById(R.id.album_heading);
                viewLine = trackInfoView.findViewById(R.id.album_line);
                textView = (TextView) trackInfoView.findViewById(R.id.album_text);

                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
                {
                    if (headingView != null)
                    {
                        headingView.setVisibility(View.VISIBLE);
                    }

                    if (viewLine != null)
                    {
                        viewLine.setVisibility(View.VISIBLE);
                    }

                    if (textView != null)
                    {
                        textView.setText(trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (headingView != null)
                    {
                        headingView.setVisibility(View.GONE);
                    }

                    if (viewLine != null)
                    {
                        viewLine.setVisibility(View.GONE);
                    }

                    if (textView != null)
                    {
                        textView.setVisibility(View.GONE);
                    }
                }

                headingView = trackInfoView.findViewById(R.id.year_heading);
                viewLine = trackInfoView.findViewById(R.id.year_line);
                textView = (TextView) trackInfoView.findViewById(R.id.year_text);

                if (trackInfoYear != null && trackInfoYear.length() > 0)
                {
                    if (headingView != null)
                    {
                        headingView.setVisibility(View.VISIBLE);
                    }

                    if (viewLine != null)
                    {
                        viewLine.setVisibility(View.VISIBLE);
                    }

                    if (textView != null)
                    {
                        textView.setText(trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (headingView != null)
                    {
                        headingView.setVisibility(View.GONE);
                    }

                    if (viewLine != null)
                    {
                        viewLine.setVisibility(View.GONE);
                    }

                    if (textView != null)
                    {
                        textView.setVisibility(View.GONE);
                    }
                }

                headingView = trackInfoView.findViewById(R.id.shoutcast_heading);
                viewLine = trackInfoView.findViewById(R.id.shoutcast_line);
                textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);

                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
                {
                    if (headingView != null)
                    {
                        headingView.setVisibility(View.VISIBLE);
                    }

                    if (viewLine != null)
                    {
                        viewLine.setVisibility(View.VISIBLE);
                    }

                    if (textView != null)
                    {
                        textView.setText(trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (headingView != null)
                    {
                        headingView.setVisibility(View.GONE);
                    }

                    if (viewLine != null)
                    {
                        viewLine.setVisibility(View.GONE);
                    }

                    if (textView != null)
                    {
                        textView.setVisibility(View.GONE);
                    }
                }

                headingView = trackInfoView.findViewById(R.id.description_heading);
                viewLine = trackInfoView.findViewById(R.id.description_line);
                textView = (TextView) trackInfoView.findViewById(R.id.description_text);

                if (trackInfoDescription != null && trackInfoDescription.length() > 0)
                {
                    if (headingView != null)
                    {
                        headingView.setVisibility(View.VISIBLE);
                    }

                    if (viewLine != null)
                    {
                        viewLine.setVisibility(View.VISIBLE);
                    }

                    if (textView != null)
                    {
                        textView.setText(trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);

                        ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);

                        if (scrollView != null)
                        {
                            // The scroll is posted so it runs after the dialog has laid out the
                            // new text; the runnable gets this activity, which holds
                            // trackInfoScrollY.
                            scrollView.post(new ScrollToPositionRunnable2(this, scrollView));
                        }
                    }
                }
                else
                {
                    if (headingView != null)
                    {
                        headingView.setVisibility(View.GONE);
                    }

                    if (viewLine != null)
                    {
                        viewLine.setVisibility(View.GONE);
                    }

                    if (textView != null)
                    {
                        textView.setVisibility(View.GONE);
                    }
                }
            }
        }
        else if (id == DIALOG_GETTING_TRACK_INFO)
        {
            AudioItem item = trackInfoItem;

            if (item != null)
            {
                MediaSource source = item.getSource();

                // Live streams use InfoFetchTask on the stream URI; other items use a metadata
                // callback with AssetInfoTask for bundled assets and RemoteInfoTask for everything
                // else.
                if (source.isLiveStream())
                {
                    trackInfoItem = item;

                    StreamInfoCallback callback =
                        new StreamInfoCallback(this, item);

                    InfoFetchTask task = new InfoFetchTask(callback);
                    infoTask = task;
                    task.execute(item.getUri());
                }
                else
                {
                    trackInfoItem = item;

                    TrackInfoMetadataCallback callback =
                        new TrackInfoMetadataCallback(this, item);

                    if (item.isAsset())
                    {
                        AssetInfoTask task = new AssetInfoTask(callback);
                        infoTask = task;

                        try
                        {
                            String path = item.getUri();
                            // Asset paths are relative to the playlist folder, so "a.mp3" in
                            // folder "F" opens "F/a.mp3"; a null or empty folder leaves the path
                            // as is.
                            String folder = playlist != null ? playlist.getFolder()
                                : "Audio70977/playlist_488280_503402_70977";

                            if (folder != null && !"".equals(folder))
                            {
                                path = folder + "/" + path;
                            }

                            task.execute(getAssets().openFd(path));
                        }
                        catch (IOException ex)
                        {
                            // When the asset cannot be opened, the task and item are cleared and
                            // the error runnable is posted instead of run inside onPrepareDialog.
                            ex.printStackTrace();

                            infoTask = null;
                            trackInfoItem = null;

                            if (handler != null)
                            {
                                final TrackInfoErrorRunnable4 osRunnable =
                                    new TrackInfoErrorRunnable4(this, item);
                                handler.post(osRunnable);
                            }
                        }
                    }
                    else
                    {
                        RemoteInfoTask task = new RemoteInfoTask(callback);
                        infoTask = task;
                        task.execute(item.getUri());
                    }
                }
            }
            else
            {
                // Without an item, the failure runnable is posted and the error is reported to
                // analytics.
                if (handler != null)
                {
                    final TrackInfoFailureRunnable osRunnable =
                        new TrackInfoFailureRunnable(this);
                    handler.post(osRunnable);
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
        int radioCheckId;

        final MenuItem menuItem = menu.findItem(R.id.shuffle_mode);

        if (menuItem != null)
        {
            final SubMenu subMenu = menuItem.getSubMenu();

            if (subMenu != null)
            {
                PlaylistMode mode = getPlaylistMode();

                radioCheckId = mode == PlaylistMode.SEQUENTIAL ? 
                    R.id.shuffle_mode_off : R.id.shuffle_mode_on;

                final MenuItem radioItem = subMenu.findItem(radioCheckId);

                if (radioItem != null)
                {
                    radioItem.setChecked(true);
                }
            }
        }

        final MenuItem repeatItem = menu.findItem(R.id.repeat_mode);

        if (repeatItem != null)
        {
            final SubMenu subMenu = repeatItem.getSubMenu();

            if (subMenu != null)
            {
                RepeatMode repeatMode = getRepeatMode();

                switch (repeatMode)
                {
                    case OFF:
                    default:
                        radioCheckId = R.id.repeat_mode_off;
                        break;

                    case ONE_TRACK:
                        radioCheckId = R.id.repeat_mode_single;
                        break;

                    case ALL_TRACKS:
                        radioCheckId = R.id.repeat_mode_all;
                        break;
                }

                MenuItem radioItem = subMenu.findItem(radioCheckId);

                if (radioItem != null)
                {
                    radioItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected void onRestart()
    {
        super.onRestart();

        if (playlistIsExpandable)
        {
            ActivityTracker.onRestart();
            PlaylistStatus status = Audio70977_PlaylistManager.readStatus(this);

            if (status == PlaylistStatus.EXPANDED)
            {
                refreshPlaylist();
            }
            else if (status == PlaylistStatus.SAVED)
            {
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);

        // Only the list state is read here; the other saved values were already restored in
        // onCreate.
        listState = savedInstanceState.getParcelable("listState");
    }

    @Override
    protected void onResume()
    {
        super.onResume();

        // Applied once and then cleared, so later resumes keep the user's current scroll.
        if (listState != null)
        {
            getListView().onRestoreInstanceState(listState);
            listState = null;
        }

        ActivityTracker.onActivityResumed(this);
    }

    @Override
    public Object onRetainNonConfigurationInstance()
    {
        // Marks that the instance is being kept for a configuration change; onPause clears the
        // flag again.
        retainingConfig = true;
        return super.onRetainNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);

        listState = getListView().onSaveInstanceState();
        outState.putParcelable("listState", listState);

        // Written only while an item is pending; onCreate treats its presence as an interrupted
        // fetch.
        if (trackInfoItem != null)
        {
            outState.putParcelable("GettingTrackInfo", trackInfoItem);
        }

        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        if (showingTrackInfo && trackInfoView != null)
        {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);

            if (scrollView != null)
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

        outState.putBoolean(
            "StartProgressWhenActionReady", startProgressWhenReady);

        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistIsExpandable);

        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onStart()
    {
        super.onStart();

        ActivityTracker.onActivityStarted(this);

        ActionBarHelper.updateTheme(getSupportActionBar(), themeId);

        playbackSource = PodcastPreferences.getStreamType(this);

        // Bind to the audio playback service if not already bound.
        if (!serviceBound && !bindRequested)
        {
            // Set before binding so another onStart before the connection completes does not bind
            // twice.
            bindRequested = true;

            Intent intent = new Intent("com.zenbetro.mp3.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.zenbetro.mp3.extra.PLAYER_TYPE", 0);

            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is created and registered only while its field is null, which onStop
        // restores after unregistering.
        if (audioServiceReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.zenbetro.mp3.broadcast.STATE_CHANGED");
            filter.addAction("com.zenbetro.mp3.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.zenbetro.mp3.broadcast.POSITION_CHANGED");
            filter.addAction("com.zenbetro.mp3.broadcast.TRACK_CHANGED");
            filter.addAction("com.zenbetro.mp3.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new Audio70977_AudioServiceReceiver(this);

            if (audioServiceReceiver != null)
            {
                registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (setRingtoneReceiver == null)
        {
            IntentFilter filter = new IntentFilter(
                "com.zenbetro.mp3.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.zenbetro.mp3.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new Audio70977_SetRingtoneReceiver(this);

            if (setRingtoneReceiver != null)
            {
                registerReceiver(setRingtoneReceiver, filter);
            }
        }

        if (playlistManagerReceiver == null)
        {
            IntentFilter filter = new IntentFilter(
                "com.zenbetro.mp3.Audio70977.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.zenbetro.mp3.Audio70977.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.zenbetro.mp3.Audio70977.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.zenbetro.mp3.Audio70977.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.zenbetro.mp3.Audio70977.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver =
                new Audio70977_PlaylistManagerReceiver(this);

            if (playlistManagerReceiver != null)
            {
                registerReceiver(playlistManagerReceiver, filter);
            }
        }

        updateSeekBar();

        Analytics.startSession(this, "Audio");
    }

    @Override
    protected void onStop()
    {
        super.onStop();

        if (playlistIsExpandable &&
            !Audio70977_PlaylistManager.isSavingOrExpanding(this))
        {
            savePlaylist();
        }

        // Cancel any outstanding load task.
        if (loadTask != null)
        {
            loadTask.cancel(true);
            loadTask = null;
        }

        if (serviceBound)
        {
            unbindService(audioServiceConnection);
            serviceBound = false;
            bindRequested = false;
        }

        if (audioServiceReceiver != null)
        {
            unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        } 

        if (setRingtoneReceiver != null)
        {
            unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        } 

        if (playlistManagerReceiver != null)
        {
            unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        } 

        // The next updateSeekBar looks both views up again and rewrites the title.
        trackTitleView = null;
        seekBar = null;

        hideRefreshProgress();

        ActivityTracker.onActivityStopped(this);
        Analytics.endSession(this);
    }
    
    @Override
    protected void onUserLeaveHint()
    {
    }
}
