/*
 * A single constant: STREAM is the only mode a caller can choose.
 */
package com.mivorio.dev733682.app835404;

/**
 * How podcast tracks are played.
 */
public enum PlaybackMode {
	STREAM
}
