/*
 * Declares the callback that a playlist request reports to: onResult with a PlaylistResult, or
 * onError with the page text and a response code.
 */
package com.music.sonukakkarsongs;

/**
 * A request for an item's playlist. Only its callback is used here.
 */
public class PlaylistRequest {

    /**
     * Gets the outcome of the request: the result, or the returned page with a response code.
     */
    public interface PlaylistCallback {
        void onResult(PlaylistResult result);

        void onError(String html, int responseCode);
    }
}
