package com.gallevel.hinawi.androapp2020;

import android.content.Context;
import android.preference.PreferenceManager;

/**
 * Player settings kept in the default shared preferences.
 */
public final class PodcastPreferences
{
    private PodcastPreferences()
    {
    }

    /**
     * Returns the player type stored under "player_type" (a PlayerType name), STREAM when unset.
     */
    public static PlayerType getPlayerType(Context context)
    {
        // valueOf throws IllegalArgumentException when the stored string names no PlayerType; only
        // an unset key falls back to STREAM.
        return PlayerType.valueOf(PreferenceManager.getDefaultSharedPreferences(context)
                .getString("player_type", PlayerType.STREAM.name()));
    }
}
