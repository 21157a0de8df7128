/*
 * Handles each SET_DOWNLOADED request in turn on the IntentService worker, in the foreground under
 * the notification that AudioCacheSaver builds; any other action gets no broadcast. Changes go
 * through the map's setters, so a registered map's listener and delete callback are told of them,
 * and the map is always written back to its file.
 */
package com.mivorio.dev733682.app835404;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Foreground service that records a finished download in a cache other than the current one: the
 * map registered under AUDIO_CACHE_FILENAME, or else the one in that file, gets the key's path and
 * DOWNLOADED state and is written back. SAVED or ERROR goes out with the request's extras.
 */
public class AudioCacheUpdater extends IntentService {
	public static final String ACTION_SET_DOWNLOADED = "com.mivorio.dev733682.app835404.AudioCacheUpdater.action.SET_DOWNLOADED";
	public static final String BROADCAST_SAVED = "com.mivorio.dev733682.app835404.AudioCacheUpdater.broadcast.SAVED";
	public static final String BROADCAST_ERROR = "com.mivorio.dev733682.app835404.AudioCacheUpdater.broadcast.ERROR";
	public static final String EXTRA_AUDIO_CACHE_FILENAME = "com.mivorio.dev733682.app835404.extra.AUDIO_CACHE_FILENAME";
	public static final String EXTRA_KEY = "com.mivorio.dev733682.app835404.extra.KEY";
	public static final String EXTRA_PATH = "com.mivorio.dev733682.app835404.extra.PATH";

	public AudioCacheUpdater() {
		super("AudioCacheUpdater");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		startForeground(R.id.audio_cache_notification, AudioCacheSaver.buildNotification(this));
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (!ACTION_SET_DOWNLOADED.equals(intent.getAction())) {
			return;
		}
		String cacheName = intent.getStringExtra(EXTRA_AUDIO_CACHE_FILENAME);
		String key = intent.getStringExtra(EXTRA_KEY);
		String result = BROADCAST_SAVED;
		try {
			AudioCacheMap cacheMap = AudioCacheService.getCacheMap(cacheName);
			if (cacheMap == null) {
				try {
					cacheMap = AudioCacheMap.read(this, cacheName);
				} catch (FileNotFoundException e) {
					// A missing file is not an error: the download starts a fresh map, and the
					// write below creates the file.
					cacheMap = new AudioCacheMap(null);
				}
			}
			// setPath may delete the file the entry pointed to before; a map read from disk has no
			// delete callback, so that deletion goes unreported.
			cacheMap.setPath(key, intent.getStringExtra(EXTRA_PATH));
			cacheMap.setPersistent(key, true);
			// Set last, so path and persistence are already in place when the status listener is
			// called.
			cacheMap.setState(key, CacheItem.CacheState.DOWNLOADED);
			cacheMap.write(this, cacheName);
		} catch (IOException | JSONException e) {
			e.printStackTrace();
			result = BROADCAST_ERROR;
		}
		Intent broadcast = new Intent(result);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		// All request extras, including the key, path and cache name, go back so the receiver can
		// tell which download the result belongs to.
		broadcast.putExtras(intent.getExtras());
		LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
	}
}
