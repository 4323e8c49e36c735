/*
 * Exposes two fixed switches as private constants behind static methods; the values are known at
 * compile time and the class cannot be instantiated.
 */
package com.music.sonukakkarsongs;

/**
 * Compile-time feature switches of this build. Both features are built in, so both methods
 * return true; a build without them changes the constants here.
 */
final class FeatureFlags {
    /** Downloading tracks into the audio cache is part of this build. */
    private static final boolean DOWNLOADS = true;
    /** Entries left QUEUED are handed to the download queue again when the list is synced. */
    private static final boolean AUTO_DOWNLOAD = true;

    /**
     * Private, so the class only serves its static methods.
     */
    private FeatureFlags() {
    }

    static boolean isEnabled() {
        return DOWNLOADS;
    }

    static boolean isAutoDownloadEnabled() {
        return AUTO_DOWNLOAD;
    }
}
