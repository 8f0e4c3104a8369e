package com.zenbetro.mp3;

import android.graphics.Color;

/**
 * Turns a colour written as "#rrggbb" or "#aarrggbb" (or a colour name) into its int; throws
 * IllegalArgumentException for text that is no colour, and the screens keep their default then.
 */
final class ColorParser {

	private ColorParser() {
	}

	static int parseColor(String colour) {
		// Colour names are those Color.parseColor accepts, such as "red" or "blue".
		return Color.parseColor(colour);
	}
}
