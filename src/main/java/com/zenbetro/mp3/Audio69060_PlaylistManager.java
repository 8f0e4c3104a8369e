/*
 * Carries out playlist load, expand and save requests as an Android IntentService, handling queued
 * intents one by one on its worker thread and announcing each outcome by broadcast. A static field
 * holds the current playlist. Callers use it through getPlaylist and setPlaylist, and LOAD and
 * EXPAND replace it before they broadcast. Each step stores a PlaylistStatus in a field and in
 * private SharedPreferences, so getStatus and the is… helpers can query progress from any context.
 * A CANCEL intent is intercepted in onStartCommand on the main thread, ahead of the queue, and
 * raises flags that the worker checks during LOAD and EXPAND.
 */
package com.zenbetro.mp3;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio69060_PlaylistManager extends IntentService {

    /**
     * Store for the latest load or save. It is held in a field so that onStartCommand and
     * onDestroy, on the main thread, can set its state to CANCELLED while the worker uses it;
     * volatile makes that visible across threads.
     */
    private volatile PlaylistStore store;
    /**
     * Expander for an EXPAND request, kept for the same cross-thread cancel. It remains set after
     * building, so later LOAD and EXPAND requests still check its isCancelled() result.
     */
    private volatile PlaylistExpander expander;
    /**
     * App-wide playlist. LOAD and EXPAND replace it on success, and SAVE writes its contents.
     */
    private static Playlist currentPlaylist;
    /**
     * Last status written by setStatus, kept in memory for broadcastError's STATUS extra.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Written by a CANCEL intent on the main thread and tested by the LOAD and EXPAND branches on
     * the worker thread.
     */
    private volatile boolean cancelled;

    static Playlist getPlaylist() {
        return currentPlaylist;
    }

    /**
     * Returns the status persisted by setStatus, not the field, so any component can call it
     * without a service instance. It returns UNKNOWN if no status has been stored. The stored text
     * passes through valueOf and must be a PlaylistStatus constant name, which setStatus ensures.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        SharedPreferences preferences =
                context.getSharedPreferences("com.zenbetro.mp3.Audio69060.PlaylistManager", MODE_PRIVATE);

        if (preferences != null) {
            if (preferences.contains("STATUS")) {
                status = PlaylistStatus.valueOf(preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
            }
        }

        return status;
    }

    /**
     * Installs the playlist that later SAVE and EXPAND requests work on.
     */
    static void setPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * IntentService uses this name for its worker thread.
     */
    public Audio69060_PlaylistManager() {
        super("Audio69060_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    /**
     * Executes on the main thread before the intent is queued, so a CANCEL acts while an earlier
     * LOAD or EXPAND is still in progress. The intent still goes to super and into the queue,
     * where onHandleIntent does nothing with it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        if (intent != null) {
            String action = intent.getAction();

            if ("com.zenbetro.mp3.Audio69060.PlaylistManager.action.CANCEL".equals(action)) {
                cancelled = true;

                if (store != null) {
                    store.state = TaskState.CANCELLED;
                }

                if (expander != null) {
                    expander.cancel();
                }

                // Requests a stop after the cancel flags are set; onDestroy then cancels any task
                // that is still pending or running.
                stopSelf();
            }
        }

        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Cancels a pending or running store or expander. The store is skipped while status is SAVING,
     * so an ongoing save is not marked cancelled.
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
     * Saves the playlist under filename with a new PlaylistStore and broadcasts PLAYLIST_SAVED
     * with the filename. A null playlist, a null or empty filename, or an IOException sets
     * ERROR_SAVING and broadcasts ERROR instead. The new store replaces the field, so a later
     * CANCEL reaches this save.
     */
    private void savePlaylist(Playlist playlist, String filename) {

        if ((playlist != null) && (filename != null) && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);

            store = new PlaylistStore(playlist);

            if (store != null) {

                try {
                    store.save(this, filename);
                    // SAVED is stored before broadcasting, so receivers that query getStatus
                    // already see it.
                    setStatus(PlaylistStatus.SAVED);

                    // Broadcast that playlist has been saved.
                    Intent notifyIntent = new Intent();
                    notifyIntent.setAction("com.zenbetro.mp3.Audio69060.PlaylistManager.broadcast.PLAYLIST_SAVED");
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
     * Sets the field and commits the status name. commit() writes synchronously, so other
     * components reading getStatus see the change once this returns. Callers set the status before
     * broadcastError, because that method copies the current status into its intent.
     */
    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;

        SharedPreferences preferences =
                getSharedPreferences("com.zenbetro.mp3.Audio69060.PlaylistManager", MODE_PRIVATE);

        if (preferences != null) {
            SharedPreferences.Editor prefEditor = preferences.edit();

            if (prefEditor != null) {
                prefEditor.putString("STATUS", newStatus.name());
                prefEditor.commit();
            }
        }
    }

    /**
     * Broadcasts ERROR with the current status name. FILENAME and PLAYLIST_ID are included only
     * when non-null; LOAD and SAVE supply the filename, and EXPAND supplies the playlist id or
     * neither.
     */
    private void broadcastError(String filename, String playlistId) {

        Intent notifyIntent = new Intent();
        notifyIntent.setAction("com.zenbetro.mp3.Audio69060.PlaylistManager.broadcast.ERROR");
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
     * Handles queued intents on the worker thread, one at a time. LOAD reads a file, EXPAND
     * completes the current playlist from string-array resources, and SAVE writes the current
     * playlist.
     */
    @Override
    protected void onHandleIntent(Intent intent) {

        if (intent != null) {
            final String action = intent.getAction();

            if ("com.zenbetro.mp3.Audio69060.PlaylistManager.action.LOAD".equals(action)) {
                Playlist playlist = null;

                // LOADING is written before any work, so isLoadingOrExpanding is true throughout
                // the read.
                setStatus(PlaylistStatus.LOADING);

                final String filename = intent.getStringExtra("com.zenbetro.mp3.PlaylistManager.extra.FILENAME");
                // Defaults to 86400000 ms, or 24 hours. Passing zero or a negative value disables
                // the age check in loadPlaylist.
                long maxAgeMillisecs = intent.getLongExtra("com.zenbetro.mp3.PlaylistManager.extra.MAX_AGE_MILLISECS",
                        86400000L);

                if ((filename != null) && !"".equals(filename)) {
                    playlist = loadPlaylist(filename, maxAgeMillisecs);

                    // Cancellation is tested once loading has returned. A CANCEL during the read
                    // raises this flag or marks the store, and the outcome becomes
                    // CANCELLED_LOADING.
                    if (!cancelled) {

                        if (((store == null) || (!store.isCancelled()))
                                && ((expander == null) || (!expander.isCancelled()))) {

                            if (playlist != null) {

                                if (playlist != null) { // TODO: Refactor into one if.

                                    // Set current static variable.
                                    Intent notifyIntent = new Intent();
                                    notifyIntent.setAction("com.zenbetro.mp3.Audio69060.PlaylistManager.broadcast.PLAYLIST_LOADED");
                                    notifyIntent.addCategory(Intent.CATEGORY_DEFAULT);

                                    // Replacing the shared playlist before broadcasting lets
                                    // receivers fetch it with getPlaylist.
                                    setPlaylist(playlist);

                                    // Broadcast succesful load.
                                    notifyIntent.putExtra("com.zenbetro.mp3.PlaylistManager.extra.FILENAME", filename);
                                    sendBroadcast(notifyIntent);
                                }
                            } else {
                                // Broadcast playlist wasn't loaded for some reason.
                                Intent notifyIntent = new Intent();
                                notifyIntent.setAction("com.zenbetro.mp3.Audio69060.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                                notifyIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                // Receivers learn the reason from the status loadPlaylist left,
                                // such as STALE, NOT_FOUND or ERROR_LOADING.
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
                    // A null or empty filename fails immediately with ERROR_LOADING.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }

            } else if ("com.zenbetro.mp3.Audio69060.PlaylistManager.action.EXPAND".equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist playlist = null;

                // Expansion needs a playlist already in the shared field from LOAD or setPlaylist.
                // Without one, it ends in ERROR_EXPANDING with no ids.
                final Playlist partialPlaylist = currentPlaylist;

                if (partialPlaylist != null) {
                    final String partialPlaylistId = partialPlaylist.getId();

                    // Missing extras leave a resource ID of 0. Each ID must name a string-array
                    // resource, because getStringArray throws Resources.NotFoundException
                    // otherwise.
                    final int filesResId = intent.getIntExtra("com.zenbetro.mp3.PlaylistManager.extra.FILES_RES_ID", 0);
                    final int titlesResId = intent.getIntExtra("com.zenbetro.mp3.PlaylistManager.extra.TITLES_RES_ID", 0);
                    final int descriptionsResId = intent.getIntExtra("com.zenbetro.mp3.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    final int trackTypesResId = intent.getIntExtra("com.zenbetro.mp3.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    final String filename = intent.getStringExtra("com.zenbetro.mp3.PlaylistManager.extra.FILENAME");

                    // A save follows the expansion only when SAVE_AFTER_EXPANDING is true and the
                    // filename is not the empty string.
                    boolean saveAfterExpanding = (!"".equals(filename))
                            && intent.getBooleanExtra("com.zenbetro.mp3.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

                    // A CANCEL before the build records CANCELLED_EXPANDING and skips the build.
                    // The checks below then add nothing, since playlist stays null and the last
                    // branch needs cancelled to be false, unless the expander field still holds a
                    // cancelled expander.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, partialPlaylist.getId());
                    } else if (partialPlaylist != null) {
                        Resources resources = getResources();

                        if (resources != null) {
                            // The expander keeps the partial playlist's id and name. It is
                            // assigned to the field before building, so a CANCEL during the build
                            // can reach it.
                            expander = new PlaylistExpander(partialPlaylist.getId(), partialPlaylist.getName());

                            if (expander != null) {

                                String[] files, titles, descriptions, trackTypes;
                                files = resources.getStringArray(filesResId);
                                titles = resources.getStringArray(titlesResId);
                                descriptions = resources.getStringArray(descriptionsResId);
                                trackTypes = resources.getStringArray(trackTypesResId);

                                // Build a set of playlist tracks based on combining the information from the partial
                                // playlist with the complete arrays of information from the string resource files.

                                playlist = expander
                                        .withSelection(partialPlaylist.getSelection())
                                        .withMode(partialPlaylist.getMode())
                                        .withPosition(partialPlaylist.getPosition())
                                        .withOptions(partialPlaylist.getOptions())
                                        .withResources(files, titles, descriptions, trackTypes)
                                        .build();
                            }
                        }
                    }

                    // The expander's cancel state takes priority, so a CANCEL during the build
                    // yields CANCELLED_EXPANDING even if a playlist was returned.
                    if ((expander != null) && (expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, partialPlaylistId);
                    } else if (playlist != null) {
                        setStatus(PlaylistStatus.EXPANDED);

                        if (playlist != null) { // TODO: Refactor into one if.

                            // Set current static variable.
                            Intent notifyIntent = new Intent();
                            notifyIntent.setAction("com.zenbetro.mp3.Audio69060.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            notifyIntent.addCategory(Intent.CATEGORY_DEFAULT);

                            // Updating the shared playlist before broadcasting lets
                            // PLAYLIST_EXPANDED receivers read the expanded one.
                            currentPlaylist = playlist;

                            // Broadcast succesful expansion.
                            notifyIntent.putExtra("com.zenbetro.mp3.PlaylistManager.extra.PLAYLIST_ID", playlist.getId());
                            sendBroadcast(notifyIntent);
                        }

                        // Saving happens only after EXPANDED is stored and broadcast. It then
                        // moves the status to SAVING, and then to SAVED or ERROR_SAVING.
                        if (saveAfterExpanding) {
                            savePlaylist(playlist, filename);
                        }
                    } else if (!cancelled) {
                        // No playlist was built and no cancel was requested, for example when
                        // getResources returned null.
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, partialPlaylistId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }

            } else if ("com.zenbetro.mp3.Audio69060.PlaylistManager.action.SAVE".equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // Saves the shared playlist as it stands now; if it is null or the filename is
                // missing, the result is ERROR_SAVING.
                savePlaylist(currentPlaylist, intent.getStringExtra("com.zenbetro.mp3.PlaylistManager.extra.FILENAME"));

            } else if ("com.zenbetro.mp3.Audio69060.PlaylistManager.action.CANCEL".equals(action)) {
                // Nothing to do here because onStartCommand() checks for
                // this action as a preferred initial step.
            }
        }
    }

    /**
     * Loads filename into a new PlaylistStore. It returns the store's playlist only if the store
     * is not cancelled, has not failed, and its timestamp is within the allowed age. Otherwise it
     * returns null, and the status records why.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        Playlist playlist = null;

        store = new PlaylistStore();

        if (store != null) {

            try {
                // The time is taken before loading, so age counts from the start of the request.
                // Example: now 100000, timestamp 40000 and maximum age 50000 give an age of 60000,
                // above the limit, so the status is STALE and null is returned.
                long now = System.currentTimeMillis();

                store.load(this, filename);

                if (!store.isCancelled() && !store.isFailed()) {
                    long age = now - store.timestamp;

                    // A negative age, with the timestamp later than now, counts as stale as well.
                    if ((maxAgeMillisecs > 0) && ((age < 0) || (age > maxAgeMillisecs))) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = store.toPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                    }
                } else if (store.isFailed()) {
                    // A store that is cancelled but has not failed gets no status here; the caller
                    // checks isCancelled() and sets CANCELLED_LOADING.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException fnfe) {
                // Okay.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ioe) {
                // FileNotFoundException is a subclass of IOException and is handled first as
                // NOT_FOUND, so only other read errors arrive here.
                ioe.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    /**
     * These helpers check the persisted status through getStatus, so they report the last status
     * written by this service.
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
