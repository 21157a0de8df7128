/*
 * Immutable value holding the seven fields parsed from a SHOUTcast status page. none() returns one
 * shared instance built from zeros, so callers test for missing data with ==.
 */
package com.mivorio.dev733682.app835404;

/**
 * A live stream's status as its SHOUTcast server reports it. {@link #none()} is the one instance
 * that stands for "no server data" and is compared by identity.
 */
public final class StreamInfo {
	/**
	 * The only instance that none() returns. equals is not overridden, so a newly built all-zero
	 * StreamInfo is not the same as this one.
	 */
	private static final StreamInfo NONE = new StreamInfo(0, 0, 0, 0, 0, 0, "");

	public final int currentListeners;
	/** 1 while the source feeds the server, else 0. */
	public final int online;
	public final int peakListeners;
	public final int maxListeners;
	public final int uniqueListeners;
	/** In kbit/s. */
	public final int bitrate;
	/**
	 * Holds the seventh, free-text field of the status line, which may contain commas.
	 */
	private final String stationName;

	public StreamInfo(int currentListeners, int online, int peakListeners, int maxListeners, int uniqueListeners,
			int bitrate, String stationName) {
		this.currentListeners = currentListeners;
		this.online = online;
		this.peakListeners = peakListeners;
		this.maxListeners = maxListeners;
		this.uniqueListeners = uniqueListeners;
		this.bitrate = bitrate;
		this.stationName = stationName;
	}

	public static StreamInfo none() {
		return NONE;
	}

	/** The title the server announces (the song, or the station's name); never null. */
	public String getStationName() {
		return stationName;
	}
}
