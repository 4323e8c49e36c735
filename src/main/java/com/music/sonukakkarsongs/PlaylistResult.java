package com.music.sonukakkarsongs;

/**
 * The result of a PlaylistRequest, handed to PlaylistRequest.PlaylistCallback.onResult.
 */
public class PlaylistResult {
}
