/*
 * An IntentService that loads, expands and saves playlists on its worker thread and reports each
 * outcome as a local broadcast. onHandleIntent dispatches on the intent action. Load reads a file
 * through Playlist.PlaylistLoader and checks its age. Expand builds a larger playlist from
 * string-array resources, copying the current playlist's metadata. Save writes the current
 * playlist to a file. Status changes after construction go through setStatus, which persists them
 * to SharedPreferences for the static getStatus helpers, and a cancel arrives through
 * onStartCommand on the main thread, setting flags the worker checks after its long steps.
 */
package com.mivorio.dev733682.app835404;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio368326_PlaylistManager extends IntentService {

	// Main public actions
	private static final String ACTION_BASE = "com.mivorio.dev733682.app835404.Audio368326.PlaylistManager.";
	public static final String ACTION_LOAD = ACTION_BASE + "action.LOAD";
	public static final String ACTION_EXPAND = ACTION_BASE + "action.EXPAND";
	public static final String ACTION_SAVE = ACTION_BASE + "action.SAVE";
	public static final String ACTION_CANCEL = ACTION_BASE + "action.CANCEL";
	
	// Main public broadcasts
	public static final String BROADCAST_BASE = ACTION_BASE + "broadcast.";
	public static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_BASE + "PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_BASE + "PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_BASE + "PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_BASE + "PLAYLIST_SAVED";
	public static final String BROADCAST_ERROR = BROADCAST_BASE + "ERROR";
	
	// Main public extras
	public static final String EXTRA_BASE = "com.mivorio.dev733682.app835404.PlaylistManager.extra.";
	public static final String EXTRA_FILENAME = EXTRA_BASE + "FILENAME";
	public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_BASE + "MAX_AGE_MILLISECS";
	public static final String EXTRA_PLAYLIST_ID = EXTRA_BASE + "PLAYLIST_ID";
	public static final String EXTRA_FILES_RES_ID = EXTRA_BASE + "FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = EXTRA_BASE + "TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_BASE + "DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_BASE + "TRACK_TYPES_RES_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_BASE + "SAVE_AFTER_EXPANDING";
	public static final String EXTRA_STATUS = EXTRA_BASE + "STATUS";
	
	/**
	 * The ACTION_BASE prefix without its trailing dot names the preferences file that setStatus
	 * writes and getStatus reads.
	 */
	static final String PREFS_NAME = ACTION_BASE.substring(0, ACTION_BASE.length() - 1);
	static final String PREFS_STATUS = "STATUS";
	
	/**
	 * Mirrors the last value given to setStatus, so broadcasts can report it and onDestroy can
	 * tell whether a save is running.
	 */
	private volatile PlaylistStatus status;
	
	/**
	 * Assigned on the worker thread but cancelled from onStartCommand and onDestroy on the main
	 * thread, hence volatile.
	 */
	private volatile Playlist.PlaylistLoader loader;
	
	/**
	 * Same threading as loader; it is replaced on each expand and keeps the last builder
	 * afterwards.
	 */
	private volatile Playlist.PlaylistBuilder expander;
	
	/**
	 * Set only by ACTION_CANCEL and never cleared in this instance, so later loads and expands in
	 * the same instance also report cancellation.
	 */
	private volatile boolean cancelled;
	
	private LocalBroadcastManager broadcastManager;
	
	/**
	 * Static, so it outlives service instances and is shared with callers through
	 * getCurrentPlaylist and setCurrentPlaylist. Successful loads and expands replace it, and save
	 * and expand read it.
	 */
	private static Playlist currentPlaylist;
	
	public Audio368326_PlaylistManager() {
		super("Audio368326_PlaylistManager");
		this.status = PlaylistStatus.UNKNOWN;
		this.cancelled = false;
	}
	
	/**
	 * The age check in loadPlaylist applies only when the maximum age is above 0, so passing 0L
	 * accepts a file of any age.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio368326_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L); // Never stale
		return intent;
	}
	
	public static String getActionPrefix() {
		return ACTION_BASE;
	}
	
	/**
	 * Returns UNKNOWN when nothing was stored yet. A stored string that is not a PlaylistStatus
	 * constant name makes valueOf throw IllegalArgumentException.
	 */
	static PlaylistStatus getStatus(ContextWrapper activity) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = activity.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains(PREFS_STATUS)) {
			status = PlaylistStatus.valueOf(prefs.getString(PREFS_STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper activity) {
		PlaylistStatus status = getStatus(activity);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}
	
	static boolean isExpanding(ContextWrapper activity) {
		PlaylistStatus status = getStatus(activity);
		return (status == PlaylistStatus.EXPANDING);
	}
	
	static boolean isSavingOrExpanding(ContextWrapper activity) {
		PlaylistStatus status = getStatus(activity);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}
	
	/**
	 * Returns a playlist only when the load neither failed nor was cancelled and the file is fresh
	 * enough. Otherwise it returns null with status STALE, NOT_FOUND or ERROR_LOADING, or, for a
	 * cancelled load, with the status left as LOADING.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
		Playlist newPlaylist = null;
		
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {			
			try {
				// Captured before loading, so age is measured from when the request started, not
				// from when the read finished.
				long now = System.currentTimeMillis();
				loader.load(this, filename);
				if (!loader.isCancelled() && !loader.hasFailed()) {
					long age = now - loader.timestamp;
					// Example with the one-day default of 86400000 ms: a timestamp 90000000 ms old
					// gives an age above the limit, so the file is STALE. A timestamp in the
					// future gives a negative age and is also STALE.
					if (maxAgeMillisecs > 0 && ((age < 0) || (age > maxAgeMillisecs))) {
						setStatus(PlaylistStatus.STALE);
					} else {					
						newPlaylist = loader.createPlaylist(this);
						setStatus(PlaylistStatus.FRESH);					
						
						AudioService
								.setLoadedPlaylist(newPlaylist);
					}
				} else if (loader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}			
		
		return newPlaylist;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		this.broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		// Skipped while SAVING, so destroying the service does not mark an in-progress save's
		// loader as cancelled.
		if (status != PlaylistStatus.SAVING && loader != null && (loader.isLoading() || loader.isSaving())) {
			loader.loadState = Playlist.PlaylistLoader.LoadState.CANCELLED;
		}
		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Without the extra, files older than one day (86400000 ms) are treated as stale.
				long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
				if (filename != null && !"".equals(filename)) {
					Playlist pl = loadPlaylist(filename, maxAgeMillisecs);
				
					// Cancellation is tested before the result, so a cancel overrides a playlist
					// that did load.
					if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (pl != null) {
						if (pl != null) {
							final Intent loadNotificationIntent = new Intent();
							loadNotificationIntent.setAction(BROADCAST_PLAYLIST_LOADED);
							loadNotificationIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Set before the broadcast so receivers that call getCurrentPlaylist
							// see the new playlist.
							currentPlaylist = pl;
							loadNotificationIntent.putExtra(EXTRA_FILENAME, filename);
							loadNotificationIntent.putExtra(EXTRA_PLAYLIST_ID, pl.id);
							broadcastManager.sendBroadcast(loadNotificationIntent);
						}
					} else {
						final Intent loadNotificationIntent = new Intent();
						loadNotificationIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						loadNotificationIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// Carries STALE, NOT_FOUND, ERROR_LOADING or LOADING so receivers can tell
						// why no playlist arrived.
						loadNotificationIntent.putExtra(EXTRA_STATUS, status.name());
						loadNotificationIntent.putExtra(EXTRA_FILENAME, filename);
						broadcastManager.sendBroadcast(loadNotificationIntent);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				
				Playlist newPlaylist = null;
				// Copied to a local so a concurrent setCurrentPlaylist cannot swap the base
				// partway through the expansion.
				Playlist basePlaylist = currentPlaylist;
				
				if (basePlaylist != null) {
					final String basePlaylistId = basePlaylist.id;
	
					// All four ids must be supplied. The default 0 is not a valid resource id, so
					// getStringArray would throw Resources.NotFoundException.
					final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					// A null filename passes this test. If the flag is set, savePlaylist then
					// rejects it and reports ERROR_SAVING.
					final boolean saveAfterExpanding = !"".equals(filename) &&
							intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					
					// A cancel that arrived before building ends the request early without
					// touching currentPlaylist.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, basePlaylist.id);
						return;
					} else {	
						if (basePlaylist != null) {
							Resources resources = getResources();
							if (resources != null) {
								// The builder starts from the base id and title, and the following
								// lines copy the remaining metadata, with the base folder becoming
								// storageKey.
								expander = new Playlist.PlaylistBuilder(basePlaylist.id, basePlaylist.title);
								if (expander != null) {
									String[] filesArray = resources.getStringArray(filesResId);
									String[] titlesArray = resources.getStringArray(titlesResId);
									String[] descriptionsArray = resources.getStringArray(descriptionsResId);
									String[] trackTypesArray = resources.getStringArray(trackTypesResId);
									
										expander.description = basePlaylist.description;
										expander.author = basePlaylist.author;
										expander.album = basePlaylist.album;
										expander.imageUrl = basePlaylist.imageUrl;
										expander.storageKey = basePlaylist.folder;
									
									newPlaylist = expander.addTracks(filesArray, titlesArray, descriptionsArray, trackTypesArray)
											.build();
								}
							}
						}

					}
					
					// A cancel during building wins over a non-null result.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, basePlaylistId);
					} else {
						if (newPlaylist != null) {
							setStatus(PlaylistStatus.EXPANDED);
							
							AudioService
									.setExpandedPlaylist(newPlaylist);
							
							if (newPlaylist != null) {
								final Intent loadNotificationIntent = new Intent();
								loadNotificationIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
								loadNotificationIntent.addCategory(Intent.CATEGORY_DEFAULT);
								currentPlaylist = newPlaylist;
								loadNotificationIntent.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
								broadcastManager.sendBroadcast(loadNotificationIntent);
							}
							
							// Runs on the same worker thread after the expanded broadcast, so
							// status moves from EXPANDED to SAVING and then to SAVED or
							// ERROR_SAVING.
							if (saveAfterExpanding) {
								savePlaylist(newPlaylist, filename);
							}
						} else {
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null, basePlaylistId);
						}
					}
				} else {
					// No base playlist exists, so the error broadcast carries neither a filename
					// nor an id.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
				
			} else if (ACTION_SAVE.equals(action)) {
				// Set here as well so an invalid save request still moves from SAVING to
				// ERROR_SAVING inside savePlaylist.
				setStatus(PlaylistStatus.SAVING);

				savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
			} else if (ACTION_CANCEL.equals(action)) {    	
            // Behaviour of cancel is performed in onStartCommand()
			}
		}
	}
	
	/**
	 * On success, broadcasts SAVED and returns. A null playlist, a null or empty filename, or an
	 * IOException falls through to ERROR_SAVING and an error broadcast.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			
			// Replacing the field lets a cancel in onStartCommand reach the loader that is saving.
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader != null) {
				try {
					loader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					
					final Intent savedIntent = new Intent();
					savedIntent.setAction(BROADCAST_PLAYLIST_SAVED);
					savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
					savedIntent.putExtra(EXTRA_FILENAME, filename);
					broadcastManager.sendBroadcast(savedIntent);
					return;
				} catch (IOException e) {
					// Fall through to error
					e.printStackTrace();
				}
			} else {
				return;
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
	    if (intent != null) {
	    	final String action = intent.getAction();
		    if (ACTION_CANCEL.equals(action)) {
		    	cancelled = true;
		    	if (loader != null) {
		    		loader.loadState = Playlist.PlaylistLoader.LoadState.CANCELLED;
		    	}
		    	if (expander != null) {
		    		expander.cancel();
		    	}
		    	stopSelf();
		    }
	    }
	    return super.onStartCommand(intent, flags, startId);
	}
	
	/**
	 * commit writes synchronously, so getStatus callers see the new value once this returns.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		
		SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(PREFS_STATUS, status.name());
				editor.commit();
			}
		}
	}

	/**
	 * Reads the status field, so callers set the status first.
	 */
	private void broadcastError(String filename, String basePlaylistId) {
		final Intent errorIntent = new Intent();
		errorIntent.setAction(BROADCAST_ERROR);
		errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
		errorIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			errorIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if (basePlaylistId != null) {
			errorIntent.putExtra(EXTRA_PLAYLIST_ID, basePlaylistId);
		}
		broadcastManager.sendBroadcast(errorIntent);
	}
}
