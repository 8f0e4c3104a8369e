/*
 * Runs playlist load, expand and save requests as an Android IntentService, one intent at a time
 * on its worker thread, and reports each outcome by broadcast. The current playlist lives in a
 * static field. Callers read or replace it through getPlaylist and setPlaylist, and LOAD and
 * EXPAND replace it before announcing the result. Each step records a PlaylistStatus both in a
 * field and in private SharedPreferences, so getStatus and the is… helpers can check progress from
 * any context. A CANCEL intent is caught in onStartCommand on the main thread, ahead of the queue,
 * and sets flags that the worker checks around its load and expand work.
 */
package com.zenbetro.mp3;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio68894_PlaylistManager extends IntentService {

    /**
     * Store for the most recent load or save. It is kept in a field so that onStartCommand and
     * onDestroy, which run on the main thread, can mark it CANCELLED while the worker is using it;
     * volatile makes that write visible across threads.
     */
    private volatile PlaylistStore store;
    /**
     * Builder for an EXPAND request, held for the same cross-thread cancel as store. It stays set
     * after the build finishes, so a later LOAD still checks its isCancelled() result.
     */
    private volatile PlaylistBuilder expander;
    /**
     * Playlist shared with the rest of the app. LOAD and EXPAND replace it on success, and SAVE
     * writes whatever it holds.
     */
    private static Playlist currentPlaylist;
    /**
     * In-memory copy of the last status written by setStatus; broadcastError reads it for the
     * STATUS extra.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set by a CANCEL intent on the main thread and read by the LOAD and EXPAND branches on the
     * worker thread.
     */
    private volatile boolean cancelled;

    static Playlist getPlaylist() {
        return currentPlaylist;
    }

    /**
     * Reads the status persisted by setStatus rather than the field, so it works from any
     * component without a service instance. It returns UNKNOWN when nothing has been stored yet.
     * The stored string goes through valueOf, so it must be a PlaylistStatus constant name, which
     * is what setStatus writes.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        SharedPreferences preferences =
                context.getSharedPreferences("com.zenbetro.mp3.Audio68894.PlaylistManager", MODE_PRIVATE);

        if (preferences != null) {
            if (preferences.contains("STATUS")) {
                status = PlaylistStatus.valueOf(preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
            }
        }

        return status;
    }

    /**
     * Installs the playlist that later SAVE and EXPAND requests act on.
     */
    static void setPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * The name is passed to IntentService, which uses it to name its worker thread.
     */
    public Audio68894_PlaylistManager() {
        super("Audio68894_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    /**
     * Runs on the main thread before the intent joins the worker queue, so a CANCEL takes effect
     * while an earlier LOAD or EXPAND is still running instead of waiting behind it. The CANCEL
     * intent is still passed to super and queued, and onHandleIntent then ignores it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        if (intent != null) {
            String action = intent.getAction();

            if ("com.zenbetro.mp3.Audio68894.PlaylistManager.action.CANCEL".equals(action)) {
                cancelled = true;

                if (store != null) {
                    store.state = TaskState.CANCELLED;
                }

                if (expander != null) {
                    expander.cancel();
                }

                // Asks the service to stop once the cancel flags are set; onDestroy then cancels
                // any task that is still pending or running.
                stopSelf();
            }
        }

        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Cancels a store or builder that is still pending or running. The store is left alone while
     * status is SAVING, so a save in progress is not marked cancelled.
     */
    @Override
    public void onDestroy() {

        if ((status != PlaylistStatus.SAVING) && (store != null)) {

            if (store.isPending() || store.isRunning()) {
                store.state = TaskState.CANCELLED;
            }
        }

        if (expander != null) {

            if (expander.isPending() || expander.isRunning()) {
                expander.cancel();
            }
        }

        super.onDestroy();
    }

    /**
     * Writes the playlist to filename through a new PlaylistStore, then broadcasts PLAYLIST_SAVED
     * with the filename. A null playlist, a null or empty filename, or an IOException instead sets
     * ERROR_SAVING and broadcasts ERROR. The new store replaces any earlier one in the field, so a
     * later CANCEL targets this save.
     */
    private void savePlaylist(Playlist playlist, String filename) {

        if ((playlist != null) && (filename != null) && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);

            store = new PlaylistStore(playlist);

            if (store != null) {

                try {
                    store.save(this, filename);
                    // SAVED is stored before the broadcast, so a receiver that calls getStatus
                    // already sees it.
                    setStatus(PlaylistStatus.SAVED);

                    // Broadcast that playlist has been saved.
                    Intent notifyIntent = new Intent();
                    notifyIntent.setAction("com.zenbetro.mp3.Audio68894.PlaylistManager.broadcast.PLAYLIST_SAVED");
                    notifyIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    notifyIntent.putExtra("com.zenbetro.mp3.PlaylistManager.extra.FILENAME", filename);
                    sendBroadcast(notifyIntent);

                } catch (IOException ioe) {
                    ioe.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(filename, null);
                }

            }

        } else {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * Updates the field, then commits the name synchronously. commit() blocks until the value is
     * written, so getStatus called from another component sees it once this returns. Each branch
     * calls this before broadcastError, which copies the current status into the intent.
     */
    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;

        SharedPreferences preferences =
                getSharedPreferences("com.zenbetro.mp3.Audio68894.PlaylistManager", MODE_PRIVATE);

        if (preferences != null) {
            SharedPreferences.Editor prefEditor = preferences.edit();

            if (prefEditor != null) {
                prefEditor.putString("STATUS", newStatus.name());
                prefEditor.commit();
            }
        }
    }

    /**
     * Sends one ERROR broadcast carrying the current status name. FILENAME and PLAYLIST_ID are
     * added only when non-null; LOAD and SAVE pass the filename, and EXPAND passes the playlist id
     * or nothing.
     */
    private void broadcastError(String filename, String playlistId) {

        Intent notifyIntent = new Intent();
        notifyIntent.setAction("com.zenbetro.mp3.Audio68894.PlaylistManager.broadcast.ERROR");
        notifyIntent.addCategory(Intent.CATEGORY_DEFAULT);
        notifyIntent.putExtra("com.zenbetro.mp3.PlaylistManager.extra.STATUS", status.name());

        if (filename != null) {
            notifyIntent.putExtra("com.zenbetro.mp3.PlaylistManager.extra.FILENAME", filename);
        }

        if (playlistId != null) {
            notifyIntent.putExtra("com.zenbetro.mp3.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }

        sendBroadcast(notifyIntent);
    }

    /**
     * Runs on the IntentService worker thread, one intent at a time, and dispatches on the action.
     * LOAD reads a file, EXPAND fills out the current playlist from string-array resources, and
     * SAVE writes the current playlist.
     */
    @Override
    protected void onHandleIntent(Intent intent) {

        if (intent != null) {
            final String action = intent.getAction();

            if ("com.zenbetro.mp3.Audio68894.PlaylistManager.action.LOAD".equals(action)) {
                Playlist playlist = null;

                // LOADING is recorded first, so isLoadingOrExpanding reports true for the whole
                // read.
                setStatus(PlaylistStatus.LOADING);

                final String filename = intent.getStringExtra("com.zenbetro.mp3.PlaylistManager.extra.FILENAME");
                // The default maximum age is 86400000 ms, which is 24 hours. A value of zero or
                // less turns off the staleness check in loadPlaylist.
                long maxAgeMillisecs = intent.getLongExtra("com.zenbetro.mp3.PlaylistManager.extra.MAX_AGE_MILLISECS",
                        86400000L);

                if ((filename != null) && !"".equals(filename)) {
                    playlist = loadPlaylist(filename, maxAgeMillisecs);

                    // Cancellation is checked after the load. A CANCEL during the read sets this
                    // flag or marks the store, and the result is then dropped in favour of
                    // CANCELLED_LOADING.
                    if (!cancelled) {

                        if (((store == null) || (!store.isCancelled()))
                                && ((expander == null) || (!expander.isCancelled()))) {

                            if (playlist != null) {

                                if (playlist != null) { // TODO: Refactor into one if.

                                    // Set current static variable.
                                    Intent notifyIntent = new Intent();
                                    notifyIntent.setAction("com.zenbetro.mp3.Audio68894.PlaylistManager.broadcast.PLAYLIST_LOADED");
                                    notifyIntent.addCategory(Intent.CATEGORY_DEFAULT);

                                    // The shared playlist is replaced before the broadcast, so
                                    // receivers that call getPlaylist get the new one.
                                    setPlaylist(playlist);

                                    // Broadcast succesful load.
                                    notifyIntent.putExtra("com.zenbetro.mp3.PlaylistManager.extra.FILENAME", filename);
                                    sendBroadcast(notifyIntent);
                                }
                            } else {
                                // Broadcast playlist wasn't loaded for some reason.
                                Intent notifyIntent = new Intent();
                                notifyIntent.setAction("com.zenbetro.mp3.Audio68894.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                                notifyIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                // The status set by loadPlaylist, such as STALE, NOT_FOUND or
                                // ERROR_LOADING, tells receivers why no playlist came back.
                                notifyIntent.putExtra("com.zenbetro.mp3.PlaylistManager.extra.STATUS", status.name());
                                notifyIntent.putExtra("com.zenbetro.mp3.PlaylistManager.extra.FILENAME", filename);
                                sendBroadcast(notifyIntent);
                            }
                        } else {
                            setStatus(PlaylistStatus.CANCELLED_LOADING);
                            broadcastError(filename, null);
                        }
                    } else {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }

                } else {
                    // A null or empty filename fails at once with ERROR_LOADING and the filename
                    // as given.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }

            } else if ("com.zenbetro.mp3.Audio68894.PlaylistManager.action.EXPAND".equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist playlist = null;

                // Expansion works on the playlist already in the shared field, so a LOAD or
                // setPlaylist must come first. With no playlist, it ends in ERROR_EXPANDING with
                // no ids.
                final Playlist partialPlaylist = currentPlaylist;

                if (partialPlaylist != null) {
                    final String partialPlaylistId = partialPlaylist.getId();

                    // Each resource ID defaults to 0 when its extra is absent. All four must name
                    // string-array resources, since getStringArray throws
                    // Resources.NotFoundException for an ID it cannot find.
                    final int filesResId = intent.getIntExtra("com.zenbetro.mp3.PlaylistManager.extra.FILES_RES_ID", 0);
                    final int titlesResId = intent.getIntExtra("com.zenbetro.mp3.PlaylistManager.extra.TITLES_RES_ID", 0);
                    final int descriptionsResId = intent.getIntExtra("com.zenbetro.mp3.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    final int trackTypesResId = intent.getIntExtra("com.zenbetro.mp3.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    final String filename = intent.getStringExtra("com.zenbetro.mp3.PlaylistManager.extra.FILENAME");

                    // Saving after expansion needs the SAVE_AFTER_EXPANDING extra set to true and
                    // a filename that is not the empty string.
                    boolean saveAfterExpanding = (!"".equals(filename))
                            && intent.getBooleanExtra("com.zenbetro.mp3.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

                    // A CANCEL received before the build starts stops here with
                    // CANCELLED_EXPANDING, skipping the resource reads and the build.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, partialPlaylist.getId());
                        return;
                    } else if (partialPlaylist != null) {
                        Resources resources = getResources();

                        if (resources != null) {
                            // The builder keeps the partial playlist's id and name. It is stored
                            // in the field before building, so a CANCEL arriving during the build
                            // can reach it.
                            expander = new PlaylistBuilder(partialPlaylist.getId(), partialPlaylist.getName());

                            if (expander != null) {

                                String[] files, titles, descriptions, trackTypes;
                                files = resources.getStringArray(filesResId);
                                titles = resources.getStringArray(titlesResId);
                                descriptions = resources.getStringArray(descriptionsResId);
                                trackTypes = resources.getStringArray(trackTypesResId);

                                // Build a set of playlist tracks based on combining the information from the partial
                                // playlist with the complete arrays of information from the string resource files.

                                playlist = expander
                                        .setDescription(partialPlaylist.getDescription())
                                        .setCreated(partialPlaylist.getCreated())
                                        .setTracks(partialPlaylist.getTracks())
                                        .setCurrentIndex(partialPlaylist.getCurrentIndex())
                                        .addTracks(files, titles, descriptions, trackTypes)
                                        .build();
                            }
                        }
                    }

                    // The builder's own cancel state is checked first, so a CANCEL during the
                    // build reports CANCELLED_EXPANDING even if a playlist came back.
                    if ((expander != null) && (expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, partialPlaylistId);
                    } else if (playlist != null) {
                        setStatus(PlaylistStatus.EXPANDED);

                        if (playlist != null) { // TODO: Refactor into one if.

                            // Set current static variable.
                            Intent notifyIntent = new Intent();
                            notifyIntent.setAction("com.zenbetro.mp3.Audio68894.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            notifyIntent.addCategory(Intent.CATEGORY_DEFAULT);

                            // The shared playlist is replaced before broadcasting, so receivers of
                            // PLAYLIST_EXPANDED read the expanded one through getPlaylist.
                            currentPlaylist = playlist;

                            // Broadcast succesful expansion.
                            notifyIntent.putExtra("com.zenbetro.mp3.PlaylistManager.extra.PLAYLIST_ID", playlist.getId());
                            sendBroadcast(notifyIntent);
                        }

                        // The save runs only after EXPANDED is recorded and broadcast. It moves
                        // the status on to SAVING and then to SAVED or ERROR_SAVING.
                        if (saveAfterExpanding) {
                            savePlaylist(playlist, filename);
                        }
                    } else {
                        // No playlist came back from the build, for example when getResources
                        // returned null.
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, partialPlaylistId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }

            } else if ("com.zenbetro.mp3.Audio68894.PlaylistManager.action.SAVE".equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // Saves whatever the shared playlist holds at this moment; a null playlist or a
                // missing filename ends in ERROR_SAVING.
                savePlaylist(currentPlaylist, intent.getStringExtra("com.zenbetro.mp3.PlaylistManager.extra.FILENAME"));

            } else if ("com.zenbetro.mp3.Audio68894.PlaylistManager.action.CANCEL".equals(action)) {
                // Nothing to do here because onStartCommand() checks for
                // this action as a preferred initial step.
            }
        }
    }

    /**
     * Reads filename into a new PlaylistStore. It returns the store's playlist only when the store
     * is neither cancelled nor in error and its timestamp is within the allowed age. In every
     * other case it returns null and leaves the reason in the status.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        Playlist playlist = null;

        store = new PlaylistStore();

        if (store != null) {

            try {
                // The clock is read before the load, so age is measured from when the request
                // started. Example: now 100000, timestamp 40000 and maximum age 50000 give an age
                // of 60000, which is over the limit, so the result is STALE and null.
                long now = System.currentTimeMillis();

                store.load(this, filename);

                if (!store.isCancelled() && !store.hasError()) {
                    long age = now - store.timestamp;

                    // A negative age means the stored timestamp is later than now, and that is
                    // treated as stale too.
                    if ((maxAgeMillisecs > 0) && ((age < 0) || (age > maxAgeMillisecs))) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = store.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                    }
                } else if (store.hasError()) {
                    // A store that is cancelled without an error gets no status here; the caller
                    // sees isCancelled() and records CANCELLED_LOADING.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException fnfe) {
                // Okay.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ioe) {
                // FileNotFoundException extends IOException, so it is caught by the earlier clause
                // and reported as NOT_FOUND; only other read failures reach here.
                ioe.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    /**
     * These helpers read the persisted status through getStatus, so they reflect the last status
     * this service wrote.
     */
    static boolean isExpanding(ContextWrapper context) {
        return (getStatus(context) == PlaylistStatus.EXPANDING);
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
    }
}
