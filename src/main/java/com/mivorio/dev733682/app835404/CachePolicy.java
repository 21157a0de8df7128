/*
 * Gives fixed answers to two cache questions: both methods always return true, read from
 * constants.
 */
package com.mivorio.dev733682.app835404;

/**
 * How the audio cache behaves: downloaded files are kept, and queued downloads are restarted.
 */
public final class CachePolicy {
	private static final boolean KEEP_CACHED_FILES = true;
	private static final boolean DOWNLOAD_QUEUED = true;

	private CachePolicy() {
	}

	public static boolean keepCachedFiles() {
		return KEEP_CACHED_FILES;
	}

	public static boolean downloadQueued() {
		return DOWNLOAD_QUEUED;
	}
}
