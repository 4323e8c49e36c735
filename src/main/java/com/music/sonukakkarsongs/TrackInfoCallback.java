/*
 * The callback that receives one item's track info, or null.
 */
package com.music.sonukakkarsongs;

/**
 * Gets the looked-up track info of one item; trackInfo is null when nothing was found.
 */
public interface TrackInfoCallback {
    void onTrackInfo(TrackInfo trackInfo);
}
