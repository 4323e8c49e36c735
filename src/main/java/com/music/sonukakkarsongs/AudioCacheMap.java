/*
 * Keeps one CacheItem per track URI and offers lookups, setters, file naming, merging and a binary
 * file format. Lookups never add entries. Every setter goes through obtain, which creates the
 * entry on first use. write and read make up the file format used by AudioCacheSaver and
 * AudioCacheLoader. The object's own monitor guards items, and setStatus calls statusListener only
 * after releasing it.
 */
package com.music.sonukakkarsongs;

import android.net.Uri;
import android.os.Environment;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.Map;

/**
 * The audio cache's entries, keyed by the track's URI. Every method is synchronized: the map is
 * changed on the main thread, by the cache sync task and by the loader, saver and updater
 * services on their worker threads.
 */
public class AudioCacheMap {
    public interface DeleteListener {
        void onDeleted(String filename, String pathname, boolean success);
    }

    /** The version written at the start of a cache file; read refuses any other. */
    private static final int VERSION = 1;

    static final AudioCacheMap EMPTY = new AudioCacheMap(null);

    /**
     * Both listeners are volatile, so they can be swapped without the lock and are read fresh when
     * an event fires.
     */
    volatile AudioCacheApi.StatusListener statusListener;
    volatile DeleteListener deleteListener;

    /**
     * HashMap keeps no order, so write lists entries in no fixed order.
     */
    private final Map<String, CacheItem> items = new HashMap<>();

    public AudioCacheMap(DeleteListener deleteListener) {
        this.deleteListener = deleteListener;
    }

    /** True when uri has an entry marked cached. */
    public synchronized boolean isInCache(String uri) {
        CacheItem item = items.get(uri);

        // An entry that exists but is not marked cached, e.g. one only given a status, gives
        // false.
        return item != null && item.downloaded;
    }

    public synchronized boolean hasItem(String uri) {
        return items.containsKey(uri);
    }

    /** The entry of uri, CacheItem.empty() when it has none. */
    public synchronized CacheItem getItem(String uri) {
        CacheItem item = items.get(uri);

        return item != null ? item : CacheItem.empty();
    }

    /**
     * The full path of the entry's file in getDirectory(), "" when the entry is missing or has no
     * file name.
     */
    public synchronized String getPath(String uri) {
        CacheItem item = items.get(uri);

        if (item != null && item.fileName != null && item.fileName.length() > 0) {
            // The file's existence is not checked: a name set with setFilename gives a path even
            // before anything is downloaded.
            return new File(getDirectory(), item.fileName).getAbsolutePath();
        }
        return "";
    }

    /** The entry's state, READY when it has none. */
    public synchronized CacheItem.CacheState getState(String uri) {
        return getItem(uri).state;
    }

    /**
     * Sets the entry's state, creating the entry when needed, and tells statusListener. The
     * listener is called outside the lock.
     */
    public void setStatus(String uri, CacheItem.CacheState state) {
        // Only the change itself is locked; calling the listener outside the lock keeps other
        // threads that want the map from waiting on listener code.
        synchronized (this) {
            obtain(uri).state = state;
        }
        // Read once into a local, so the listener being set to null between the check and the call
        // cannot cause a NullPointerException.
        AudioCacheApi.StatusListener listener = statusListener;
        if (listener != null) {
            listener.onStatusChanged(uri, state);
        }
    }

    public synchronized void setCached(String uri, boolean cached) {
        obtain(uri).downloaded = cached;
    }

    /** Sets the name of the entry's file in the cache directory. */
    public synchronized void setFilename(String uri, String name) {
        obtain(uri).fileName = name;
    }

    /** Stores the entry's resume position. */
    public synchronized void setProgress(String uri, int progress) {
        obtain(uri).progress = progress;
    }

    /**
     * The caller must hold this map's lock; every setter, including setStatus, calls this from
     * synchronized code.
     */
    private CacheItem obtain(String uri) {
        CacheItem item = items.get(uri);

        if (item == null) {
            item = new CacheItem();
            items.put(uri, item);
        }
        return item;
    }

    /**
     * A file name for uri: the name of its last path segment, kept to safe characters, then the
     * MD5 of the whole URI, then the segment's extension. Example:
     * "http://host/a/track3.ogg" gives "track3-" + 32 hex digits + ".ogg". The digest makes the
     * name unique per URI; the same URI always gives the same name.
     */
    public String createFilename(String uri) {
        String segment = Uri.parse(uri).getLastPathSegment();
        String base = "";
        String extension = "";

        if (segment != null) {
            // The last dot splits the name: "mix.v2.mp3" gives base "mix.v2" and extension ".mp3",
            // and the dot left in the base becomes "_" below.
            int dot = segment.lastIndexOf('.');
            if (dot >= 0) {
                base = segment.substring(0, dot);
                extension = segment.substring(dot);
            } else {
                base = segment;
            }
        }
        // Every character outside letters, digits, '_' and '-' becomes '_', e.g. "my song" becomes
        // "my_song".
        base = base.replaceAll("[^A-Za-z0-9_-]", "_");
        // An extension with anything other than letters and digits after the dot is dropped, e.g.
        // ".tar-gz" or the bare "." of "track.".
        if (!extension.matches("\\.[A-Za-z0-9]+")) {
            extension = "";
        }

        String digest = md5(uri);
        // An empty base gives the 32 hex digits alone, followed by the extension if there is one.
        return (base.length() > 0 ? base + "-" + digest : digest) + extension;
    }

