/*
 * Play modes; STREAM, the only constant, is PodcastPreferences' default.
 */
package com.music.sonukakkarsongs;

/**
 * How the player plays a track.
 */
enum PlayerType {
    STREAM
}
