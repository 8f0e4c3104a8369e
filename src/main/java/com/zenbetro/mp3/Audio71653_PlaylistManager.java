/*
 * Handles playlist LOAD, EXPAND and SAVE requests one at a time on the IntentService worker
 * thread, and reports each outcome as a broadcast that carries a filename, a playlist id or a
 * status name. The playlist being worked on lives in a static field. A successful LOAD or EXPAND
 * replaces it, and EXPAND and SAVE start from it, so they depend on an earlier LOAD, EXPAND or
 * setCurrentPlaylist. Each phase is recorded by setStatus in a private preferences file that the
 * static helpers read back. CANCEL is caught in onStartCommand on the main thread, where it raises
 * a flag and cancels the running store or builder.
 */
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
 * An {@link IntentService} subclass for handling backgrounded playlist management tasks.
 */
public class Audio71653_PlaylistManager extends IntentService {

    /**
     * Shared by every instance and by callers of the static accessors; it is set after a
     * successful LOAD or EXPAND and read as the input to EXPAND and SAVE.
     */
    private static Playlist currentPlaylist;

    /**
     * The store used by the latest load or save, kept in a field so onStartCommand and onDestroy,
     * which run on the main thread, can mark it cancelled while the worker uses it.
     */
    private volatile PlaylistStore playlistFile;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile PlaylistBuilder expander;
    /**
     * Set to true only by a CANCEL intent and never cleared, so later requests handled by the same
     * instance also see it.
     */
    private volatile boolean cancelled;

