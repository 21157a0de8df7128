/*
 * Runs as a foreground IntentService that handles queued save requests one at a time on its worker
 * thread and answers each with a local broadcast carrying the cache name. It writes only maps
 * already registered with AudioCacheService and reads nothing from disk.
 */
package com.mivorio.dev733682.app835404;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.IOException;

/**
 * Foreground service that writes the cache map registered with AudioCacheService under
 * EXTRA_FILENAME to the app's private file of that name, then broadcasts SAVED or ERROR.
 */
public class AudioCacheSaver extends IntentService {
	public static final String BROADCAST_SAVED = "com.mivorio.dev733682.app835404.AudioCacheSaver.broadcast.SAVED";
	public static final String BROADCAST_ERROR = "com.mivorio.dev733682.app835404.AudioCacheSaver.broadcast.ERROR";

	public AudioCacheSaver() {
		super("AudioCacheSaver");
	}

	/**
	 * The notification the cache's foreground services show while they write, on the channel that
	 * AudioCacheService creates.
	 */
	static Notification buildNotification(Context context) {
		return new NotificationCompat.Builder(context, "audio_cache")
				.setContentTitle(context.getString(R.string.audio_manager_notification_channel))
				.setSmallIcon(android.R.drawable.stat_sys_download_done).setShowWhen(false).build();
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Called in onCreate so the service is in the foreground before the first request is
		// handled; AudioCacheUpdater uses the same notification id.
		startForeground(R.id.audio_cache_notification, buildNotification(this));
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String cacheName = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
		AudioCacheMap cacheMap = AudioCacheService.getCacheMap(cacheName);
		// Starts as ERROR, so a name with no registered map also answers ERROR, without a stack
		// trace.
		String result = BROADCAST_ERROR;
		if (cacheMap != null) {
			try {
				cacheMap.write(this, cacheName);
				result = BROADCAST_SAVED;
			} catch (IOException | JSONException e) {
				e.printStackTrace();
			}
		}
		Intent broadcast = new Intent(result);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(AudioCacheService.EXTRA_FILENAME, cacheName);
		LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
	}
}
