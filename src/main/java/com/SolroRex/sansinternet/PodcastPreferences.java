package com.SolroRex.sansinternet;

import android.content.Context;
import android.preference.PreferenceManager;

/** The player settings in the app's default preferences. */
public class PodcastPreferences {
    public static PlayerType getPlayerType(Context context) {
        return PlayerType.valueOf(PreferenceManager.getDefaultSharedPreferences(context)
                .getString("player_type", PlayerType.STREAM.name()));
    }
}
