/*
 * A plain mutable record whose public fields callers read and write directly, while empty() always
 * hands back one shared instance.
 */
package com.mivorio.dev733682.app835404;

/**
 * One entry of the audio cache: the file it was downloaded to, whether that file is kept, its
 * download or playback state and its progress.
 */
public class CacheItem {
	public enum CacheState {
		NONE, QUEUED, DOWNLOADING, DOWNLOADED, READY, CANCELLED, ERROR, PLAYING, STREAMING, PAUSED, STOPPED
	}

	/**
	 * Every empty() caller gets this same object, so writing to its fields changes it for all of
	 * them.
	 */
	private static final CacheItem EMPTY = new CacheItem();

	public String path = "";
	public boolean persistent;
	public CacheState state = CacheState.NONE;
	public int progress;

	public static CacheItem empty() {
		return EMPTY;
	}
}
