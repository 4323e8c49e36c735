/*
 * Reads the player type from the default shared preferences; getPlayerType stores nothing and only
 * maps the saved constant name back to PlayerType.
 */
package com.music.sonukakkarsongs;

import android.content.Context;
import android.preference.PreferenceManager;

/**
 * Settings kept in the app's default shared preferences.
 */
final class PodcastPreferences {

    static final String KEY_PLAYER_TYPE = "player_type";

    private PodcastPreferences() {
    }

    /**
     * The stored player type, by its constant's name. STREAM when none is stored.
     */
    static PlayerType getPlayerType(Context context) {
        String name = PreferenceManager.getDefaultSharedPreferences(context).getString(KEY_PLAYER_TYPE, PlayerType.STREAM.name());
        // valueOf throws IllegalArgumentException for a stored name that matches no constant.
        return PlayerType.valueOf(name);
    }
}
