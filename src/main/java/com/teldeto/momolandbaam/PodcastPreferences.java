/*
 * Reads the podcast player type from the app's default shared preferences and turns the stored
 * name back into a StreamType.
 */
package com.teldeto.momolandbaam;

import android.content.Context;
import android.preference.PreferenceManager;

/**
 * The podcast settings kept in the app's default preferences.
 */
public class PodcastPreferences {
    private static final String PLAYER_TYPE_KEY = "podcast_player_type";

    public static StreamType getPlayerType(Context context) {
        // Gives STREAM when nothing is stored; valueOf throws IllegalArgumentException for a
        // stored string that names no constant.
        String name = PreferenceManager.getDefaultSharedPreferences(context).getString(PLAYER_TYPE_KEY, StreamType.STREAM.name());
        return StreamType.valueOf(name);
    }
}