    public Audio71653_PlaylistManager() {
        super("Audio71653_PlaylistManager");
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Returns the stored playlist only if the read succeeded and its timestamp passes the age
     * check; otherwise it returns null and sets STALE, NOT_FOUND or ERROR_LOADING, or leaves the
     * status unchanged when the store was cancelled without an error.
     */
    private Playlist loadPlaylist(final String filename, final long maxAgeMllisecs) {
        Playlist playlist = null;
        if ((playlistFile = new PlaylistStore()) != null) {
            try {
                // Taken before the read, so the age is measured from when the request started.
                long currentTimestamp = System.currentTimeMillis();
                playlistFile.load(this, filename);
                if (!playlistFile.isCancelled() && !playlistFile.hasError()) {
                    long difference = currentTimestamp - playlistFile.timestamp;
                    // With the default of 86,400,000 ms, a file saved 90,000,000 ms ago is STALE;
                    // a negative difference (a timestamp later than now) is STALE as well, and a
                    // limit of zero or below turns the check off.
                    if (maxAgeMllisecs > 0 && (difference < 0 || difference > maxAgeMllisecs))
                        setStatus(PlaylistStatus.STALE);
                    else {
                        playlist = playlistFile.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                    }
                } else if (playlistFile.hasError())
                    setStatus(PlaylistStatus.ERROR_LOADING);
            } catch (FileNotFoundException e) {
                // Caught before IOException, its superclass, so a missing file is reported as
                // NOT_FOUND rather than as an error.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Lets code outside the service poll the status that setStatus persisted; with no stored key
     * the result is UNKNOWN, and a stored string that names no constant makes valueOf throw
     * IllegalArgumentException.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences settings;
        if ((settings = context.getSharedPreferences("com.zenbetro.mp3.Audio71653.PlaylistManager", Context.MODE_PRIVATE)) != null) {
            if (settings.contains("STATUS"))
                status = PlaylistStatus.valueOf(settings.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus readStatus = readStatus(context);
        return readStatus == PlaylistStatus.LOADING || readStatus == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus readStatus = readStatus(context);
        return readStatus == PlaylistStatus.SAVING || readStatus == PlaylistStatus.EXPANDING;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        // A store is left alone while the status is SAVING, so a write in progress is not marked
        // cancelled; a load that is still pending or running is cancelled.
        if (status != PlaylistStatus.SAVING && playlistFile != null && (playlistFile.isPending() || playlistFile.isRunning()))
            playlistFile.state = TaskState.CANCELLED;
        if (expander != null && (expander.isPending() || expander.isRunning()))
            expander.cancel();
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if ("com.zenbetro.mp3.Audio71653.PlaylistManager.action.LOAD".equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra("com.zenbetro.mp3.PlaylistManager.extra.FILENAME");
                // The default age limit is one day: 24 × 60 × 60 × 1000 = 86,400,000 ms.
                long maxAgeMllisecs = intent.getLongExtra("com.zenbetro.mp3.PlaylistManager.extra.MAX_AGE_MILLISECS", 24 * 60 * 60 * 1000L);
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    Playlist playlist = loadPlaylist(filename, maxAgeMllisecs);
                    // Checked after loading, so a CANCEL that arrived mid-load overrides whatever
                    // status loadPlaylist set, and the result is dropped.
                    if (cancelled || (playlistFile != null && playlistFile.isCancelled()) || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist == null) {
                        // The status name left by loadPlaylist is sent so receivers can tell the
                        // cause of a null result.
                        Intent broadcast = new Intent();
                        broadcast.setAction("com.zenbetro.mp3.Audio71653.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcast.putExtra("com.zenbetro.mp3.PlaylistManager.extra.STATUS", status.name());
                        broadcast.putExtra("com.zenbetro.mp3.PlaylistManager.extra.FILENAME", filename);
                        sendBroadcast(broadcast);
                    } else if (playlist != null) {
                        Intent broadcast = new Intent();
                        broadcast.setAction("com.zenbetro.mp3.Audio71653.PlaylistManager.broadcast.PLAYLIST_LOADED");
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        // Set before the broadcast, so a receiver that calls getCurrentPlaylist
                        // sees the new playlist.
                        currentPlaylist = playlist;
                        broadcast.putExtra("com.zenbetro.mp3.PlaylistManager.extra.FILENAME", filename);
                        sendBroadcast(broadcast);
                    }
                }
            } else if ("com.zenbetro.mp3.Audio71653.PlaylistManager.action.EXPAND".equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // This local currentPlaylist hides the static field of the same name, so the
                // static field is later reached through the class name.
                Playlist playlist, currentPlaylist;
                String expandedId = (currentPlaylist = getCurrentPlaylist()) == null ? null : currentPlaylist.getId();
                if (currentPlaylist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                } else {
                    // Each id defaults to 0 when its extra is missing, and all four are passed to
                    // getStringArray below, so callers must supply every one.
                    int filesResourceArrayId = intent.getIntExtra("com.zenbetro.mp3.PlaylistManager.extra.FILES_RES_ID", 0);
                    int titlesResourceArrayId = intent.getIntExtra("com.zenbetro.mp3.PlaylistManager.extra.TITLES_RES_ID", 0);
                    int descriptionsResourceArrayId = intent.getIntExtra("com.zenbetro.mp3.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    int typesResourceArrayId = intent.getIntExtra("com.zenbetro.mp3.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    String filename = intent.getStringExtra("com.zenbetro.mp3.PlaylistManager.extra.FILENAME");
                    // Only an empty string turns saving off; a null filename still lets saving
                    // start, and savePlaylist then reports ERROR_SAVING.
                    boolean saveAfterExpanding =
                            !"".equals(filename) && intent.getBooleanExtra("com.zenbetro.mp3.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, currentPlaylist == null ? null : currentPlaylist.getId());
                        playlist = null;
                        // Returning skips the checks below, so a cancelled expand sends only this
                        // one error broadcast.
                        return;
                    } else {
                        if (currentPlaylist == null) {
                            playlist = null;
                        } else {
                            Resources resources;
                            if ((resources = getResources()) == null)
                                playlist = null;
                            else {
                                if ((expander = new PlaylistBuilder(currentPlaylist.getId(), currentPlaylist.getName())) == null)
                                    playlist = null;
                                else {
                                    final String[] files, titles, descriptions, types;
                                    files = resources.getStringArray(filesResourceArrayId);
                                    titles = resources.getStringArray(titlesResourceArrayId);
                                    descriptions = resources.getStringArray(descriptionsResourceArrayId);
                                    types = resources.getStringArray(typesResourceArrayId);
                                    // The builder gets the current playlist's id and name,
                                    // description, tracks, creation time and current index, and
                                    // then the four resource arrays through addTracks.
                                    playlist = expander
                                            .setDescription(currentPlaylist.getDescription()).setTracks(currentPlaylist.getTracks())
                                            .setCreated(currentPlaylist.getCreated()).setCurrentIndex(currentPlaylist.getCurrentIndex())
                                            .addTracks(files, titles, descriptions, types).build();
                                }
                            }
                        }
                    }
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, expandedId);
                    } else if (playlist == null) {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, expandedId);
                    } else {
                        setStatus(PlaylistStatus.EXPANDED);
                        if (playlist != null) {
                            Intent broadcast = new Intent();
                            broadcast.setAction("com.zenbetro.mp3.Audio71653.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            // The class name is needed to assign the static field instead of the
                            // local variable that shadows it.
                            Audio71653_PlaylistManager.currentPlaylist = playlist;
                            broadcast.putExtra("com.zenbetro.mp3.PlaylistManager.extra.PLAYLIST_ID", playlist.getId());
                            sendBroadcast(broadcast);
                        }
                        // Runs on the same worker thread after the expanded broadcast, so
                        // receivers get PLAYLIST_EXPANDED first and then PLAYLIST_SAVED or ERROR.
                        if (saveAfterExpanding)
                            savePlaylist(playlist, filename);
                    }
                }
            } else if ("com.zenbetro.mp3.Audio71653.PlaylistManager.action.SAVE".equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                String filename = intent.getStringExtra("com.zenbetro.mp3.PlaylistManager.extra.FILENAME");
                savePlaylist(getCurrentPlaylist(), filename);
            } else if ("com.zenbetro.mp3.Audio71653.PlaylistManager.action.CANCEL".equals(action)) {
                // handled in onStartCommand
            }
        }
    }

    /**
     * Writes the playlist through a new PlaylistStore; a null playlist, a null or empty filename,
     * or an IOException ends in ERROR_SAVING plus an error broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            playlistFile = new PlaylistStore(playlist);
            if (playlistFile == null)
                return;
            try {
                playlistFile.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                Intent broadcast = new Intent();
                broadcast.setAction("com.zenbetro.mp3.Audio71653.PlaylistManager.broadcast.PLAYLIST_SAVED");
                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                broadcast.putExtra("com.zenbetro.mp3.PlaylistManager.extra.FILENAME", filename);
                sendBroadcast(broadcast);
                // Returning here keeps a successful save from reaching the error lines at the end.
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread as each intent arrives, before it is queued, so a CANCEL reaches
        // a job that is still running instead of waiting behind it.
        if (intent != null && "com.zenbetro.mp3.Audio71653.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
            cancelled = true;
            if (playlistFile != null)
                playlistFile.state = TaskState.CANCELLED;
            if (expander != null)
                expander.cancel();
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Updates the field and then the preferences file that readStatus reads; commit writes
     * synchronously, so the stored value is current when this returns.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences settings;
        if ((settings = getSharedPreferences("com.zenbetro.mp3.Audio71653.PlaylistManager", Context.MODE_PRIVATE)) != null) {
            SharedPreferences.Editor transaction;
            if ((transaction = settings.edit()) != null) {
                transaction.putString("STATUS", status.name());
                transaction.commit();
            }
        }
    }

    /**
     * Copies the current status name, so setStatus must be called before this; filename and
     * playlist id are added only when they are not null.
     */
    private void broadcastError(String filename, String expandedId) {
        Intent broadcast = new Intent();
        broadcast.setAction("com.zenbetro.mp3.Audio71653.PlaylistManager.broadcast.ERROR");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.zenbetro.mp3.PlaylistManager.extra.STATUS", status.name());
        if (filename != null)
            broadcast.putExtra("com.zenbetro.mp3.PlaylistManager.extra.FILENAME", filename);
        if (expandedId != null)
            broadcast.putExtra("com.zenbetro.mp3.PlaylistManager.extra.PLAYLIST_ID", expandedId);
        sendBroadcast(broadcast);
    }

}
