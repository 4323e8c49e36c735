/*
 * A plain holder for the artist, album and year shown for a track.
 */
package com.music.sonukakkarsongs;

/**
 * A track's artist, album and year, as shown in the track info dialog.
 */
public class TrackInfo {
    public String artist;
    public String album;
    public String year;
}
