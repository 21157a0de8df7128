/*
 * Runs an Android service that keeps a map of cached audio entries keyed by URI, starts and
 * cancels downloads into it, deletes cached files, and saves or loads named cache files through
 * helper services. Requests arrive either through the bound AudioCacheApi methods or as start
 * commands. Results come back as local broadcasts from the downloader, saver, loader and updater
 * services, which the four inner receivers turn into changes on the current map and into
 * broadcasts of this service's own. The current map and its name (cacheMap, currentFile) are
 * shared by every path, and a static registry keeps maps by cache name so that they can be handed
 * over between caches. A foreground notification is held while activeDownloads is above zero; when
 * the count falls back to zero, a save starts if the map changed since the last save.
 */
package com.mivorio.dev733682.app835404;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AudioCacheService extends Service implements AudioCacheApi {
	/**
	 * Actions of the local broadcasts this service sends to report results; each send helper near
	 * the end sets one of them together with CATEGORY_DEFAULT.
	 */
	public static final String BROADCAST_DOWNLOADED = "com.mivorio.dev733682.app835404.AudioCache.broadcast.DOWNLOADED";
	public static final String BROADCAST_DOWNLOADING = "com.mivorio.dev733682.app835404.AudioCache.broadcast.DOWNLOADING";
	public static final String BROADCAST_ERROR = "com.mivorio.dev733682.app835404.AudioCache.broadcast.ERROR";
	public static final String BROADCAST_SAVED = "com.mivorio.dev733682.app835404.AudioCache.broadcast.SAVED";
	public static final String BROADCAST_LOADED = "com.mivorio.dev733682.app835404.AudioCache.broadcast.LOADED";
	public static final String BROADCAST_DELETED = "com.mivorio.dev733682.app835404.AudioCache.broadcast.DELETED";
	public static final String BROADCAST_CANCELLED = "com.mivorio.dev733682.app835404.AudioCache.broadcast.CANCELLED";
	public static final String BROADCAST_ALREADY_IN_CACHE = "com.mivorio.dev733682.app835404.AudioCache.broadcast.ALREADY_IN_CACHE";
	public static final String BROADCAST_STATUS_CHANGE = "com.mivorio.dev733682.app835404.AudioCache.broadcast.STATUS_CHANGE";

	/**
	 * Actions dispatched by onStartCommand; ACTION_START and ACTION_SET_ITEM are matched there but
	 * do nothing.
	 */
	public static final String ACTION_START = "com.mivorio.dev733682.app835404.AudioCache.action.START";
	public static final String ACTION_DOWNLOAD = "com.mivorio.dev733682.app835404.AudioCache.action.DOWNLOAD";
	public static final String ACTION_DELETE = "com.mivorio.dev733682.app835404.AudioCache.action.DELETE";
	public static final String ACTION_SET_ITEM = "com.mivorio.dev733682.app835404.AudioCache.action.SET_ITEM";
	public static final String ACTION_LOAD_CACHE = "com.mivorio.dev733682.app835404.AudioCache.action.LOAD_CACHE";
	public static final String ACTION_SAVE_CACHE = "com.mivorio.dev733682.app835404.AudioCache.action.SAVE_CACHE";

	/**
	 * EXTRA_FROM_URI carries the URI that is also the cache key, and EXTRA_TO_PATH the local file
	 * path; both go out in download requests and come back in result broadcasts.
	 */
	public static final String EXTRA_FROM_URI = "com.mivorio.dev733682.app835404.extra.FROM_URI";
	public static final String EXTRA_TO_PATH = "com.mivorio.dev733682.app835404.extra.TO_PATH";
	public static final String EXTRA_OVERWRITE = "com.mivorio.dev733682.app835404.extra.OVERWRITE";
	public static final String EXTRA_AUTOPLAY = "com.mivorio.dev733682.app835404.extra.AUTOPLAY";
	public static final String EXTRA_AUTOPLAY_INTENT = "com.mivorio.dev733682.app835404.extra.AUTOPLAY_INTENT";

	/**
	 * Byte counts read from downloader progress broadcasts; both default to 0 when absent and are
	 * cast to int for the notification progress bar.
	 */
	public static final String EXTRA_PROGRESS_BYTES = "com.mivorio.dev733682.app835404.extra.PROGRESS_BYTES";
	public static final String EXTRA_TOTAL_BYTES = "com.mivorio.dev733682.app835404.extra.TOTAL_BYTES";

	/**
	 * EXTRA_FILENAME names a cache file in save, load and merge intents and in their result
	 * broadcasts; EXTRA_FILE carries an entry key in error and status broadcasts.
	 */
	public static final String EXTRA_FILENAME = "com.mivorio.dev733682.app835404.extra.FILENAME";
	public static final String EXTRA_ONLY_IF_CHANGED = "com.mivorio.dev733682.app835404.extra.ONLY_IF_CHANGED";
	public static final String EXTRA_MERGE_AND_DELETE = "com.mivorio.dev733682.app835404.extra.MERGE_AND_DELETE";
	public static final String EXTRA_ERROR_MESSAGE = "com.mivorio.dev733682.app835404.extra.ERROR_MESSAGE";
	public static final String EXTRA_STATUS = "com.mivorio.dev733682.app835404.extra.STATUS";
	public static final String EXTRA_FILE = "com.mivorio.dev733682.app835404.extra.FILE";

	/**
	 * Sent as the accept header of every download request.
	 */
	public static final String AUDIO_FILTER = "audio/*";

	/**
	 * Preferences file for not-found flags, each stored under NOT_FOUND_PREFIX plus the cache
	 * name; once a flag is set, mergeCache skips that name.
	 */
	private static final String SERVICE_PREF_NAME = "AudioCacheService";
	private static final String NOT_FOUND_PREFIX = "notfound_";

	/**
	 * Registry of maps by cache name, created on the first put; being static, its entries outlast
	 * a single service instance.
	 */
	private static Map<String, AudioCacheMap> cacheMaps = null;

	/**
	 * A null or empty name is ignored, and a null map removes the name instead of storing it,
	 * because ConcurrentHashMap does not accept null values.
	 */
	public static void putCacheMap(String cacheName, AudioCacheMap cacheMap) {
		if (cacheName != null && cacheName.length() > 0) {
			if (cacheMaps == null) {
				cacheMaps = new ConcurrentHashMap<String, AudioCacheMap>();
			}
			if (cacheMaps != null) {
				if (cacheMap != null) {
					cacheMaps.put(cacheName, cacheMap);
				} else {
					cacheMaps.remove(cacheName);
				}
			}
		}
	}

	/**
	 * Returns null for a null or empty name, before anything has been put, or for a name that is
	 * not registered.
	 */
	public static AudioCacheMap getCacheMap(String cacheName) {
		AudioCacheMap cacheMap = null;

		if (cacheName != null && cacheName.length() > 0) {
			if (cacheMaps != null) {
				cacheMap = cacheMaps.get(cacheName);
			}
		}

		return cacheMap;
	}

	/**
	 * Set in onCreate and used for every broadcast this service sends and receives.
	 */
	android.support.v4.content.LocalBroadcastManager broadcastManager;

	/**
	 * Name of the cache that cacheMap belongs to; empty until a cache is chosen. It is sent with
	 * each download so that result broadcasts can be matched to their cache.
	 */
	private String currentFile = "";
	/**
	 * When non-empty, names a load to start once the tracked save finishes, is cancelled or fails;
	 * loadCache clears it when it starts that load.
	 */
	private String pendingFile = "";
	/**
	 * Name of the save in flight; startSave will not start a second save of the same name, and
	 * only saver broadcasts for this name are acted on.
	 */
	private String savingFile;
	/**
	 * Name of the load in flight; loadCache ignores a repeat request for it, and only loader
	 * results for this name are reported.
	 */
	private String loaderFile;
	/**
	 * hasChanged compares the two stamps: a change at 1000 ms followed by a save at 1200 ms counts
	 * as saved, while a later change at 1500 ms makes it unsaved again.
	 */
	private long lastChangeTime;
	private long lastSaveTime;

	private AudioCacheSaverReceiver saverReceiver;
	private AudioCacheLoaderReceiver loaderReceiver;
	private AudioCacheUpdaterReceiver updaterReceiver;
	private StatusListener externalListener;
	private NotificationCompat.Builder notificationBuilder;
	private NotificationManager notificationManager;
	/**
	 * Started downloads not yet finished; each finishing result decrements it, clamped at 0, and
	 * reaching 0 saves if needed and leaves the foreground.
	 */
	private int activeDownloads;
	/**
	 * URIs with a download in flight; created on the first add and set back to null when emptied,
	 * so null means none, and isPending treats null as not pending.
	 */
	private Set<String> pendingDownloads;
	private FileDownloaderReceiver downloaderReceiver;

	/**
	 * Receives results of deletes done by the map and reports DELETED or ERROR with the key; it is
	 * attached to every map that becomes current.
	 */
	private AudioCacheMap.DeleteCallback deleteCallback = new AudioCacheMap.DeleteCallback() {

		@Override
		public final void onDeleteResult(String key, String path, boolean success) {
			if (success) {
				sendDeleted(key, path);
			} else {
				sendError(key, getString(R.string.unable_to_delete_file, path));
			}
		}
	};

	/**
	 * onCreate replaces this map when it is null or is AudioCacheMap.defaultMap.
	 */
	AudioCacheMap cacheMap = new AudioCacheMap(deleteCallback);

	/**
	 * Receives each state change from the current map, stamps lastChangeTime so saveIfChanged will
	 * save it, broadcasts STATUS_CHANGE, then forwards to externalListener when one is set.
	 */
	private StatusListener internalListener = new StatusListener() {

		@Override
		public final void setStatus(String key, CacheItem.CacheState status) {
			lastChangeTime = System.currentTimeMillis();
			AudioCacheService.this.sendStatusChange(key, status);
			if (externalListener != null) {
				externalListener.setStatus(key, status);
			}
		}
	};

	/**
	 * After onDestroy has cleared cacheMap, this and the other lookups return their empty values.
	 */
	@Override
	public final boolean contains(String key) {
		if (cacheMap != null) {
			return cacheMap.contains(key);
		}
		return false;
	}

	@Override
	public final boolean download(String uri) {
		return startDownload(uri, false, false, null);
	}

	/**
	 * Acts only when CachePolicy.keepCachedFiles() holds and the key is cached; returns true once
	 * those hold, even when the path is empty, and false otherwise.
	 */
	public final boolean deleteFile(final String key) {
		if (cacheMap != null && key != null && key.length() > 0) {
			if (CachePolicy.keepCachedFiles() && cacheMap.isCached(key)) {
				final String path = cacheMap.getPath(key);
				if (path != null && path.length() > 0) {
					File file = new File(path);

					// The file is removed by a background FileDeleteTask; on success the entry
					// stops being persistent and returns to READY before DELETED is broadcast, and
					// on failure an error with the key is sent instead.
					if (file.exists()) {
						new FileDeleteTask(new FileDeleteTask.DeleteResultListener() {

							@Override
							public final void onResult(boolean result) {
								if (result) {
									cacheMap.setPersistent(key, false);
									cacheMap.setState(key, CacheItem.CacheState.READY);
									sendDeleted(key, path);
								} else {
									sendError(key, getString(R.string.unable_to_delete_file, path));
								}
							}
						}).execute(path);
					} else {
						// The file is already gone, so only the entry is reset; no DELETED
						// broadcast is sent on this path.
						cacheMap.setPersistent(key, false);
						cacheMap.setState(key, CacheItem.CacheState.READY);
					}

					return true;
				}
				return true;
			}
		}
		return false;
	}

	/**
	 * Only QUEUED or DOWNLOADING entries are cancelled; the state change comes later, when
	 * FileDownloaderReceiver handles the downloader's CANCELLED broadcast.
	 */
	@Override
	public final void cancelDownload(String uri) {
		if (cacheMap != null && uri != null && uri.length() > 0) {
			CacheItem.CacheState state = cacheMap.getState(uri);
			if (state == CacheItem.CacheState.QUEUED || state == CacheItem.CacheState.DOWNLOADING) {
				Intent intent = new Intent(FileDownloader.ACTION_CANCEL, null,
						getApplicationContext(), FileDownloader.class);
				intent.putExtra(EXTRA_FROM_URI, uri);
				intent.putExtra(FileDownloader.EXTRA_TIMESTAMP, System.currentTimeMillis());
				intent.putExtra(AudioCacheUpdater.EXTRA_AUDIO_CACHE_FILENAME, currentFile);
				startService(intent);
			}
		}
	}

	/**
	 * Returns CacheItem.empty() once the map has been released.
	 */
	@Override
	public final CacheItem getCacheItem(String key) {
		if (cacheMap != null) {
			return cacheMap.getItem(key);
		}
		return CacheItem.empty();
	}

	@Override
	public final String getPath(String key) {
		if (cacheMap != null) {
			return cacheMap.getPath(key);
		}
		return "";
	}

	@Override
	public final boolean isCached(String key) {
		if (cacheMap != null) {
			return cacheMap.isCached(key);
		}
		return false;
	}

	/**
	 * An empty name does nothing, as do names flagged not found and the current cache; any other
	 * name is loaded with MERGE_AND_DELETE, and AudioCacheLoaderReceiver does the merge when the
	 * load arrives.
	 */
	@Override
	public final void mergeCache(String cacheName) {
		if (cacheName.length() > 0) {
			boolean isNotFound = false;
			SharedPreferences prefs = getSharedPreferences(SERVICE_PREF_NAME, MODE_PRIVATE);
			if (prefs != null) {
				isNotFound = prefs.getBoolean(NOT_FOUND_PREFIX + cacheName, false);
			}
			if (isNotFound) {
				return;
			}
			if (cacheName.equals(currentFile)) {
				return;
			}
			Intent intent = new Intent(this, AudioCacheLoader.class);
			intent.putExtra(EXTRA_FILENAME, cacheName);
			intent.putExtra(EXTRA_MERGE_AND_DELETE, true);
			startService(intent);
		}
	}

	/**
	 * The file of a stored cache path in the current cache folder.
	 */
	public final String getCacheFilePath(String path) {
		// Keeps only the last name component of path, so "/old/dir/a.mp3" with directory
		// "/new/dir" gives "/new/dir/a.mp3".
		return new File(cacheMap.getDirectory(), new File(path).getName()).getPath();
	}

	@Override
	public final void setPersistent(String key, boolean persistent) {
		if (cacheMap != null) {
			cacheMap.setPersistent(key, persistent);
		}
	}

	@Override
	public final void setState(String key, CacheItem.CacheState state) {
		if (cacheMap != null) {
			cacheMap.setState(key, state);
		}
	}

	/**
	 * When there is no current cache name, the new cache takes over the existing entries by
	 * merging; otherwise the current map is registered and saved under its old name before the new
	 * one becomes current without a merge.
	 */
	@Override
	public final void switchCache(String cacheName) {
		if (cacheName.length() > 0) {
			if (cacheMap != null) {
				if (cacheName.equals(currentFile)) {
					return;
				}
				if (currentFile == null || currentFile.length() <= 0) {
					// no previous cache to save, keep the current entries in the new one
					setCurrentCache(cacheName, true);
					return;
				}
				putCacheMap(currentFile, cacheMap);
				saveCache(currentFile);
			}
			setCurrentCache(cacheName, false);
		}
	}

	@Override
	public final void updateProgress(String key, int progress) {
		if (cacheMap != null) {
			cacheMap.setProgress(key, progress);
		}
	}

	/**
	 * The binder wraps this service as AudioCacheApi so bound clients call its methods directly.
	 */
	@Override
	public IBinder onBind(Intent intent) {
		return new ServiceBinder<AudioCacheApi>(this);
	}

	/**
	 * Registers the four result receivers, each only when its field is null, so none of them is
	 * registered twice.
	 */
	@Override
	public void onCreate() {
		super.onCreate();

		broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);

		notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

		// Notification channels exist from Android O on; the id "audio_cache" must match the one
		// used in getNotificationBuilder.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			NotificationChannel channel = new NotificationChannel("audio_cache",
					getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);

			channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
			channel.setShowBadge(false);
			channel.enableLights(false);
			channel.enableVibration(false);
			notificationManager.createNotificationChannel(channel);
		}

		// Replacing defaultMap here, before the listener is attached on the next line, keeps this
		// service's listener off that shared map.
		if (cacheMap == null || cacheMap == AudioCacheMap.defaultMap) {
			cacheMap = new AudioCacheMap(deleteCallback);
		}

		// From here on, every state change of the map reaches internalListener.
		cacheMap.statusListener = internalListener;

		if (downloaderReceiver == null) {
			IntentFilter filter = new IntentFilter(FileDownloader.BROADCAST_DOWNLOADED);
			filter.addAction(FileDownloader.BROADCAST_DOWNLOADING);
			filter.addAction(FileDownloader.BROADCAST_PROGRESS);
			filter.addAction(FileDownloader.BROADCAST_CANCELLED);
			filter.addAction(FileDownloader.BROADCAST_ERROR);
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			downloaderReceiver = new FileDownloaderReceiver();
			if (downloaderReceiver != null) {
				broadcastManager.registerReceiver(downloaderReceiver, filter);
			}
		}

		if (saverReceiver == null) {
			IntentFilter filter = new IntentFilter(AudioCacheSaver.BROADCAST_SAVED);
			filter.addAction("com.mivorio.dev733682.app835404.AudioCacheSaver.broadcast.CANCELLED");
			filter.addAction(AudioCacheSaver.BROADCAST_ERROR);
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			saverReceiver = new AudioCacheSaverReceiver();
			if (saverReceiver != null) {
				broadcastManager.registerReceiver(saverReceiver, filter);
				// Cleared only when the receiver is registered, so a save tracked by an earlier
				// registration is not carried over.
				savingFile = "";
			}
		}

		if (loaderReceiver == null) {
			IntentFilter filter = new IntentFilter(AudioCacheLoader.BROADCAST_LOADED);
			filter.addAction(AudioCacheLoader.BROADCAST_FILE_NOT_FOUND);
			filter.addAction("com.mivorio.dev733682.app835404.AudioCacheLoader.broadcast.CANCELLED");
			filter.addAction(AudioCacheLoader.BROADCAST_ERROR);
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			loaderReceiver = new AudioCacheLoaderReceiver();
			if (loaderReceiver != null) {
				broadcastManager.registerReceiver(loaderReceiver, filter);
				loaderFile = "";
			}
		}

		if (updaterReceiver == null) {
			IntentFilter filter = new IntentFilter(AudioCacheUpdater.BROADCAST_SAVED);
			filter.addAction("com.mivorio.dev733682.app835404.AudioCacheUpdater.broadcast.CANCELLED");
			filter.addAction(AudioCacheUpdater.BROADCAST_ERROR);
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			updaterReceiver = new AudioCacheUpdaterReceiver();
			if (updaterReceiver != null) {
				broadcastManager.registerReceiver(updaterReceiver, filter);
			}
		}
	}

	/**
	 * Unregisters the receivers and clears the trackers, then saves if needed while cacheMap and
	 * currentFile are still set, because startSave does nothing for a null map.
	 */
	@Override
	public void onDestroy() {
		if (downloaderReceiver != null) {
			broadcastManager.unregisterReceiver(downloaderReceiver);
			downloaderReceiver = null;
		}

		if (saverReceiver != null) {
			broadcastManager.unregisterReceiver(saverReceiver);
			saverReceiver = null;
			savingFile = "";
		}

		if (loaderReceiver != null) {
			broadcastManager.unregisterReceiver(loaderReceiver);
			loaderReceiver = null;
			loaderFile = "";
		}

		if (updaterReceiver != null) {
			broadcastManager.unregisterReceiver(updaterReceiver);
			updaterReceiver = null;
		}

		saveIfChanged();
		// The map may stay in the static registry, so its listener and callback are detached to
		// stop it calling into this destroyed service.
		if (cacheMap != null) {
			cacheMap.statusListener = null;
			cacheMap.deleteCallback = null;
		}
		cacheMap = null;

		super.onDestroy();
	}

	@Override
	public void onLowMemory() {
		super.onLowMemory();
	}

	/**
	 * Save and load requests without a file name fall back to the current cache name; with
	 * ONLY_IF_CHANGED a save starts only when hasChanged is true.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		String action = intent.getAction();
		if (action.equals(ACTION_START)) {
		} else if (action.equals(ACTION_SAVE_CACHE)) {
			String cacheName = intent.getStringExtra(EXTRA_FILENAME);

			if ((cacheName == null || cacheName.length() == 0) && (currentFile != null && currentFile.length() > 0)) {
				cacheName = currentFile;
			}

			boolean onlyIfChanged = intent.getBooleanExtra(EXTRA_ONLY_IF_CHANGED, false);
			if (!onlyIfChanged || hasChanged()) {
				saveCache(cacheName);
			}
		} else if (action.equals(ACTION_LOAD_CACHE)) {
			String cacheName = intent.getStringExtra(EXTRA_FILENAME);

			if ((cacheName == null || cacheName.length() == 0) && (currentFile != null && currentFile.length() > 0)) {
				cacheName = currentFile;
			}

			loadCache(cacheName);
		} else if (action.equals(ACTION_SET_ITEM)) {
		} else if (action.equals(ACTION_DOWNLOAD)) {
			String uri = intent.getStringExtra(EXTRA_FROM_URI);
			boolean overwrite = intent.getBooleanExtra(EXTRA_OVERWRITE, false);
			boolean autoplay = intent.getBooleanExtra(EXTRA_AUTOPLAY, false);
			PendingIntent autoplayIntent = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);

			startDownload(uri, overwrite, autoplay, autoplayIntent);
		} else if (action.equals(ACTION_DELETE)) {
			String uri = intent.getStringExtra(EXTRA_FROM_URI);

			deleteFile(uri);
		}

		// START_NOT_STICKY means the system does not restart the service after killing it to
		// redeliver a null intent.
		return START_NOT_STICKY;
	}

	@Override
	public void onTaskRemoved(Intent rootIntent) {
		super.onTaskRemoved(rootIntent);
	}

	/**
	 * Returning true makes the system call onRebind when a client binds again later.
	 */
	@Override
	public boolean onUnbind(Intent intent) {
		return true;
	}

	/**
	 * An ArraySet holds each URI only once, so adding a pending URI a second time changes nothing.
	 */
	private void addPending(String key) {
		if (pendingDownloads == null) {
			pendingDownloads = new android.support.v4.util.ArraySet<String>();
		}
		pendingDownloads.add(key);
	}

	/**
	 * Handles results of AudioCacheLoader; plain loads complete a cache switch, and loads flagged
	 * MERGE_AND_DELETE fold an old cache file into the current cache.
	 */
	public class AudioCacheLoaderReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if (AudioCacheLoader.BROADCAST_LOADED.equals(action)) {

				String cacheName = intent.getStringExtra(EXTRA_FILENAME);

				if (cacheName == null || cacheName.length() <= 0) {
					return;
				}

				boolean merge = intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false);

				if (merge) {
					boolean notifyListeners = false;

					// The loaded map is read from the registry by name; if it is missing, nothing
					// changes and no LOADED broadcast is sent.
					if (cacheName.length() > 0 && !cacheName.equals(currentFile)) {
						AudioCacheMap map = getCacheMap(cacheName);
						if (map != null) {
							map.deleteCallback = deleteCallback;
							map.statusListener = internalListener;
							// The loaded map receives the current entries and then becomes current
							// under currentFile, so the merged file's entries end up in the
							// current cache.
							if (map != cacheMap && cacheMap != null) {
								map.mergeFrom(cacheMap);
							}
							cacheMap = map;
							putCacheMap(currentFile, cacheMap);

							// the merged cache file is no longer needed
							File file = getFileStreamPath(cacheName);
							final String path = file.getAbsolutePath();
							if (file.exists()) {
								new FileDeleteTask(new FileDeleteTask.DeleteResultListener() {

									@Override
									public final void onResult(boolean result) {
									}
								}).execute(path);
							}

							// Flagged not found so that later mergeCache calls skip the deleted
							// file, and dropped from the registry because it no longer stands for
							// a file of its own.
							markNotFound(AudioCacheService.this, cacheName);

							if (cacheName != null && cacheName.length() > 0 && cacheMaps != null) {
								cacheMaps.remove(cacheName);
							}

							notifyListeners = true;
						}
					}

					if (notifyListeners) {
						lastChangeTime = System.currentTimeMillis();
						sendLoaded(cacheName);
					}

					return;
				}

				// Loads for a cache that is no longer current are ignored; for the current one,
				// setCurrentCache with merge true folds entries made while loading into the loaded
				// map.
				if (cacheName.equals(currentFile)) {
					setCurrentCache(cacheName, true);
					if (cacheName.equals(pendingFile)) {
						pendingFile = "";
					}
					lastChangeTime = System.currentTimeMillis();
					sendLoaded(cacheName);
					loaderFile = "";
				}

			} else if ("com.mivorio.dev733682.app835404.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {

				String cacheName = intent.getStringExtra(EXTRA_FILENAME);
				// Only the load tracked in loaderFile is reported as cancelled.
				if (cacheName != null && cacheName.equals(loaderFile)) {
					sendCancelled(cacheName);
					loaderFile = "";
				}

			} else if (AudioCacheLoader.BROADCAST_FILE_NOT_FOUND.equals(action)) {

				String cacheName = intent.getStringExtra(EXTRA_FILENAME);
				boolean merge = intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false);

				// A missing merge file is flagged so it is not requested again; a missing file for
				// the tracked plain load is reported as an error.
				if (merge) {
					markNotFound(AudioCacheService.this, cacheName);
					return;
				}
				if (cacheName != null && cacheName.equals(loaderFile)) {
					sendError();
					loaderFile = "";
				}

			} else if (AudioCacheLoader.BROADCAST_ERROR.equals(action)) {

				String cacheName = intent.getStringExtra(EXTRA_FILENAME);
				boolean merge = intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false);
				// Merge errors are dropped without setting a flag, so a later mergeCache call
				// tries that file again.
				if (merge) {
					return;
				}
				if (cacheName != null && cacheName.equals(loaderFile)) {
					sendError();
					loaderFile = "";
				}

			}
		}
	}

	/**
	 * apply() updates the preferences in memory at once and writes them to disk in the background.
	 */
	private static void markNotFound(Context context, String cacheName) {

		if (cacheName != null && cacheName.length() > 0) {
			SharedPreferences prefs = context.getSharedPreferences(SERVICE_PREF_NAME, MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putBoolean(NOT_FOUND_PREFIX + cacheName, true);
					editor.apply();
				}
			}
		}

	}

	/**
	 * Acts only on the save named in savingFile; each of the three outcomes clears it and then
	 * starts any load deferred in pendingFile.
	 */
	public class AudioCacheSaverReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if (AudioCacheSaver.BROADCAST_SAVED.equals(action)) {
				String cacheName = intent.getStringExtra(EXTRA_FILENAME);
				if (cacheName != null && cacheName.equals(savingFile)) {
					// Stamping the save time makes hasChanged false until the next change of the
					// map.
					lastSaveTime = System.currentTimeMillis();
					Intent saveIntent = new Intent();
					saveIntent.setAction(BROADCAST_SAVED);
					saveIntent.addCategory(Intent.CATEGORY_DEFAULT);
					saveIntent.putExtra(EXTRA_FILENAME, cacheName);
					broadcastManager.sendBroadcast(saveIntent);
					savingFile = "";
					if (pendingFile != null && pendingFile.length() > 0) {
						loadCache(pendingFile);
						pendingFile = "";
					}
				}
			} else if ("com.mivorio.dev733682.app835404.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
				String cacheName = intent.getStringExtra(EXTRA_FILENAME);
				if (cacheName != null && cacheName.equals(savingFile)) {
					sendCancelled(cacheName);
					savingFile = "";
					if (pendingFile != null && pendingFile.length() > 0) {
						loadCache(pendingFile);
						pendingFile = "";
					}
				}
			} else if (AudioCacheSaver.BROADCAST_ERROR.equals(action)) {
				String cacheName = intent.getStringExtra(EXTRA_FILENAME);
				if (cacheName != null && cacheName.equals(savingFile)) {
					sendError();
					savingFile = "";
					if (pendingFile != null && pendingFile.length() > 0) {
						loadCache(pendingFile);
						pendingFile = "";
					}
				}
			}
		}
	}

	/**
	 * Handles results of AudioCacheUpdater, which records downloads that finished for a cache
	 * other than the current one.
	 */
	public class AudioCacheUpdaterReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if (AudioCacheUpdater.BROADCAST_SAVED.equals(action)) {
				String key = intent.getStringExtra(AudioCacheUpdater.EXTRA_KEY);
				if (key != null && key.length() > 0) {
					String path = intent.getStringExtra(AudioCacheUpdater.EXTRA_PATH);

					// The autoplay PendingIntent is sent only when asked for, and a cancelled one
					// is ignored.
					boolean autoplay = intent.getBooleanExtra(EXTRA_AUTOPLAY, false);
					if (autoplay) {
						PendingIntent autoplayIntent = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
						if (autoplayIntent != null) {
							try {
								autoplayIntent.send();
							} catch (PendingIntent.CanceledException e) {
							}
						}
					}

					// Only a URI still pending counts down activeDownloads; either way DOWNLOADED
					// is broadcast with the key and path.
					boolean decrement = isPending(key);
					if (decrement) {
						pendingDownloads.remove(key);
						if (pendingDownloads.isEmpty()) {
							pendingDownloads = null;
						}
						sendDownloaded(key, path);
						activeDownloads--;
						if (activeDownloads <= 0) {
							activeDownloads = 0;
							saveIfChanged();
							AudioCacheService.this.stopForeground(true);
						}
					} else {
						sendDownloaded(key, path);
					}
				}
			} else if ("com.mivorio.dev733682.app835404.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
				// Cancelled or failed updates send no broadcast of their own; they only release
				// the pending URI and its count.
				String key = intent.getStringExtra(AudioCacheUpdater.EXTRA_KEY);
				if (key != null && key.length() > 0) {
					boolean decrement = isPending(key);
					if (decrement) {
						if (pendingDownloads != null) {
							pendingDownloads.remove(key);
							if (pendingDownloads.isEmpty()) {
								pendingDownloads = null;
							}
						}
						activeDownloads--;
						if (activeDownloads <= 0) {
							activeDownloads = 0;
							saveIfChanged();
							AudioCacheService.this.stopForeground(true);
						}
					}
				}
			} else if (AudioCacheUpdater.BROADCAST_ERROR.equals(action)) {
				String key = intent.getStringExtra(AudioCacheUpdater.EXTRA_KEY);
				if (key != null && key.length() > 0) {
					boolean decrement = isPending(key);
					if (decrement) {
						if (pendingDownloads != null) {
							pendingDownloads.remove(key);
							if (pendingDownloads.isEmpty()) {
								pendingDownloads = null;
							}
						}
						activeDownloads--;
						if (activeDownloads <= 0) {
							activeDownloads = 0;
							saveIfChanged();
							AudioCacheService.this.stopForeground(true);
						}
					}
				}
			}
		}
	}

	/**
	 * False for a null URI or when nothing is pending.
	 */
	final boolean isPending(String uri) {
		return pendingDownloads != null && uri != null && pendingDownloads.contains(uri);
	}

	private boolean hasChanged() {
		return (lastChangeTime > lastSaveTime);
	}

	/**
	 * Saves the current map under currentFile; when that name is empty, startSave does nothing.
	 */
	private void saveIfChanged() {
		if (hasChanged()) {
			startSave(currentFile, cacheMap);
		}
	}

	/**
	 * Built once and reused, so each progress update only changes the text and bar; it is ongoing
	 * and alerts only once.
	 */
	private NotificationCompat.Builder getNotificationBuilder() {
		if (notificationBuilder == null) {
			notificationBuilder = new NotificationCompat.Builder(getApplicationContext(),
					"audio_cache").setContentTitle(getString(R.string.status_downloading))
					.setCategory(NotificationCompat.CATEGORY_SERVICE).setSmallIcon(android.R.drawable.stat_sys_download)
					.setTicker("").setOnlyAlertOnce(true).setOngoing(true).setShowWhen(false);
		}

		return notificationBuilder;
	}

	/**
	 * loaderFile is set before the loader starts so that its result broadcasts can be matched to
	 * this request.
	 */
	final void loadCache(String cacheName) {
		if (cacheName != null && cacheName.length() > 0) {
			if (cacheName.equals(loaderFile)) {
				return;
			}
			Intent intent = new Intent(this, AudioCacheLoader.class);
			intent.putExtra(EXTRA_FILENAME, cacheName);
			loaderFile = cacheName;
			startService(intent);
			if (cacheName.equals(pendingFile)) {
				pendingFile = "";
			}
		}
	}

	/**
	 * With no map registered under the name, an empty one is registered and its file loaded; when
	 * the load finishes, the loader receiver calls this again with merge true. With a map
	 * registered, it gets this service's callbacks and, when merge is true, receives the current
	 * entries.
	 */
	private void setCurrentCache(String cacheName, boolean merge) {
		AudioCacheMap map = getCacheMap(cacheName);
		if (map == null) {
			cacheMap = new AudioCacheMap(deleteCallback);
			cacheMap.statusListener = internalListener;
			putCacheMap(cacheName, cacheMap);
			loadCache(cacheName);
		} else {
			map.deleteCallback = deleteCallback;
			map.statusListener = internalListener;
			if (merge && (cacheMap != null && map != cacheMap)) {
				map.mergeFrom(cacheMap);
			}
			cacheMap = map;
		}
		currentFile = cacheName;
	}

	private void saveCache(String cacheName) {
		startSave(cacheName, cacheMap);
	}

	/**
	 * Does nothing for an empty name, a null map, or a name whose save is already running;
	 * otherwise it registers the map under the name before AudioCacheSaver starts as a foreground
	 * service.
	 */
	private void startSave(String cacheName, AudioCacheMap cacheMap) {
		if (cacheName != null && cacheName.length() > 0 && cacheMap != null) {
			if (!cacheName.equals(savingFile)) {
				Intent intent = new Intent(this, AudioCacheSaver.class);

				putCacheMap(cacheName, cacheMap);
				intent.putExtra(EXTRA_FILENAME, cacheName);
				savingFile = cacheName;

				android.support.v4.content.ContextCompat.startForegroundService(this, intent);
			}
		}
	}

	/**
	 * Returns true when the URI is already pending, is cached with its file present, or a download
	 * starts; returns false for an empty URI, a released map, or when the policy keeps no files.
	 */
	public final boolean startDownload(String uri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent) {
		if (isPending(uri)) {
			return true;
		}

		if (cacheMap != null && uri != null && uri.length() > 0) {
			// A cached entry whose file has vanished falls through to a new download rather than
			// being reported as in cache.
			if (!overwrite && cacheMap.isCached(uri)) {
				String path = cacheMap.getPath(uri);
				File file = new File(path);
				if (file.exists()) {
					cacheMap.setState(uri, CacheItem.CacheState.READY);

					Intent intent = new Intent();
					intent.setAction(BROADCAST_ALREADY_IN_CACHE);
					intent.addCategory(Intent.CATEGORY_DEFAULT);
					intent.putExtra(EXTRA_FROM_URI, uri);
					intent.putExtra(EXTRA_TO_PATH, path);
					broadcastManager.sendBroadcast(intent);

					return true;
				}
			}
			if (CachePolicy.keepCachedFiles()) {
				cacheMap.setState(uri, CacheItem.CacheState.QUEUED);

				File cacheDir = new File(cacheMap.getDirectory());
				cacheDir.mkdirs();

				// The entry points at the temporary path from the map, and that path is what the
				// downloader writes to.
				String tempPath = cacheMap.getTempPath(uri);
				cacheMap.setPath(uri, tempPath);

				Intent intent = new Intent(this, FileDownloader.class);
				intent.putExtra(EXTRA_FROM_URI, uri);
				intent.putExtra(EXTRA_TO_PATH, cacheMap.getPath(uri));
				intent.putExtra(FileDownloader.EXTRA_ACCEPT_HEADER, AUDIO_FILTER);
				intent.putExtra(EXTRA_AUTOPLAY, autoplay);
				intent.putExtra(AudioCacheUpdater.EXTRA_AUDIO_CACHE_FILENAME, currentFile);
				intent.putExtra(FileDownloader.EXTRA_TIMESTAMP, System.currentTimeMillis());
				if (autoplayIntent != null) {
					intent.putExtra(EXTRA_AUTOPLAY_INTENT, autoplayIntent);
				}
				// Overwrite is always false in the request, and responses typed text/html are
				// listed as unacceptable.
				intent.putExtra(EXTRA_OVERWRITE, false);
				ArrayList<String> list = new ArrayList<String>();
				list.add("text/html");
				intent.putStringArrayListExtra(FileDownloader.EXTRA_UNACCEPTABLE_MIME_TYPES, list);

				// Counted only for a download that is started, as each result counts it down.
				Notification notification = getNotificationBuilder().setContentText("").build();
				activeDownloads++;
				startForeground(R.id.audio_download_notification, notification);
				startService(intent);

				addPending(uri);
				return true;
			}
		}
		return false;
	}

	/**
	 * Each downloader broadcast carries the cache name the download was started under; a result
	 * updates the current map when it belongs to the current cache or when the URI is already an
	 * entry there.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			String cacheName = intent.getStringExtra(AudioCacheUpdater.EXTRA_AUDIO_CACHE_FILENAME);
			boolean isCurrentCache = (cacheName != null && cacheName.equals(currentFile));

			// A DOWNLOADING notice also marks the URI pending, so later requests for it return
			// early in startDownload.
			if (FileDownloader.BROADCAST_DOWNLOADING.equals(action)) {
				String uri = intent.getStringExtra(EXTRA_FROM_URI);
				if (uri != null && uri.length() > 0) {
					if (isCurrentCache || cacheMap.contains(uri)) {
						String path = intent.getStringExtra(EXTRA_TO_PATH);
						cacheMap.setState(uri, CacheItem.CacheState.DOWNLOADING);
						addPending(uri);
						sendStart(uri, path);
					}
				}
			}

			if (FileDownloader.BROADCAST_DOWNLOADED.equals(action)) {
				String uri = intent.getStringExtra(EXTRA_FROM_URI);
				if (uri != null && uri.length() > 0) {
					String path;
					if (isCurrentCache || cacheMap.contains(uri)) {
						path = intent.getStringExtra(EXTRA_TO_PATH);
						cacheMap.setPersistent(uri, true);
						cacheMap.setState(uri, CacheItem.CacheState.DOWNLOADED);
						boolean autoplay = intent.getBooleanExtra(EXTRA_AUTOPLAY, false);
						if (autoplay) {
							PendingIntent autoplayIntent = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
							if (autoplayIntent != null) {
								try {
									autoplayIntent.send();
								} catch (PendingIntent.CanceledException e) {
								}
							}
						}

						// The count goes down for a result of the current cache even when the URI
						// had not been pending.
						boolean decrement = isCurrentCache || isPending(uri);
						if (pendingDownloads != null) {
							pendingDownloads.remove(uri);
							if (pendingDownloads.isEmpty()) {
								pendingDownloads = null;
							}
						}
						sendDownloaded(uri, path);
						if (decrement) {
							activeDownloads--;
							if (activeDownloads <= 0) {
								activeDownloads = 0;
								saveIfChanged();
								AudioCacheService.this.stopForeground(true);
							}
						}
					}
					// A download started under another cache is also passed to AudioCacheUpdater
					// with all original extras plus the cache name, key and path; a URI present in
					// both caches is updated in both.
					if (!isCurrentCache) {
						// the download belongs to another cache file, let the updater record it there
						String srcPath = intent.getStringExtra(EXTRA_TO_PATH);
						if (cacheName != null && !cacheName.isEmpty() && uri != null && !uri.isEmpty() && srcPath != null && !srcPath.isEmpty()) {
							Intent updateIntent = new Intent(AudioCacheUpdater.ACTION_SET_DOWNLOADED, null, AudioCacheService.this.getApplicationContext(), AudioCacheUpdater.class);
							if (intent != null) {
								updateIntent.putExtras(intent.getExtras());
							}
							updateIntent.putExtra(AudioCacheUpdater.EXTRA_AUDIO_CACHE_FILENAME, cacheName);
							updateIntent.putExtra(AudioCacheUpdater.EXTRA_KEY, uri);
							updateIntent.putExtra(AudioCacheUpdater.EXTRA_PATH, srcPath);
							android.support.v4.content.ContextCompat.startForegroundService(AudioCacheService.this, updateIntent);
						}
					}
				}
			}

			if (FileDownloader.BROADCAST_PROGRESS.equals(action)) {
				String uri = intent.getStringExtra(EXTRA_FROM_URI);
				if (uri != null && uri.length() > 0) {
					if (isCurrentCache || cacheMap.contains(uri)) {
						long progress = intent.getLongExtra(EXTRA_PROGRESS_BYTES, 0);
						long total = intent.getLongExtra(EXTRA_TOTAL_BYTES, 0);
						String path = intent.getStringExtra(EXTRA_TO_PATH);

						// Shows only the file name, taken after the last '/' or, when there is
						// none, the last '\\'; "/data/cache/track.tmp" shows "track.tmp".
						String message = "";
						if (path != null) {
							message = path;
							int i = message.lastIndexOf('/');
							if (i < 0) {
								i = message.lastIndexOf('\\');
							}
							if (i >= 0) {
								message = message.substring(i + 1);
							}
						}
						Notification notification = getNotificationBuilder().setContentText(message)
								.setProgress((int) total, (int) progress, false).build();
						notificationManager.notify(R.id.audio_download_notification, notification);
					}
				}
			}

			if (FileDownloader.BROADCAST_CANCELLED.equals(action)) {
				String uri = intent.getStringExtra(EXTRA_FROM_URI);
				if (uri != null && uri.length() > 0) {
					if (isCurrentCache || cacheMap.contains(uri)) {
						// Cancelled entries keep their place in the map with state CANCELLED.
						cacheMap.setState(uri, CacheItem.CacheState.CANCELLED);
						boolean decrement = isCurrentCache || isPending(uri);
						if (decrement) {
							if (pendingDownloads != null) {
								pendingDownloads.remove(uri);
								if (pendingDownloads.isEmpty()) {
									pendingDownloads = null;
								}
							}
							activeDownloads--;
							if (activeDownloads <= 0) {
								activeDownloads = 0;
								saveIfChanged();
								AudioCacheService.this.stopForeground(true);
							}
						}
					}
				}
			}

			if (FileDownloader.BROADCAST_ERROR.equals(action)) {
				String uri = intent.getStringExtra(EXTRA_FROM_URI);
				if (uri != null && uri.length() > 0) {
					if (isCurrentCache || cacheMap.contains(uri)) {
						cacheMap.setState(uri, CacheItem.CacheState.ERROR);
						String errorMessage = intent.getStringExtra(EXTRA_ERROR_MESSAGE);
						// The downloader's message is passed on when present; otherwise the error
						// broadcast carries an empty message.
						if (errorMessage != null && errorMessage.length() > 0) {
							sendError(errorMessage);
						} else {
							sendError();
						}
						boolean decrement = isCurrentCache || isPending(uri);
						if (decrement) {
							if (pendingDownloads != null) {
								pendingDownloads.remove(uri);
								if (pendingDownloads.isEmpty()) {
									pendingDownloads = null;
								}
							}
							activeDownloads--;
							if (activeDownloads <= 0) {
								activeDownloads = 0;
								saveIfChanged();
								AudioCacheService.this.stopForeground(true);
							}
						}
					}
				}
			}
		}
	}

	final void sendCancelled(String cacheName) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_CANCELLED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, cacheName);
		broadcastManager.sendBroadcast(intent);
	}

	final void sendDeleted(String uri, String path) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_DELETED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FROM_URI, uri);
		intent.putExtra(EXTRA_TO_PATH, path);
		broadcastManager.sendBroadcast(intent);
	}

	final void sendDownloaded(String uri, String path) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_DOWNLOADED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FROM_URI, uri);
		intent.putExtra(EXTRA_TO_PATH, path);
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * Sends the error broadcast with an empty message and without a key.
	 */
	final void sendError() {
		sendError("");
	}

	final void sendError(String errorMessage) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_ERROR_MESSAGE, errorMessage);
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * Same broadcast as sendError(String), plus the entry key in EXTRA_FILE.
	 */
	final void sendError(String key, String errorMessage) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_ERROR_MESSAGE, errorMessage);
		intent.putExtra(EXTRA_FILE, key);
		broadcastManager.sendBroadcast(intent);
	}

	final void sendLoaded(String cacheName) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_LOADED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, cacheName);
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * The state is sent by its enum name, so receivers compare strings such as "DOWNLOADED".
	 */
	private void sendStatusChange(String key, CacheItem.CacheState status) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_STATUS_CHANGE);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		intent.putExtra(EXTRA_FILE, key);
		broadcastManager.sendBroadcast(intent);
	}

	final void sendStart(String uri, String path) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_DOWNLOADING);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FROM_URI, uri);
		intent.putExtra(EXTRA_TO_PATH, path);
		broadcastManager.sendBroadcast(intent);
	}
}
