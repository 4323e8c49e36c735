/*
 * Groups the constants by stage: LOADING, EXPANDING and SAVING each have success and error values,
 * loading and expanding also have a cancel value, and loading's success splits into FRESH and
 * STALE.
 */
package com.music.sonukakkarsongs;

/**
 * The last thing Audio480079_PlaylistManager did with the playlist. The manager stores the name in
 * shared preferences and sends it in its broadcasts.
 */
public enum PlaylistStatus {
    UNKNOWN,
    LOADING,
    /** Loaded, and not older than the requested maximum age. */
    FRESH,
    /** The saved playlist is older than the maximum age, or dated in the future. */
    STALE,
    NOT_FOUND,
    ERROR_LOADING,
    CANCELLED_LOADING,
    EXPANDING,
    EXPANDED,
    ERROR_EXPANDING,
    CANCELLED_EXPANDING,
    SAVING,
    SAVED,
    ERROR_SAVING
}
