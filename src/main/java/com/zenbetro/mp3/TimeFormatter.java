package com.zenbetro.mp3;

/**
 * Formats a play position or duration, given in milliseconds, the way the seek bar labels show it:
 * "m:ss" below an hour and "h:mm:ss" from an hour on.
 */
final class TimeFormatter {

	private TimeFormatter() {
	}

	static String format(int millis) {
		// Integer division drops milliseconds. 3725999 gives 3725 s, shown "1:02:05", and 59999
		// gives "0:59".
		int seconds = millis / 1000;
		int hours = seconds / 3600;
		int minutes = (seconds / 60) % 60;
		seconds %= 60;
		if (hours > 0) {
			return String.format("%d:%02d:%02d", hours, minutes, seconds);
		}
		return String.format("%d:%02d", minutes, seconds);
	}
}
