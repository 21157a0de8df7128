/*
 * An IntentService that handles one load request at a time on its worker thread. The reply is a
 * local broadcast whose action tells the outcome and whose extras echo the cache name and the
 * merge flag. Unlike AudioCacheSaver and AudioCacheUpdater, it does not call startForeground.
 */
package com.mivorio.dev733682.app835404;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads a cache map from the app's private file EXTRA_FILENAME, registers it with
 * AudioCacheService under that name and broadcasts LOADED, or FILE_NOT_FOUND or ERROR. The request's
 * EXTRA_MERGE_AND_DELETE goes back with the result.
 */
public class AudioCacheLoader extends IntentService {
	public static final String BROADCAST_LOADED = "com.mivorio.dev733682.app835404.AudioCacheLoader.broadcast.LOADED";
	public static final String BROADCAST_FILE_NOT_FOUND = "com.mivorio.dev733682.app835404.AudioCacheLoader.broadcast.FILE_NOT_FOUND";
	public static final String BROADCAST_ERROR = "com.mivorio.dev733682.app835404.AudioCacheLoader.broadcast.ERROR";

	public AudioCacheLoader() {
		super("AudioCacheLoader");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String cacheName = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
		String result;
		try {
			// The map is registered only after the whole file has been read and parsed, so a
			// failed read registers nothing.
			AudioCacheService.putCacheMap(cacheName, AudioCacheMap.read(this, cacheName));
			result = BROADCAST_LOADED;
		} catch (FileNotFoundException e) {
			// This catch comes before IOException, of which FileNotFoundException is a subclass,
			// so a missing file gets its own broadcast and prints no stack trace.
			result = BROADCAST_FILE_NOT_FOUND;
		} catch (IOException | JSONException e) {
			e.printStackTrace();
			result = BROADCAST_ERROR;
		}
		Intent broadcast = new Intent(result);
		// Every category an intent carries must be in a receiver's filter, so receivers must
		// declare CATEGORY_DEFAULT.
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(AudioCacheService.EXTRA_FILENAME, cacheName);
		// The flag is false when the request carries none.
		broadcast.putExtra(AudioCacheService.EXTRA_MERGE_AND_DELETE,
				intent.getBooleanExtra(AudioCacheService.EXTRA_MERGE_AND_DELETE, false));
		LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
	}
}
