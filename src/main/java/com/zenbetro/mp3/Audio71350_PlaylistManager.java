/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread and
 * reports each outcome as a broadcast. A playlist produced by a load or expand goes into the
 * static playlist field, which callers share through getPlaylist and setPlaylist. Expand and save
 * act on whatever that field holds, so a load or setPlaylist has to come first. Steps record a
 * PlaylistStatus both in the status field and in private SharedPreferences, where readStatus and
 * the is...Expanding helpers poll it from any Context. A cancel request is handled in
 * onStartCommand, ahead of the queue, by raising flags that the worker checks after each task.
 */
package com.zenbetro.mp3;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

import static com.zenbetro.mp3.PlaylistStatus.*;

/**
 * An {@link IntentService} that manages playlists.
 */
public class Audio71350_PlaylistManager extends IntentService {

    // SharedPrefs store to save app run time information. All values will be strings.
    private static final String APPSTATE_SHARED_PREF_NAME = "com.zenbetro.mp3.Audio71350.PlaylistManager";
    /**
     * Key of the one string entry in the preferences file. Its value is a PlaylistStatus constant
     * name, written by setStatus and parsed back by readStatus.
     */
    private static final String STATE_KEY = "STATUS";

    private static final String ACTION_PREFIX = "com.zenbetro.mp3.Audio71350.PlaylistManager.action.";
    private static final String ACTION_LOAD = ACTION_PREFIX + "LOAD";
    private static final String ACTION_EXPAND = ACTION_PREFIX + "EXPAND";
    private static final String ACTION_SAVE = ACTION_PREFIX + "SAVE";
    private static final String ACTION_CANCEL = ACTION_PREFIX + "CANCEL";

    /**
     * Every result broadcast also carries CATEGORY_DEFAULT, so a receiver's intent filter must
     * list that category as well as the action.
     */
    private static final String BROADCAST_PREFIX = "com.zenbetro.mp3.Audio71350.PlaylistManager.broadcast.";
    private static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";

    /**
     * Extra keys use a shorter prefix than the actions and broadcasts, one without the class name.
     */
    private static final String EXTRA_PREFIX = "com.zenbetro.mp3.PlaylistManager.extra.";
    private static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";

    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";

    /**
     * With no MAX_AGE extra a load uses 86,400,000 ms (24 hours). STATUS carries the status name
     * on NOT_LOADED and ERROR broadcasts.
     */
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
    private static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";

    /**
     * Static, so a later instance of the service, started after stopSelf, still sees the playlist
     * an earlier one produced for as long as the process lives.
     */
    private static Playlist playlist = null;

    static Playlist getPlaylist() {
        return playlist;
    }

    /**
     * Installs the playlist that a following ACTION_EXPAND or ACTION_SAVE will act on.
     */
    static void setPlaylist(Playlist p) {
        playlist = p;
    }

    /**
     * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
     * runs on the worker thread. The flag is only ever set to true, so after a cancel every later
     * load or expand on this instance reports cancelled; saves do not check it.
     */
    private volatile boolean cancelled = false;
    private volatile PlaylistStatus status = UNKNOWN;
    /**
     * Hold the store and builder of the latest task so the main thread can flag them. Each is
     * replaced by the next load, save or expand and is never set back to null.
     */
    private volatile PlaylistStore playlistFile = null;
    private volatile PlaylistBuilder expandTask = null;

    public Audio71350_PlaylistManager() {
        super("Audio71350_PlaylistManager");
    }

    /**
     * Loads playlist from a saved state file.
     *
     * @param filename name of saved state file.
     * @param maxAge   max acceptable length of time since playlist was saved.
     * @return null if playlist cannot be loaded.
     */
    private Playlist loadPlaylist(final String filename, final long maxAge) {
        Playlist p = null;
        playlistFile = new PlaylistStore();
        if (playlistFile == null) return null;

        try {
            // The clock is read before load, so the age measures from save time to the start of
            // the read.
            final long now = System.currentTimeMillis();
            playlistFile.load(this, filename);
            // If the read was cancelled or failed, p stays null; a failure sets ERROR_LOADING, and
            // after a cancel the stored status is whatever the caller set last.
            if (!playlistFile.isCancelled() && !playlistFile.hasError()) {
                // Example with maxAge 3,600,000: a file saved at 1,000,000 and read at 4,000,000
                // has age 3,000,000 and is FRESH. Read at 5,000,000 it has age 4,000,000 and is
                // STALE, with p left null. A timestamp later than now also counts as STALE, and a
                // maxAge of 0 or below turns the check off.
                final long age = now - playlistFile.timestamp;
                if(maxAge > 0 && ( (age < 0) || (age > maxAge) )) {
                    setStatus(STALE);
                } else {
                    p = playlistFile.getPlaylist(this);
                    setStatus(FRESH);
                }
            } else if (playlistFile.hasError()) {
                setStatus(ERROR_LOADING);
            }
        } catch (FileNotFoundException fnfe) {
            setStatus(NOT_FOUND);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(ERROR_LOADING);
        }

        return p;
    }

