/*
 * Keeps an in-memory map of downloaded audio items and runs the background services that load,
 * save and download into it, announcing each outcome as an AudioCache broadcast. Requests arrive
 * as onStartCommand intents or calls from bound clients, and they start the AudioCacheLoader,
 * AudioCacheSaver or FileDownloader service. The three receivers registered in onCreate report
 * results back by writing the package-private fields here. Switching cache files takes two steps:
 * the current map is saved with the new name held in queuedFile, and the saver receiver starts the
 * queued load once the save succeeds, is cancelled or fails. The TrackInfoLoader methods delegate
 * to the current map and fall back to empty defaults once onDestroy has nulled it.
 */
package com.zenbetro.mp3;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;

import java.io.File;
import java.util.ArrayList;

public class AudioCacheService extends Service implements TrackInfoLoader {

    private final Handler handler = new Handler();
    CacheListener listener;

    /**
     * True from the start of a save until the saver receiver sees SAVED, CANCELLED or ERROR for
     * savingFile; loading follows the same rule for loads and loadingFile.
     */
    boolean saving;
    boolean loading;
    /**
     * Name of the last cache file whose load completed; an empty value means no cache has been
     * loaded yet, so switchCache loads without saving first.
     */
    String currentFile = "";
    /**
     * Names of the save and load in flight; the receivers ignore any result whose FILENAME does
     * not equal these, and an empty string means none is pending.
     */
    String savingFile;
    String loadingFile;
    /**
     * File to load once the pending save ends; the empty string means nothing is queued.
     */
    String queuedFile = "";

    /**
     * Declared as the interface, but saveCache casts it to AudioCacheMap to put it in an intent
     * and the loader receiver replaces it with the map it receives, so it has to hold an
     * AudioCacheMap whenever a save runs.
     */
    TrackInfoLoader cache = new AudioCacheMap();
    private AudioCacheService$FileDownloaderReceiver downloaderReceiver;
    private AudioCacheService$AudioCacheSaverReceiver saverReceiver;
    private AudioCacheService$AudioCacheLoaderReceiver loaderReceiver;

