package com.zenbetro.mp3;

import android.net.Uri;
import android.os.Environment;
import android.os.Parcel;
import android.os.Parcelable;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The cached remote tracks by URI, with the directory their files go to. It travels in intents
 * (Parcelable) and is written to and read from cache files by AudioCacheSaver and AudioCacheLoader.
 * A setter given an unknown URI adds an item for it.
 */
public class AudioCacheMap implements TrackInfoLoader, Parcelable {
    /**
     * One shared instance. Its setters change it for everyone who holds it.
     */
    public static final AudioCacheMap DEFAULT = new AudioCacheMap();

    /**
     * Set when the map is made. read replaces it with the directory stored in the file.
     */
    private String cacheDirectory = new File(Environment.getExternalStorageDirectory(),
            "com.zenbetro.mp3/cache").getPath();
    // The refresh tasks update items from a background thread while the service reads them.
    private final Map<String, CacheItem> items = new ConcurrentHashMap<String, CacheItem>();
    private CacheListener listener;

    //the item for this URI, added when the URI is new
    private CacheItem item(String fromUri) {
        CacheItem item = items.get(fromUri);
        if (item == null) {
            item = new CacheItem();
            // The display name is fixed when the item is added and is not recomputed.
            item.displayName = nameOf(fromUri);
            items.put(fromUri, item);
        }
        return item;
    }

    private static String nameOf(String fromUri) {
        String name = Uri.parse(fromUri).getLastPathSegment();
        // A URI with no path segment gives an empty name.
        return name != null ? name : "";
    }

    @Override
    public CacheItem getItem(String fromUri) {
        CacheItem item = items.get(fromUri);
        // Getters never add items. An unknown URI reads as CacheItem.empty().
        return item != null ? item : CacheItem.empty();
    }

    @Override
    public String getCacheDirectory() {
        return cacheDirectory;
    }

    @Override
    public boolean isKnown(String fromUri) {
        return items.containsKey(fromUri);
    }

    //known and completely downloaded
    @Override
    public boolean isCached(String fromUri) {
        return getItem(fromUri).complete;
    }

    @Override
    public String getPath(String fromUri) {
        return getItem(fromUri).path;
    }

    @Override
    public String getDisplayName(String fromUri) {
        // For an unknown URI the name is computed without adding an item.
        return isKnown(fromUri) ? getItem(fromUri).displayName : nameOf(fromUri);
    }

    //a file in the cache directory named after the URI's hash and its last path segment
    @Override
    public String computePath(String fromUri) {
        // The hash is printed as unsigned hex. Example: a hash of 255 with the segment "a.mp3"
        // gives "ff_a.mp3", and a hash of -1 gives "ffffffff_a.mp3".
        return new File(cacheDirectory,
                Integer.toHexString(fromUri.hashCode()) + "_" + getDisplayName(fromUri)).getPath();
    }

    @Override
    public CacheState getStatus(String fromUri) {
        return getItem(fromUri).state;
    }

    @Override
    public void setListener(CacheListener alistener) {
        this.listener = alistener;
    }

    @Override
    public void setProgress(String fromUri, int progress) {
        // Progress alone never notifies the listener.
        item(fromUri).progress = progress;
    }

    @Override
    public void setProgressStatus(String fromUri, int progress, CacheState status) {
        item(fromUri).progress = progress;
        setStatus(fromUri, status);
    }

    //the listener hears only real changes
    @Override
    public void setStatus(String fromUri, CacheState status) {
        CacheItem item = item(fromUri);
        // Setting the same state again sends no callback.
        if (item.state == status) return;
        item.state = status;
        // The listener runs on the setter's thread, which may be a background thread.
        if (listener != null) listener.onStatusChanged(fromUri, status);
    }

    @Override
    public void setPath(String fromUri, String path) {
        item(fromUri).path = path;
    }

    @Override
    public void setComplete(String fromUri, boolean complete) {
        item(fromUri).complete = complete;
    }

    @Override
    public void savePosition(String fromUri, int position) {
        item(fromUri).position = position;
    }

    //write the directory and every item to a cache file
    final void write(DataOutputStream out) throws IOException {
        // The field order here must match read exactly.
        out.writeUTF(cacheDirectory);
        out.writeInt(items.size());
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            CacheItem item = entry.getValue();
            out.writeUTF(entry.getKey());
            // writeUTF throws on null and on more than 65535 encoded bytes, so every item needs a
            // path and a display name within that limit.
            out.writeUTF(item.path);
            out.writeUTF(item.displayName);
            // States are stored by name, so renaming a CacheState constant makes older files fail
            // in read.
            out.writeUTF(item.state.name());
            out.writeInt(item.progress);
            out.writeBoolean(item.complete);
            out.writeInt(item.position);
        }
    }

    //read a map written by write
    static AudioCacheMap read(DataInputStream in) throws IOException {
        AudioCacheMap map = new AudioCacheMap();
        map.cacheDirectory = in.readUTF();
        // A count of zero or less yields no items.
        for (int n = in.readInt(); n > 0; n--) {
            CacheItem item = new CacheItem();
            String fromUri = in.readUTF();
            item.path = in.readUTF();
            item.displayName = in.readUTF();
            // An unknown name throws IllegalArgumentException, which is not an IOException.
            item.state = CacheState.valueOf(in.readUTF());
            item.progress = in.readInt();
            item.complete = in.readBoolean();
            item.position = in.readInt();
            map.items.put(fromUri, item);
        }
        return map;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    //the parcel carries the same bytes as a cache file; in memory they cannot fail
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try {
            write(new DataOutputStream(bytes));
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        // Written as one byte array, so the parcel holds the same format as a cache file.
        dest.writeByteArray(bytes.toByteArray());
    }

    public static final Parcelable.Creator<AudioCacheMap> CREATOR = new Parcelable.Creator<AudioCacheMap>() {
        @Override
        public AudioCacheMap createFromParcel(Parcel source) {
            try {
                // Bytes that write produced cannot fail to read here, so an IOException is
                // rethrown as unchecked.
                return read(new DataInputStream(new ByteArrayInputStream(source.createByteArray())));
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
        }

        @Override
        public AudioCacheMap[] newArray(int size) {
            return new AudioCacheMap[size];
        }
    };
}
