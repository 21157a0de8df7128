/*
 * Single-method callback through which a track's tags, or null, are handed back.
 */
package com.mivorio.dev733682.app835404;

/**
 * Receives a file-based track's tags; a null result means none could be read.
 */
public interface TrackInfoListener {
	void onTrackInfo(TrackInfo result);
}
