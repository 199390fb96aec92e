/*
 * Reads the stored playback mode, falling back to STREAM when none is stored.
 */
package com.mivorio.dev696732.app730771;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The user's audio settings, kept in the app's default shared preferences file.
 */
final class PodcastPreferences {
    private static final String PREFS_NAME = "com.mivorio.dev696732.app730771_preferences";
    private static final String KEY_PLAYBACK_MODE = "PLAYBACK_MODE";

    private PodcastPreferences() {
    }

    static PlaybackMode getPlaybackMode(final Context context) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        // The stored value is a constant's name; a name that matches no PlaybackMode makes valueOf
        // throw IllegalArgumentException.
        return PlaybackMode.valueOf(prefs.getString(KEY_PLAYBACK_MODE, PlaybackMode.STREAM.name()));
    }
}
