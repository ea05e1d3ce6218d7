/*
 * Keeps one CacheItem per URI in an access-ordered LinkedHashMap, so each get or put moves a key
 * to the youngest end, and the eldest entry is evicted once the size limit is passed. Setters go
 * through item(), which creates missing entries; readers go through getItem(), which never adds
 * one. Public methods lock on this object, state changes are reported to statusListener, and save
 * and load use Java serialization.
 */
package com.galladex.umahkhoir;

import android.os.Environment;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

/**
 * The cache items of the downloaded tracks, keyed by URI. The files lie in one directory on
 * external storage. Beyond its size the least recently used item is dropped and its file deleted.
 */
public class AudioCacheMap {

    public interface DeleteListener {
        void onDeleted(String key, String path, boolean success);
    }

    /**
     * With a limit of 0, every put evicts at once: after one put the size is 1, which is above 0,
     * so the entry is removed and this map always stays empty.
     */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    PlaylistItemHolder.StatusListener statusListener;
    DeleteListener deleteListener;
    private final LinkedHashMap<String, CacheItem> items;

    public AudioCacheMap(final int maxSize, DeleteListener deleteListener) {
        this.deleteListener = deleteListener;
        // The third argument, true, selects access order, which makes the eldest entry the one
        // read or written longest ago.
        items = new LinkedHashMap<String, CacheItem>(16, 0.75f, true) {
            @Override
            protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest) {
                // Example with maxSize 2: a third distinct key makes the size 3, so the entry used
                // longest ago is removed.
                if (size() <= maxSize) {
                    return false;
                }
                String path = new File(getDirectory(), eldest.getValue().fileName).getPath();
                // A pinned entry's file is deleted and reported only when a delete listener is
                // set; otherwise the entry is dropped and any file stays on disk.
                if (eldest.getValue().pinned && AudioCacheMap.this.deleteListener != null) {
                    AudioCacheMap.this.deleteListener.onDeleted(eldest.getKey(), path, new File(path).delete());
                }
                return true;
            }
        };
    }

    public String getDirectory() {
        return new File(Environment.getExternalStorageDirectory(), "Android/data/com.galladex.umahkhoir/files/audio_cache")
                .getPath();
    }

    /**
     * A file name that no other download has, with the URI's extension.
     */
    public String newFileName(String key) {
        // getFileExtensionFromUrl gives an empty string when the URI has no extension, and then no
        // dot is added; a URI ending in song.mp3 gives a random UUID followed by .mp3.
        String extension = MimeTypeMap.getFileExtensionFromUrl(key);
        return UUID.randomUUID() + (extension.length() > 0 ? "." + extension : "");
    }

    private CacheItem item(String key) {
        // A missing key gets a fresh item, and that put can evict the eldest entry.
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem();
            items.put(key, item);
        }
        return item;
    }

    public synchronized boolean hasItem(String key) {
        // containsKey does not count as an access, so this check leaves the eviction order alone.
        return items.containsKey(key);
    }

    public synchronized CacheItem getItem(String key) {
        CacheItem item = items.get(key);
        // An unknown key gets a new empty item that is not stored, so any change made to it is
        // lost.
        return item != null ? item : CacheItem.empty();
    }

    public synchronized boolean isCached(String key) {
        CacheItem item = items.get(key);
        // Only pinned entries count: an entry that exists but was never marked downloaded is not
        // cached.
        return item != null && item.pinned;
    }

    public synchronized CacheItem.State getState(String key) {
        return getItem(key).state;
    }

    public synchronized String getFileName(String key) {
        return getItem(key).fileName;
    }

    /**
     * The path of the item's file, or "" while it has no file name.
     */
    public synchronized String getPath(String key) {
        String fileName = getItem(key).fileName;
        // Only the file name is stored; the full path is rebuilt from getDirectory on each call.
        return fileName.length() > 0 ? new File(getDirectory(), fileName).getPath() : "";
    }

    public synchronized void setFileName(String key, String fileName) {
        item(key).fileName = fileName;
    }

    public synchronized void setDownloaded(String key, boolean downloaded) {
        item(key).pinned = downloaded;
    }

    public synchronized void setProgress(String key, int progress) {
        item(key).progress = progress;
    }

    public synchronized void setProgress(String key, int progress, CacheItem.State state) {
        item(key).progress = progress;
        setStatus(key, state);
    }

    /**
     * A change of state is told to the status listener.
     */
    public synchronized void setStatus(String key, CacheItem.State state) {
        CacheItem item = item(key);
        // Setting the same state again changes nothing and notifies no one.
        if (item.state != state) {
            item.state = state;
            if (statusListener != null) {
                statusListener.onStatusChanged(key, state);
            }
        }
    }

    /**
     * Takes in the other map's items; where both hold a key, the other map's item wins.
     */
    public synchronized void mergeFrom(AudioCacheMap other) {
        // This map's lock is taken first, then the other map's. The entries put in count as uses
        // and can evict this map's older entries.
        synchronized (other) {
            items.putAll(other.items);
        }
    }

    synchronized void save(File file) throws IOException {
        ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(file));
        try {
            // A plain LinkedHashMap copy is written, in current use order. The anonymous subclass
            // holds a reference to this AudioCacheMap, which is not Serializable.
            out.writeObject(new LinkedHashMap<>(items));
        } finally {
            out.close();
        }
    }

    @SuppressWarnings("unchecked")
    void load(File file) throws IOException {
        ObjectInputStream in = new ObjectInputStream(new FileInputStream(file));
        try {
            // The file is read outside the lock; only the merge below holds it.
            Map<String, CacheItem> loaded = (Map<String, CacheItem>) in.readObject();
            synchronized (this) {
                items.putAll(loaded);
            }
        } catch (ClassNotFoundException | ClassCastException e) {
            // A file holding something other than a map is reported as an IOException, the same as
            // a read failure.
            throw new IOException(file + " holds no cache map", e);
        } finally {
            in.close();
        }
    }
}