    private static String md5(String text) {
        try {
            byte[] hash = MessageDigest.getInstance("MD5").digest(text.getBytes("UTF-8"));
            StringBuilder hex = new StringBuilder(hash.length * 2);

            for (byte b : hash) {
                // Writes the high nibble, then the low one, each as one lowercase hex digit; the
                // 0xf mask undoes the sign extension of negative bytes.
                hex.append(Character.forDigit((b >> 4) & 0xf, 16));
                hex.append(Character.forDigit(b & 0xf, 16));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException | UnsupportedEncodingException e) {
            // Every Java platform has MD5 and UTF-8.
            throw new IllegalStateException(e);
        }
    }

    /**
     * The cache folder on external storage, the same path getExternalFilesDir("audio_cache")
     * gives, built without a Context.
     */
    public String getDirectory() {
        return new File(Environment.getExternalStorageDirectory(),
                "Android/data/com.music.sonukakkarsongs/files/audio_cache").getAbsolutePath();
    }

    /**
     * Adds the entries of other that this map lacks. For a URI both hold, other's entry replaces
     * this one unless only this one is cached.
     */
    public void mergeFrom(AudioCacheMap other) {
        // Copies are taken under other's lock and added under this one, so the two maps never
        // share an entry and no thread holds both locks.
        Map<String, CacheItem> copies = new HashMap<>();

        synchronized (other) {
            for (Map.Entry<String, CacheItem> entry : other.items.entrySet()) {
                CacheItem item = entry.getValue();
                CacheItem copy = new CacheItem();

                copy.downloaded = item.downloaded;
                copy.fileName = item.fileName;
                copy.state = item.state;
                copy.progress = item.progress;
                copies.put(entry.getKey(), copy);
            }
        }
        synchronized (this) {
            for (Map.Entry<String, CacheItem> entry : copies.entrySet()) {
                CacheItem mine = items.get(entry.getKey());

                // Worked cases: an entry absent here is added. If neither or both are cached, the
                // copy replaces this map's entry. If only this map's entry is cached, it is kept.
                // If only the copy is cached, the copy replaces it.
                if (mine == null || !(mine.downloaded && !entry.getValue().downloaded)) {
                    items.put(entry.getKey(), entry.getValue());
                }
            }
        }
    }

    /**
     * Writes the version, the entry count, then for each entry its URI, cached flag, file name,
     * state name and resume position.
     */
    public synchronized void write(DataOutputStream out) throws IOException {
        // The version comes first, so read can refuse a file of another format before it reads any
        // entry.
        out.writeInt(VERSION);
        out.writeInt(items.size());
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            CacheItem item = entry.getValue();

            out.writeUTF(entry.getKey());
            out.writeBoolean(item.downloaded);
            // A null file name is written as "", so after read it comes back as "" rather than
            // null; getPath treats both as no file.
            out.writeUTF(item.fileName != null ? item.fileName : "");
            // The state is stored by its enum constant name, so renaming or removing a constant
            // makes files that use it fail in read.
            out.writeUTF(item.state.name());
            out.writeInt(item.progress);
        }
    }

    /**
     * Reads what write wrote and adds those entries to this map.
     */
    public synchronized void read(DataInputStream in) throws IOException {
        int version = in.readInt();

        if (version != VERSION) {
            throw new IOException("Unknown audio cache version " + version);
        }
        int count = in.readInt();
        // A count of 0 or less adds nothing. Entries with the same URI are replaced and other
        // existing entries stay. A stream that ends early throws EOFException, and the entries
        // read so far remain added.
        for (int i = 0; i < count; i++) {
            String uri = in.readUTF();
            CacheItem item = new CacheItem();

            item.downloaded = in.readBoolean();
            item.fileName = in.readUTF();
            try {
                // An unknown state name becomes an IOException, so callers such as
                // AudioCacheLoader treat it like any other bad file.
                item.state = CacheItem.CacheState.valueOf(in.readUTF());
            } catch (IllegalArgumentException e) {
                throw new IOException("Unknown cache state", e);
            }
            item.progress = in.readInt();
            items.put(uri, item);
        }
    }
}
