/*
 * Immutable holder for three tag strings. The constructor stores whatever it is given, nulls
 * included.
 */
package com.mivorio.dev733682.app835404;

/**
 * Artist, album and year tags of a file-based track: what the track-info dialog shows beside the
 * playlist item's own title and description.
 */
public class TrackInfo {
	public final String artist;
	public final String album;
	public final String year;

	public TrackInfo(String artist, String album, String year) {
		this.artist = artist;
		this.album = album;
		this.year = year;
	}
}
