/*
 * Most calls name one entry by key, the track's uri as AudioItem keeps it, while mergeCache and
 * switchCache act on whole caches by name.
 */
package com.mivorio.dev733682.app835404;

/**
 * What a bound client may ask of the audio cache service.
 */
public interface AudioCacheApi {
	boolean contains(String key);

	boolean download(String uri);

	void cancelDownload(String uri);

	CacheItem getCacheItem(String key);

	String getPath(String key);

	boolean isCached(String key);

	void mergeCache(String cacheName);

	void setPersistent(String key, boolean persistent);

	void setState(String key, CacheItem.CacheState state);

	void switchCache(String cacheName);

	void updateProgress(String key, int progress);
}
