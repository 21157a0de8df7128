/*
 * Formats a millisecond count as minutes and zero-padded seconds.
 */
package com.mivorio.dev733682.app835404;

import java.util.Locale;

/**
 * Track times as the player bar shows them.
 */
public final class TimeFormat {
	private TimeFormat() {
	}

	/** ms as "m:ss". */
	public static String format(int ms) {
		// Integer division drops the leftover milliseconds, and minutes never roll over into
		// hours. 125999 ms becomes 125 s, shown as "2:05", and 3600000 ms shows as "60:00".
		int seconds = ms / 1000;
		return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
	}
}
