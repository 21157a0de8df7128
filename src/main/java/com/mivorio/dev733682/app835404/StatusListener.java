/*
 * Callback that receives a cache key together with its new CacheItem state each time that state
 * changes.
 */
package com.mivorio.dev733682.app835404;

/**
 * Told of every state change of a cache entry.
 */
public interface StatusListener {
	void setStatus(String key, CacheItem.CacheState status);
}
