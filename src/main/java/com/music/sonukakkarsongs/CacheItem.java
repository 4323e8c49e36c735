/*
 * Holds one track's cache record as plain public fields with no setters, so any holder may change
 * them; a single shared instance stands for a URI that has no record.
 */
package com.music.sonukakkarsongs;

/**
 * One entry of an AudioCacheMap: whether the track's file is downloaded, the name of that file in
 * the cache directory, the entry's state and the stored resume position.
 */
public class CacheItem {
    /**
     * The one state of a cache entry. READY means nothing is going on for it; the play states
     * mark the track the player is on.
     */
    public enum CacheState {
        READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, PLAYING, STREAMING, PAUSED, STOPPED
    }

    /**
     * Created once when the class loads; a write to one of its public fields would be seen by
     * every later caller of empty().
     */
    private static final CacheItem EMPTY = new CacheItem();

    /** True when the entry's file is in the cache. */
    public boolean downloaded;
    /** The file's name in the cache directory, "" when none was given. */
    public String fileName = "";
    /**
     * A new item starts READY, so a fresh entry shows no activity until something sets another
     * state.
     */
    public CacheState state = CacheState.READY;
    /** The stored resume position in milliseconds. */
    public int progress;

    /**
     * The item handed out for a URI that has no entry. One instance is shared, so callers only
     * read it.
     */
    public static CacheItem empty() {
        return EMPTY;
    }
}
