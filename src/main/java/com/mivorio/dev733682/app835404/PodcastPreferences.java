/*
 * Reads the podcast playback mode from the app's default shared preferences. It falls back to
 * STREAM when no mode is stored.
 */
package com.mivorio.dev733682.app835404;

import android.content.Context;
import android.preference.PreferenceManager;

/**
 * The podcast settings kept in the app's default preferences.
 */
public final class PodcastPreferences {
	private static final String PLAYBACK_MODE = "PLAYBACK_MODE";

	private PodcastPreferences() {
	}

	public static PlaybackMode getPlaybackMode(Context context) {
		String mode = PreferenceManager.getDefaultSharedPreferences(context)
				.getString(PLAYBACK_MODE, PlaybackMode.STREAM.name());
		// valueOf throws IllegalArgumentException if the stored string is not the name of a
		// PlaybackMode constant.
		return PlaybackMode.valueOf(mode);
	}
}