    /**
     * Reads the status indicator from SharedPreferences and converts to enum value.
     *
     * @return the status of playlist. Returns {@link PlaylistStatus#UNKNOWN  PlaylistStatus.UNKNOWN}
     * if status value is not available.
     */
    static PlaylistStatus readStatus(final ContextWrapper cw) {
        // Opens the same private preferences file that setStatus commits to, so it returns the
        // last status written, even one written before a process restart. A stored string that
        // names no PlaylistStatus constant makes valueOf throw IllegalArgumentException.
        final PlaylistStatus defltStatus = UNKNOWN;
        PlaylistStatus ret = defltStatus;
        final SharedPreferences stateStore = cw
                .getSharedPreferences(APPSTATE_SHARED_PREF_NAME, MODE_PRIVATE);
        if (stateStore != null && stateStore.contains(STATE_KEY)) {
            ret = PlaylistStatus.valueOf(
                    stateStore.getString(STATE_KEY, defltStatus.name()));
        }
        return ret;
    }

    /**
     * Saves a playlist to a state file.
     *
     * @param p        playlist to save
     * @param filename name of state file
     */
    private void savePlaylist(final Playlist p, final String filename) {
        // A null playlist or a null or empty filename fails before any store is created. The
        // failure reports ERROR_SAVING with whatever filename was given.
        if (p == null || filename == null || "".equals(filename)) {
            setStatus(ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }

        // SAVING is set here as well because the expand branch calls this method directly.
        // onDestroy reads this status and leaves a running save alone.
        setStatus(SAVING);
        // Replacing the store means a later cancel or onDestroy acts on this save and no longer on
        // an earlier load.
        playlistFile = new PlaylistStore(p);
        if (playlistFile == null) return;

        try {
            playlistFile.save(this, filename);

            setStatus(SAVED);
            final Intent resultIntent = new Intent();
            resultIntent.setAction(BROADCAST_PLAYLIST_SAVED);
            resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
            resultIntent.putExtra(EXTRA_FILENAME, filename);
            sendBroadcast(resultIntent);

        } catch (IOException e) {
            e.printStackTrace();
            setStatus(ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * Sets the field first, then commits to preferences synchronously, so readStatus sees the
     * value once this returns. broadcastError and the NOT_LOADED broadcast report the field, so
     * callers set status before they broadcast.
     */
    private void setStatus(final PlaylistStatus val) {
        status = val;

        final SharedPreferences stateStore = getSharedPreferences(
                APPSTATE_SHARED_PREF_NAME, MODE_PRIVATE);
        if (stateStore == null) return;
        final Editor editor = stateStore.edit();
        if (editor == null) return;
        editor.putString(STATE_KEY, val.name());
        editor.commit();
    }

    /**
     * The status name tells receivers which step failed. The filename and playlist id are added
     * only when non-null.
     */
    private void broadcastError(final String filename, final String playlistId) {
        final Intent errorIntent = new Intent();
        errorIntent.setAction(BROADCAST_ERROR);
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        errorIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) errorIntent.putExtra(EXTRA_FILENAME, filename);
        if (playlistId != null) errorIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        sendBroadcast(errorIntent);
    }

    /**
     * These checks read the persisted status rather than the field, so they need only a Context
     * and work while no instance of the service exists.
     */
    static boolean isExpanding(final ContextWrapper cw) {
        final PlaylistStatus status = readStatus(cw);
        return (status == EXPANDING);
    }

    static boolean isLoadingOrExpanding(final ContextWrapper cw) {
        final PlaylistStatus status = readStatus(cw);
        return (status == LOADING) || (status == EXPANDING);
    }

    static boolean isSavingOrExpanding(final ContextWrapper cw) {
        final PlaylistStatus status = readStatus(cw);
        return (status == SAVING) || (status == EXPANDING);
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        // While status is SAVING the store is not flagged, so a running save is allowed to finish.
        // A pending or running load is marked cancelled.
        if (status != SAVING && playlistFile != null
                && (playlistFile.isPending() || playlistFile.isRunning())) {
            playlistFile.state = TaskState.CANCELLED;
        }

        if (expandTask != null
                && (expandTask.isPending() || expandTask.isRunning())) {
            expandTask.cancel();
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(final Intent intent) {

        // onHandleIntent runs on the worker thread, one intent at a time in arrival order, so
        // load, expand and save never overlap within one instance.
        if (intent != null) {
            final String action = intent.getAction();

            if (ACTION_LOAD.equals(action)) {
                setStatus(LOADING);

                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86_400_000L);

                if (filename != null && !"".equals(filename)) {
                    Playlist p = loadPlaylist(filename, maxAge);

                    // Cancellation is checked first, so a playlist read before the cancel arrived
                    // is dropped and not published. The builder test also matches a cancel raised
                    // during an earlier expand on this instance.
                    if (cancelled ||
                            ( (playlistFile != null) && playlistFile.isCancelled() ) ||
                            ((expandTask != null) && expandTask.isCancelled()) ) {
                        setStatus(CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if(p != null) {
                        if (p != null) {
                            final Intent resultIntent = new Intent();
                            resultIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                            resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            playlist = p;
                            resultIntent.putExtra(EXTRA_FILENAME, filename);
                            sendBroadcast(resultIntent);
                        }

                    } else {
                        // NOT_LOADED carries the status loadPlaylist left: STALE, NOT_FOUND or
                        // ERROR_LOADING, or FRESH if getPlaylist returned null.
                        final Intent resultIntent = new Intent();
                        resultIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        resultIntent.putExtra(EXTRA_STATUS, status.name());
                        resultIntent.putExtra(EXTRA_FILENAME, filename);
                        sendBroadcast(resultIntent);
                    }

                } else {
                    setStatus(ERROR_LOADING);
                    broadcastError(filename, null);
                }

            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(EXPANDING);

                // Expansion works on the current shared playlist. Without one it fails with
                // neither a filename nor an id in the error.
                final Playlist p = playlist;
                if (p == null) {
                    setStatus(ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }

                final String playlistId = p.getId();
                // A missing resource extra leaves the ID 0, which is passed to getStringArray
                // unchanged, so all four must be string-array resource IDs.
                final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                final int titlesResId = intent
                        .getIntExtra(EXTRA_TITLES_RES_ID, 0);
                final int descriptionsResId = intent.getIntExtra(
                        EXTRA_DESCRIPTIONS_RES_ID, 0);
                final int trackTypesResId = intent.getIntExtra(
                        EXTRA_TRACK_TYPES_RES_ID, 0);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // A null filename passes the empty-string test. When saving is requested,
                // savePlaylist then reports ERROR_SAVING after the EXPANDED broadcast.
                final boolean saveAfterExpand = (!("".equals(filename)) && intent.getBooleanExtra(
                        EXTRA_SAVE_AFTER_EXPANDING, false));

                Playlist expanded = null;

                if (cancelled) {
                    setStatus(CANCELLED_EXPANDING);
                    broadcastError(null, p.getId());
                    return;
                } else if (p != null) {
                    final Resources resources = getResources();

                    if (resources != null) {
                        // The new builder is stored in expandTask before it works, so a cancel
                        // from the main thread can reach it mid-build.
                        expandTask = new PlaylistBuilder(p.getId(), p.getName());
                        if (expandTask != null) {
                            final String[] files = resources
                                    .getStringArray(filesResId);
                            final String[] titles = resources
                                    .getStringArray(titlesResId);
                            final String[] descriptions = resources
                                    .getStringArray(descriptionsResId);
                            final String[] types = resources
                                    .getStringArray(trackTypesResId);

                            // Copies the tracks, current index, description and creation time of
                            // the existing playlist. It then appends the tracks described by the
                            // four resource arrays and builds a new playlist.
                            expanded = expandTask.setTracks(
                                    p.getTracks()).setCurrentIndex(
                                    p.getCurrentIndex()).setDescription(
                                    p.getDescription()).setCreated(
                                    p.getCreated()).addTracks(
                                    files,
                                    titles,
                                    descriptions,
                                    types)
                                    .build();
                        }
                    }
                }

                // A cancel during the build takes priority over a result, so a playlist built as
                // the cancel arrived is discarded.
                if((expandTask != null && expandTask.isCancelled())) {
                    setStatus(CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                } else if (expanded != null) {
                    setStatus(EXPANDED);
                    if (expanded != null) {
                        final Intent resultIntent = new Intent();
                        resultIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        playlist = expanded;
                        resultIntent.putExtra(EXTRA_PLAYLIST_ID, expanded.getId());
                        sendBroadcast(resultIntent);
                    }

                    // The optional save runs in the same worker call, so SAVED or ERROR_SAVING
                    // follows EXPANDED.
                    if (saveAfterExpand) savePlaylist(expanded, filename);

                } else {
                    // Reached when getResources returned null or build produced no playlist.
                    setStatus(ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }

            } else if (ACTION_SAVE.equals(action)) {
                // The save uses the shared playlist as it stands when this intent is handled,
                // including one just set by a preceding expand.
                setStatus(SAVING);

                final Playlist p = playlist;
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(p, filename);

            } else if (ACTION_CANCEL.equals(action)) {
                // Cancellation is handled in onStartCommand.
            }
        }
    }

    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {

        if (intent != null) {
            final String action = intent.getAction();

            // onStartCommand runs on the main thread before the intent is queued, so a cancel
            // reaches the store and builder while the worker is still busy with an earlier intent.
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if(playlistFile != null) playlistFile.state = TaskState.CANCELLED;
                if (expandTask != null) {
                    expandTask.cancel();
                }
                stopSelf();
            }
        }

        // The superclass queues every intent for the worker, CANCEL included, and onHandleIntent
        // does nothing with it.
        return super.onStartCommand(intent, flags, startId);
    }
}
