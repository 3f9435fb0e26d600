/*
 * Reads the chosen player type from the app's default shared preferences, and falls back to STREAM
 * when none is stored.
 */
package com.Tortera.rhoma;

import android.content.Context;
import android.preference.PreferenceManager;

/** The player settings kept in the app's default preferences. */
public class PodcastPreferences {

    static final String PLAYER_TYPE = "PLAYER_TYPE";

    /** The player type the preferences name; STREAM when none is set. */
    public static PlayerType getPlayerType(Context context) {
        // The stored string must be the exact name of a PlayerType constant, because valueOf
        // matches names case-sensitively.
        return PlayerType.valueOf(PreferenceManager.getDefaultSharedPreferences(context)
                .getString(PLAYER_TYPE, PlayerType.STREAM.name()));
    }
}
