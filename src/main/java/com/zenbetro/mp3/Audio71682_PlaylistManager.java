package com.zenbetro.mp3;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * This class allows loading, expanding and saving of a ``Playlist`` instance
 * in a background thread. Results are reported through broadcasts.
 */
public class Audio71682_PlaylistManager extends IntentService {
    /**
     * Keep track of the state of the manager, mirrored in the private
     * preferences.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * The playlist is static so that activities and the worker thread share one instance through
     * the accessors; this field is not volatile.
     */
    private static Playlist sharedPlaylist = null;
    private volatile PlaylistExpander expander = null;
    private volatile PlaylistStore store = null;
    private volatile boolean cancelled = false;

    public Audio71682_PlaylistManager() {
        super("Audio71682_PlaylistManager");
    }

    /**
     * Returns the global playlist object.
     *
     * @return the currently loaded playlist.
     */
    static Playlist getSharedPlaylist() {
        return sharedPlaylist;
    }

    /**
     * Sets the global playlist object.
     *
     * @param playlist to be used globally.
     */
    static void setSharedPlaylist(Playlist playlist) {
        Audio71682_PlaylistManager.sharedPlaylist = playlist;
    }

    /**
     * This is a blocking call.
     *
     * @param pathname of the file containing the playlist.
     * @param maxAgeMillisecs maximum age of the playlist file.
     * @return the ``Playlist`` object read from the specified file, or null.
     */
    private Playlist loadPlaylist(String pathname, long maxAgeMillisecs) {
        Playlist playlist = null;
        store = new PlaylistStore();

        if (store != null) {
            long now = 0;
            long lastModified = 0;
            long age = 0;

            try {
                now = System.currentTimeMillis();
                store.open(this, pathname);

                // Skip reading if the task has been cancelled or finished.
                if (store.isCancelled() || store.isFinished()) {
                    // The method returns null without setting a status, so the status stays
                    // LOADING and the caller decides what to report from the store's cancelled
                    // flag.
                    return playlist;
                }

                lastModified = store.lastModified;
                age = now - lastModified;
                // A non-positive maxAgeMillisecs turns the age check off. A negative age means the
                // file's timestamp lies in the future, and such a file is treated as stale rather
                // than fresh. For example, with the default of 86400000 ms, a file modified
                // 90000000 ms ago is STALE and is not read.
                if ((maxAgeMillisecs > 0) && ((age < 0) || (age > maxAgeMillisecs))) {
                    setStatus(PlaylistStatus.STALE);
                } else {
                    playlist = store.readPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Returns the current status (or state) of this manager object. The value
     * of this status is kept in the private preferences of the application.
     *
     * @return the current status of the manager in this context.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences preferences = context.getSharedPreferences(
            "com.zenbetro.mp3.Audio71682.PlaylistManager",
            Context.MODE_PRIVATE
        );

        if (preferences != null) {
            if (preferences.contains("STATUS")) {
                status = PlaylistStatus.valueOf(preferences.getString(
                    "STATUS", PlaylistStatus.UNKNOWN.name()
                ));
            }
        }

        return status;
    }

    /**
     * This is a blocking call.
     *
     * @param playlist to be saved.
     * @param pathname of the target file.
     */
    private void savePlaylist(Playlist playlist, String pathname) {
        if ((playlist != null) && pathname != null && !"".equals(pathname)) {
            setStatus(PlaylistStatus.SAVING);
            store = new PlaylistStore(playlist);

            if (store != null) {
                try {
                    store.save(this, pathname);
                    setStatus(PlaylistStatus.SAVED);

                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction("com.zenbetro.mp3.Audio71682.PlaylistManager.broadcast.PLAYLIST_SAVED");
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra("com.zenbetro.mp3.PlaylistManager.extra.FILENAME", pathname);
                    sendBroadcast(broadcastIntent);
                    return;
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(pathname, null);
    }

    /**
     * Updates the state of ``PlaylistManager`` in the preferences for the context.
     *
     * @param newStatus to set for the manager in this context.
     */
    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;

        SharedPreferences preferences = getSharedPreferences(
            "com.zenbetro.mp3.Audio71682.PlaylistManager",
            Context.MODE_PRIVATE
        );

        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();

            if (editor != null) {
                editor.putString("STATUS", newStatus.name());
                // commit is used instead of apply so the stored status is written before the
                // broadcast that follows it in the callers.
                editor.commit();
            }
        }
    }

    /**
     * Broadcasts an error message. If pathname is not ``null``, the
     * intent will include the extra with that name. If playlistId is not ``null``,
     * then it also includes the extra with that name.
     *
     * @param pathname or null.
     * @param playlistId or null.
     */
    private void broadcastError(String pathname, String playlistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.zenbetro.mp3.Audio71682.PlaylistManager.broadcast.ERROR");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // This carries the status already set by the caller, so setStatus must run before
        // broadcastError for the extra to match.
        broadcastIntent.putExtra("com.zenbetro.mp3.PlaylistManager.extra.STATUS", status.name());

        if (pathname != null) {
            broadcastIntent.putExtra(
                "com.zenbetro.mp3.PlaylistManager.extra.FILENAME",
            pathname
            );
        }

        if (playlistId != null) {
            broadcastIntent.putExtra(
                "com.zenbetro.mp3.PlaylistManager.extra.PLAYLIST_ID",
            playlistId
            );
        }

        sendBroadcast(broadcastIntent);

    }

    static boolean isExpanding(ContextWrapper context) {
        return (getStatus(context) == PlaylistStatus.EXPANDING);
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
    }

    /**
     * Indicates whether any task in this context was ordered but not completed
     * to expand or save a playlist.
     *
     * @param context to be tested.
     * @return ``true`` if the status indicates that the manager is saving
     * or expanding a playlist.
     */
    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        /**
         * Make sure that the task was not already marked as completed, because
         * we don't want to change the state of the task after it has been
         * completed, not even to mark it as cancelled.
         */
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

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();

            if ("com.zenbetro.mp3.Audio71682.PlaylistManager.action.LOAD".equals(action)) {
                setStatus(PlaylistStatus.LOADING);

                final String filename = intent.getStringExtra("com.zenbetro.mp3.PlaylistManager.extra.FILENAME");
                // Defaults to one day.
                final long maxAgeMillisecs = intent.getLongExtra(
                    "com.zenbetro.mp3.PlaylistManager.extra.MAX_AGE_MILLISECS",
                    86400000L
                );

                if ((filename != null) && !"".equals(filename)) {
                    Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);

                    // The cancelled flag is checked after loadPlaylist returns, so a CANCEL that
                    // arrives during the read still turns the result into CANCELLED_LOADING even
                    // when a playlist was read.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (((store == null) || !store.isCancelled())
                        && ((expander == null) || !expander.isCancelled())
                    ) {
                        if (playlist != null) {
                            sharedPlaylist = playlist;

                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction("com.zenbetro.mp3.Audio71682.PlaylistManager.broadcast.PLAYLIST_LOADED");
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            broadcastIntent.putExtra("com.zenbetro.mp3.PlaylistManager.extra.FILENAME", filename);
                            sendBroadcast(broadcastIntent);
                        } else {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction("com.zenbetro.mp3.Audio71682.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The status here is whatever loadPlaylist left behind, such as STALE,
                            // NOT_FOUND or ERROR_LOADING, so receivers can tell why nothing was
                            // loaded.
                            broadcastIntent.putExtra("com.zenbetro.mp3.PlaylistManager.extra.STATUS", status.name());
                            broadcastIntent.putExtra("com.zenbetro.mp3.PlaylistManager.extra.FILENAME", filename);
                            sendBroadcast(broadcastIntent);
                        }
                    } else {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if ("com.zenbetro.mp3.Audio71682.PlaylistManager.action.EXPAND".equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist unexpandedPlaylist = sharedPlaylist;

                if (unexpandedPlaylist != null) {
                    String playlistId = unexpandedPlaylist.getId();
                    Playlist playlist = null;

                    /**
                     * Always get the specified values, even if they are
                     * unnecessary, for the purpose of simplicity.
                     */
                    int filesResId = intent.getIntExtra("com.zenbetro.mp3.PlaylistManager.extra.FILES_RES_ID", 0);
                    int titlesResId = intent.getIntExtra("com.zenbetro.mp3.PlaylistManager.extra.TITLES_RES_ID", 0);
                    int descriptionsResId = intent.getIntExtra("com.zenbetro.mp3.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    int trackTypesResId = intent.getIntExtra("com.zenbetro.mp3.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    String filename = intent.getStringExtra("com.zenbetro.mp3.PlaylistManager.extra.FILENAME");
                    // An empty filename disables saving, but a null filename does not, since
                    // "".equals(null) is false. In that case savePlaylist rejects the null and
                    // reports ERROR_SAVING.
                    boolean shouldSave = (!"".equals(filename) && intent.getBooleanExtra("com.zenbetro.mp3.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false) ? true : false);

                    Resources resources = null;
                    String[] files = null;
                    String[] titles = null;
                    String[] descriptions = null;
                    String[] trackTypes = null;

                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, unexpandedPlaylist.getId());
                    } else {
                        resources = getResources();

                        if (resources != null) {
                            expander = new PlaylistExpander(unexpandedPlaylist.getId(), unexpandedPlaylist.getName());

                            if (expander != null) {
                                files = resources.getStringArray(filesResId);
                                titles = resources.getStringArray(titlesResId);
                                descriptions = resources.getStringArray(descriptionsResId);
                                trackTypes = resources.getStringArray(trackTypesResId);

                                playlist = expander
                                    .setTracks(unexpandedPlaylist.getTracks())
                                    .setTitle(unexpandedPlaylist.getTitle())
                                    .setDescription(unexpandedPlaylist.getDescription())
                                    .setType(unexpandedPlaylist.getType())
                                    .setResources(files, titles, descriptions, trackTypes)
                                    .build()
                                ;
                            }
                        }
                    }

                    // The expander's cancelled state takes precedence over a built playlist, so a
                    // playlist whose expansion was cancelled is never published or saved.
                    if (!cancelled && (expander != null) && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (playlist != null) {
                        setStatus(PlaylistStatus.EXPANDED);

                        if (playlist != null) {
                            // The shared playlist is replaced only after a successful expansion;
                            // on any error or cancellation the unexpanded playlist stays in place.
                            sharedPlaylist = playlist;

                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction("com.zenbetro.mp3.Audio71682.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            broadcastIntent.putExtra("com.zenbetro.mp3.PlaylistManager.extra.PLAYLIST_ID", playlist.getId());
                            sendBroadcast(broadcastIntent);
                        }

                        if (shouldSave) {
                            // Saving runs on the same worker thread after the EXPANDED broadcast,
                            // so receivers may see PLAYLIST_EXPANDED before a later PLAYLIST_SAVED
                            // or ERROR.
                            savePlaylist(playlist, filename);
                        }
                    } else if (!cancelled) {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if ("com.zenbetro.mp3.Audio71682.PlaylistManager.action.SAVE".equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                Playlist playlist = sharedPlaylist;
                String filename = intent.getStringExtra("com.zenbetro.mp3.PlaylistManager.extra.FILENAME");
                savePlaylist(playlist, filename);
            } else if ("com.zenbetro.mp3.Audio71682.PlaylistManager.action.CANCEL".equals(action)) {
                // Do nothing; cancelling is handled in onStartCommand.
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            if ("com.zenbetro.mp3.Audio71682.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
                // Once set, this flag stays true for the life of this service instance, so every
                // later LOAD or EXPAND handled by the same instance reports a cancelled result.
                cancelled = true;

                if (store != null) {
                    // The store is marked cancelled directly instead of through a method, so any
                    // work the store has already done is not undone here.
                    store.state = TaskState.CANCELLED;
                }

                if (expander != null) {
                    expander.cancel();
                }

                // stopSelf leads to onDestroy, which cancels any task that is still pending or
                // running.
                stopSelf();
            }
        }

        // Cancellation is handled here rather than in onHandleIntent because IntentService runs
        // intents one at a time on its worker thread, so a CANCEL intent would otherwise wait
        // behind the load, expand or save it is meant to stop. Flags are set on the calling thread
        // while the worker may still be running, which is why the fields they touch are volatile.
        return super.onStartCommand(intent, flags, startId);
    }
}
