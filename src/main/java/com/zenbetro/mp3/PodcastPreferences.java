package com.zenbetro.mp3;

import android.content.Context;
import android.preference.PreferenceManager;

/**
 * The user's playback preferences, read from the app's default shared preferences.
 */
final class PodcastPreferences {

	/** The key of the preferred way to play remote tracks: a StreamType name. */
	static final String STREAM_TYPE = "stream_type";

	private PodcastPreferences() {
	}

	/** How remote tracks are to be played; STREAM when nothing else is set. */
	static StreamType getStreamType(Context context) {
		String name = PreferenceManager.getDefaultSharedPreferences(context)
				.getString(STREAM_TYPE, StreamType.STREAM.name());
		// A stored name that matches no StreamType constant, case included, makes valueOf throw
		// IllegalArgumentException.
		return StreamType.valueOf(name);
	}
}