    /**
     * On TIRAMISU (API 33) and later, RECEIVER_NOT_EXPORTED keeps the receiver from taking
     * broadcasts sent by other apps; that constant does not exist on older versions, so they use
     * the two-argument call.
     */
    private void registerAppReceiver(BroadcastReceiver receiver, IntentFilter filter) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(receiver, filter);
        }
    }

    /**
     * Starts AudioCacheSaver with the current map and the target name. A null or empty name, a
     * missing map, or a name that is already being saved returns with no effect, so repeated
     * requests for one file start only one save.
     */
    private void saveCache(String filename) {
        if (filename == null || filename.length() <= 0 || cache == null
                || filename.equals(savingFile)) return;
        Intent intent = new Intent(this, AudioCacheSaver.class);
        intent.putExtra("com.zenbetro.mp3.extra.AUDIO_CACHE", (AudioCacheMap) cache);
        intent.putExtra("com.zenbetro.mp3.extra.FILENAME", filename);
        saving = true;
        savingFile = filename;
        startService(intent);
    }

    /**
     * Only the name is sent; the loader receiver installs whatever map comes back. A request for
     * the file already loading is dropped, and a queued entry for this file is cleared because its
     * load is now under way.
     */
    void loadCache(String filename) {
        if (filename == null || filename.length() <= 0 || cache == null
                || filename.equals(loadingFile)) return;
        Intent intent = new Intent(this, AudioCacheLoader.class);
        intent.putExtra("com.zenbetro.mp3.extra.FILENAME", filename);
        loading = true;
        loadingFile = filename;
        startService(intent);
        if (filename.equals(queuedFile)) queuedFile = "";
    }

    //switch current cache
    public final void switchCache(String filename) {
        // Example: with currentFile "a.dat", switchCache("b.dat") queues "b.dat" and saves
        // "a.dat", and the saver receiver then loads "b.dat". Calling switchCache("a.dat") instead
        // only clears the queue, and a null or empty name does nothing.
        if (filename != null && filename.length() > 0) {
            //if this is the first cache load, don't save the old cache (which doesn't exist)
            if (currentFile == null || currentFile.length() == 0) {
                loadCache(filename);
            } else {
                //save the cache and load the new one
                if (!filename.equals(currentFile)) {
                    queuedFile = filename;
                    saveCache(currentFile);
                } else {
                    queuedFile = "";
                }
            }
        }
    }

    //cancel a file download
    public final void cancelDownload(String fromUri) {
        if (cache == null || fromUri == null || fromUri.length() <= 0) return;

        CacheState status = cache.getStatus(fromUri);

        //if the download is queued or in progress, cancel it
        if (status == CacheState.QUEUED || status == CacheState.DOWNLOADING) {
            //cancel the download
            Intent intent = new Intent("com.zenbetro.mp3.FileDownloader.action.CANCEL", null,
                    getApplicationContext(), FileDownloader.class);
            intent.putExtra("com.zenbetro.mp3.extra.FROM_URI", fromUri);
            // Only QUEUED or DOWNLOADING items get a CANCEL request; the CANCELLED status is set
            // later, when the downloader receiver gets the downloader's CANCELLED broadcast.
            startService(intent);
        }
    }

    /**
     * Returns true when the request was answered, either from the cache or by starting a download,
     * and false when the URI or map is missing or downloading is not allowed.
     */
    public final boolean download(String fromUri, boolean overwrite, boolean autoplay) {
        if (cache == null || fromUri == null || fromUri.length() <= 0) return false;

        //if the file is already in the cache, don't download it again
        if (!overwrite && cache.isCached(fromUri)) {
            //check if it exists on the file system
            String path = cache.getPath(fromUri);
            // A cached entry whose file is gone from disk falls through to a fresh download below,
            // even when overwrite is false.
            File file = new File(path);
            if (file.exists()) {
                // A file already on disk is reset to READY and announced as ALREADY_IN_CACHE
                // rather than DOWNLOADED, with its stored path and the autoplay flag.
                cache.setStatus(fromUri, CacheState.READY);
                //file has already been downloaded, send response
                Intent intent = new Intent();
                intent.setAction("com.zenbetro.mp3.AudioCache.broadcast.ALREADY_IN_CACHE");
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.putExtra("com.zenbetro.mp3.extra.FROM_URI", fromUri);
                intent.putExtra("com.zenbetro.mp3.extra.TO_PATH", path);
                intent.putExtra("com.zenbetro.mp3.extra.AUTOPLAY", autoplay);
                sendBroadcast(intent);
                return true;
            }
        }

        //only continue if downloading is allowed
        if (AppSettings.canDownload()) {
            //queue the item and compute its destination path
            cache.setStatus(fromUri, CacheState.QUEUED);
            // Creates the cache directory, which mkdirs leaves alone if it exists, before a path
            // inside it is computed and handed to the downloader.
            new File(cache.getCacheDirectory()).mkdirs();
            String toPath = cache.computePath(fromUri);
            //register the path with the cache
            cache.setPath(fromUri, toPath);

            //create and issue the download intent
            Intent intent = new Intent(this, FileDownloader.class);
            intent.putExtra("com.zenbetro.mp3.extra.FROM_URI", fromUri);
            // TO_PATH is read back from the map right after setPath, so the downloader gets the
            // path the cache has recorded for this URI.
            intent.putExtra("com.zenbetro.mp3.extra.TO_PATH", cache.getPath(fromUri));
            intent.putExtra("com.zenbetro.mp3.extra.ACCEPT_HEADER", "audio/*");
            intent.putExtra("com.zenbetro.mp3.extra.AUTOPLAY", autoplay);
            // The downloader gets the overwrite value that was passed in.
            intent.putExtra("com.zenbetro.mp3.extra.OVERWRITE", overwrite);
            ArrayList<String> unacceptable = new ArrayList<String>();
            unacceptable.add("text/html");
            intent.putStringArrayListExtra("com.zenbetro.mp3.extra.UNACCEPTABLE_MIME_TYPES", unacceptable);
            startService(intent);
            return true;
        }
        return false;
    }

    //delete the file referenced by this cached item
    public final boolean deleteCachedFile(String fromUri) {
        // Returns false when the map, URI or download permission is missing or the item is not
        // cached; a cached item with an empty path counts as done and returns true.
        if (cache == null || fromUri == null || fromUri.length() <= 0 ||
                !AppSettings.canDownload() || !cache.isCached(fromUri)) {
            return false;
        }
        //get pathname
        String pathname = cache.getPath(fromUri);
        //nothing to delete for an empty pathname
        if (pathname == null || pathname.length() <= 0) return true;

        File file = new File(pathname);
        // An existing file is handed to FileDeleteTask, with a DeleteListener that holds the URI
        // and path; true here means the deletion was handed off.
        if (file.exists()) {
            //hand the deletion to a delete task
            FileDeleteTask deleteTask = new FileDeleteTask(
                    new DeleteListener(this, fromUri, pathname));
            deleteTask.execute(pathname);
        } else {
            //the file is already gone, so just mark the item as not downloaded
            cache.setComplete(fromUri, false);
            // With no file on disk, the item is only marked incomplete and READY.
            cache.setStatus(fromUri, CacheState.READY);
        }
        return true;
    }

    @Override
    public final CacheItem getItem(String url) {
        // Each delegating getter checks cache because onDestroy sets it to null; the fallbacks are
        // an empty item, "", false or NONE.
        return cache != null ? cache.getItem(url) : CacheItem.empty();
    }

    @Override
    public final String getCacheDirectory() {
        return cache != null ? cache.getCacheDirectory(): "";
    }

    @Override
    public final boolean isKnown(String fromUri) {
        return cache != null && cache.isKnown(fromUri);
    }

    @Override
    public final boolean isCached(String fromUri) {
        return cache != null && cache.isCached(fromUri);
    }

    @Override
    public final String getPath(String fromURI) {
        return cache != null ? cache.getPath(fromURI) : "";
    }

    @Override
    public final String getDisplayName(String fromUri) {
        return cache != null ? cache.getDisplayName(fromUri) : "";
    }

    @Override
    public final String computePath(String fromUri) {
        return cache != null ? cache.computePath(fromUri) : "";
    }

    @Override
    public final CacheState getStatus(String fromUri) {
        return cache != null ? cache.getStatus(fromUri) : CacheState.NONE;
    }

    //alert listeners of a download in progress
    final void broadcastDownloading(String fromUri, String toPath) {
        Intent intent = new Intent();
        // Every broadcast method sends an implicit intent with CATEGORY_DEFAULT through
        // sendBroadcast, to any receiver whose filter matches the action.
        intent.setAction("com.zenbetro.mp3.AudioCache.broadcast.DOWNLOADING");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.zenbetro.mp3.extra.FROM_URI", fromUri);
        intent.putExtra("com.zenbetro.mp3.extra.TO_PATH", toPath);
        sendBroadcast(intent);
    }

    //alert listeners of a downloaded file
    final void broadcastDownloaded(String fromUri, String toPath, boolean autoplay) {
        Intent intent = new Intent();
        intent.setAction("com.zenbetro.mp3.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.zenbetro.mp3.extra.FROM_URI", fromUri);
        intent.putExtra("com.zenbetro.mp3.extra.TO_PATH", toPath);
        intent.putExtra("com.zenbetro.mp3.extra.AUTOPLAY", autoplay);
        sendBroadcast(intent);
    }

    //alert listeners of a cancelled save or load
    final void broadcastCancelled(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.zenbetro.mp3.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.zenbetro.mp3.extra.FILENAME", filename);
        sendBroadcast(intent);
    }

    //alert listeners of an error
    final void broadcastFileError(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.zenbetro.mp3.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // FILE holds whatever string the caller passes; the downloader receiver passes the error
        // message here.
        intent.putExtra("com.zenbetro.mp3.extra.FILE", filename);
        sendBroadcast(intent);
    }

    //alert listeners of an error
    final void broadcastError() {
        Intent intent = new Intent();
        intent.setAction("com.zenbetro.mp3.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // An empty FILE extra marks an error that is not tied to a particular file.
        intent.putExtra("com.zenbetro.mp3.extra.FILE", "");
        sendBroadcast(intent);
    }

    //alert listeners of an error with a message
    final void broadcastErrorMessage(String file, String errorMessage) {
        Intent intent = new Intent();
        intent.setAction("com.zenbetro.mp3.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Uses the same ERROR action as the two methods above and adds ERROR_MESSAGE beside FILE.
        intent.putExtra("com.zenbetro.mp3.extra.ERROR_MESSAGE", errorMessage);
        intent.putExtra("com.zenbetro.mp3.extra.FILE", file);
        sendBroadcast(intent);
    }

    //alert listeners of a loaded file
    final void broadcastLoaded(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.zenbetro.mp3.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.zenbetro.mp3.extra.FILENAME", filename);
        sendBroadcast(intent);
    }

    //alert listeners of a state change
    final void broadcastStatusChange(String fromUri, CacheState status) {
        Intent intent = new Intent();
        intent.setAction("com.zenbetro.mp3.AudioCache.broadcast.STATUS_CHANGE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The status is sent as the enum constant's name string.
        intent.putExtra("com.zenbetro.mp3.extra.STATUS", status.name());
        intent.putExtra("com.zenbetro.mp3.extra.FILE", fromUri);
        sendBroadcast(intent);
    }

    //alert listeners of a saved file
    final void broadcastSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.zenbetro.mp3.AudioCache.broadcast.SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.zenbetro.mp3.extra.FILENAME", filename);
        sendBroadcast(intent);
    }

    //alert listeners of a deleted file
    final void broadcastDeleted(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.zenbetro.mp3.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.zenbetro.mp3.extra.FROM_URI", fromUri);
        intent.putExtra("com.zenbetro.mp3.extra.TO_PATH", toPath);
        sendBroadcast(intent);
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind returns a new ServiceBinder that wraps this service.
        return new ServiceBinder(this);
    }

    @Override
    public boolean onUnbind(Intent intent) {

        // Returning true asks the system to call onRebind when clients bind again after all of
        // them have unbound.
        return true;
    }


    @Override
    public final void setListener(CacheListener listener) {
        this.listener = listener;
    }

    @Override
    public final void setProgress(final String filename, final int progress) {
        // Like the other setters below, this ignores the call while cache is null.
        if (cache == null) return;
        cache.setProgress(filename, progress);
    }

    @Override
    public final void setProgressStatus(final String filename, final int progress,
                                        final CacheState status) {
        if (cache == null) return;
        cache.setProgressStatus(filename, progress, status);
    }

    @Override
    public final void setStatus(final String filename, final CacheState status) {
        if (cache == null) return;
        cache.setStatus(filename, status);
    }

    @Override
    public final void setPath(final String filename, final String path) {
        if (cache == null) return;
        cache.setPath(filename, path);
    }

    @Override
    public final void setComplete(final String filename, final boolean complete) {
        if (cache == null) return;
        cache.setComplete(filename, complete);
    }

    @Override
    public final void savePosition(final String filename, final int position) {
        if (cache == null) return;
        cache.savePosition(filename, position);
    }


    @Override
    public void onCreate() {
        // Replaces a null map or AudioCacheMap.DEFAULT with a new instance, so the SaveListener is
        // never attached to DEFAULT.
        if (cache == null || cache == AudioCacheMap.DEFAULT) {
            cache = new AudioCacheMap();
        }
        cache.setListener(new SaveListener(this));

        // Each receiver is created and registered only while its field is null, so it is never
        // registered twice; registering the saver and the loader also resets their in-flight
        // flags.
        if (downloaderReceiver == null) {
            IntentFilter downloadedFilter = new IntentFilter("com.zenbetro.mp3.FileDownloader.broadcast.DOWNLOADED");
            downloadedFilter.addAction("com.zenbetro.mp3.FileDownloader.broadcast.DOWNLOADING");
            downloadedFilter.addAction("com.zenbetro.mp3.FileDownloader.broadcast.CANCELLED");
            downloadedFilter.addAction("com.zenbetro.mp3.FileDownloader.broadcast.ERROR");
            downloadedFilter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new AudioCacheService$FileDownloaderReceiver(this);
            if (downloaderReceiver != null) {
                registerAppReceiver(downloaderReceiver, downloadedFilter);
            }
        }

        if (saverReceiver == null) {
            IntentFilter downloadedFilter = new IntentFilter("com.zenbetro.mp3.AudioCacheSaver.broadcast.SAVED");
            downloadedFilter.addAction("com.zenbetro.mp3.AudioCacheSaver.broadcast.CANCELLED");
            downloadedFilter.addAction("com.zenbetro.mp3.AudioCacheSaver.broadcast.ERROR");
            downloadedFilter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheService$AudioCacheSaverReceiver(this);
            if (saverReceiver != null) {
                registerAppReceiver(saverReceiver, downloadedFilter);
                saving = false;
                savingFile = "";
            }
        }

        if (loaderReceiver == null) {
            IntentFilter downloadedFilter = new IntentFilter("com.zenbetro.mp3.AudioCacheLoader.broadcast.LOADED");
            downloadedFilter.addAction("com.zenbetro.mp3.AudioCacheLoader.broadcast.CANCELLED");
            downloadedFilter.addAction("com.zenbetro.mp3.AudioCacheLoader.broadcast.ERROR");
            downloadedFilter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheService$AudioCacheLoaderReceiver(this);
            if (loaderReceiver != null) {
                registerAppReceiver(loaderReceiver, downloadedFilter);
                loading = false;
                loadingFile = "";
            }
        }
    }

    @Override
    public void onDestroy() {
        if (downloaderReceiver != null) {
            unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }

        if (saverReceiver != null) {
            unregisterReceiver(saverReceiver);
            saverReceiver = null;
            saving = false;
            savingFile = "";
        }

        if (loaderReceiver != null) {
            unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loading = false;
            loadingFile = "";
        }

        // The saver receiver is already unregistered, so this save's result goes unanswered and no
        // queued file is loaded. Because savingFile was just reset to "", only an empty
        // currentFile stops the save.
        saveCache(currentFile);
        if (cache != null) {
            cache.setListener((CacheListener) null);
        }
        // From here on the TrackInfoLoader getters return defaults and the setters do nothing.
        cache = null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Each branch tests a different action, so at most one request runs for each intent.
        String action = intent.getAction();
        String from;
        String filename;

        //load a cache file
        if (action.equals("com.zenbetro.mp3.AudioCache.action.LOAD_CACHE")) {
            filename = intent.getStringExtra("com.zenbetro.mp3.extra.FILENAME");
            if (filename == null || filename.length() == 0) {
                // A missing or empty FILENAME falls back to the default cache file name;
                // SAVE_CACHE uses the same default.
                filename = "com.zenbetro.mp3_cache.dat";
            }
            loadCache(filename);
        }

        if (action.equals("com.zenbetro.mp3.AudioCache.action.SAVE_CACHE")) {
            filename = intent.getStringExtra("com.zenbetro.mp3.extra.FILENAME");
            if (filename == null || filename.length() == 0) {
                filename = "com.zenbetro.mp3_cache.dat";
            }
            saveCache(filename);
        }

        if (action.equals("com.zenbetro.mp3.AudioCache.action.DOWNLOAD")) {
            from = intent.getStringExtra("com.zenbetro.mp3.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("com.zenbetro.mp3.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("com.zenbetro.mp3.extra.AUTOPLAY", false);
            download(from, overwrite, autoplay);
        }

        if (action.equals("com.zenbetro.mp3.AudioCache.action.DELETE")) {
            from = intent.getStringExtra("com.zenbetro.mp3.extra.FROM_URI");
            deleteCachedFile(from);
        }

        // START_NOT_STICKY: if the process is killed, the system does not recreate the service
        // unless new start intents are pending.
        return START_NOT_STICKY;
    }
}
