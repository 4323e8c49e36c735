/*
 * Declares the calls a bound client makes on the audio cache, each keyed by a download URI.
 * AudioCacheMap has matching methods for the item, status, cached flag, path and progress calls.
 */
package com.music.sonukakkarsongs;

import android.app.PendingIntent;

/**
 * What a bound client can ask of the audio cache. Every URI names one cache entry.
 */
public interface AudioCacheApi {
    /**
     * Told of every state change of an entry; filename is the entry's URI.
     */
    interface StatusListener {
        void onStatusChanged(String filename, CacheItem.CacheState state);
    }

    /** Queues a download of uri without playing it afterwards. */
    boolean enqueue(String uri);

    /**
     * Downloads downloadURI into the cache unless it is already there (overwrite skips that
     * check). When autoplay is set, autoplayIntent is sent once the file is downloaded.
     */
    boolean download(String downloadURI, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent);

    /** Deletes the downloaded file of downloadURI; true when the URI was in the cache. */
    boolean delete(String downloadURI);

    CacheItem getItem(String downloadURI);

    /**
     * In AudioCacheMap, setting a status is what fires StatusListener.onStatusChanged.
     */
    void setStatus(String downloadURI, CacheItem.CacheState status);

    /** Marks the entry as cached or not. */
    void setCached(String downloadURI, boolean cached);

    /**
     * In AudioCacheMap, hasItem is true for any entry, while isInCache also needs the entry to be
     * marked cached.
     */
    boolean hasItem(String downloadURI);

    boolean isInCache(String downloadURI);

    /** The full path of the entry's file, "" when it has none. */
    String getPath(String downloadURI);

    /** Stores the entry's resume position. */
    void setProgress(String downloadURI, int progress);
}
