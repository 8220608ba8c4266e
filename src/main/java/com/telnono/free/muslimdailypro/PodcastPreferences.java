package com.telnono.free.muslimdailypro;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The app's player settings, kept in their own preferences file.
 */
final class PodcastPreferences {

    static final String PREFS_NAME = "com.telnono.free.muslimdailypro.PodcastPreferences";
    static final String KEY_PLAYER_TYPE = "PLAYER_TYPE";

    private PodcastPreferences() {
    }

    /**
     * The saved player type, STREAM when none is saved or the saved name is no longer a type.
     */
    static PlayerType getPlayerType(Context context) {
        SharedPreferences preferences = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        String name = preferences.getString(KEY_PLAYER_TYPE, PlayerType.STREAM.name());

        for (PlayerType type : PlayerType.values()) {
            if (type.name().equals(name)) {
                return type;
            }
        }
        return PlayerType.STREAM;
    }
}
