/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * chosen by intent action. Each step records its progress through setStatus, which holds it in a
 * volatile field and also commits it to private shared preferences, so readStatus and the
 * isLoading/isSaving helpers can query it from any context without a service instance. Results go
 * out as local broadcasts: loaded, not loaded, expanded, saved, or an error carrying the status
 * name. A loaded or expanded playlist becomes the static current playlist, which later EXPAND and
 * SAVE requests read. CANCEL is caught in onStartCommand on the main thread, where it flags the
 * running loader and builder.
 */
package com.mivorio.dev733682.app835404;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio368324_PlaylistManager extends IntentService {

    /**
     * Static, so it is shared by all instances and outlives the service; set after a successful
     * load or expand and read by EXPAND and SAVE.
     */
    private static Playlist currentPlaylist;
    /**
     * Loader of the current load or save, replaced on each request; volatile because
     * onStartCommand and onDestroy run on the main thread and mark it cancelled while the worker
     * may be using it.
     */
    private volatile Playlist.PlaylistLoader storage;
    private android.support.v4.content.LocalBroadcastManager broadcastManager;
    /**
     * Last status set by this instance, starting at UNKNOWN; setStatus also persists it so other
     * components can read it.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    
    /**
     * Set by a CANCEL intent and never cleared on this instance, so any LOAD or EXPAND that this
     * instance handles afterwards ends as cancelled.
     */
    private volatile boolean cancelled;


    /**
     * Builder of the current expand; volatile for the same cross-thread cancel as storage.
     */
    private volatile Playlist.PlaylistBuilder expander;
    
    public Audio368324_PlaylistManager() {
        super("Audio368324_PlaylistManager");
    }

    /**
     * Reads the persisted status without needing a service instance and returns UNKNOWN when
     * nothing has been stored; valueOf throws IllegalArgumentException if the stored name matches
     * no constant.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences sharedPrefs = context.getSharedPreferences("com.mivorio.dev733682.app835404.Audio368324.PlaylistManager", Context.MODE_PRIVATE);
        if (sharedPrefs != null && sharedPrefs.contains("STATUS")) {
            String statusName = sharedPrefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());
            status = PlaylistStatus.valueOf(statusName);
        }
        return status;
    }
    public static String getActionPrefix() {
        return "com.mivorio.dev733682.app835404.Audio368324.PlaylistManager.";
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Max age 0 turns off the staleness check, because loadPlaylist only tests age when maxAge is
     * above 0; without this extra onHandleIntent would use a one-day limit.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent("com.mivorio.dev733682.app835404.Audio368324.PlaylistManager.action.LOAD", null,
                context, Audio368324_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev733682.app835404.PlaylistManager.extra.FILENAME", filename);
        intent.putExtra("com.mivorio.dev733682.app835404.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }

    /**
     * Returns null when the loader was cancelled or failed, when the file is stale, or when it
     * could not be read. On cancel the status is left as the caller set it; a failure sets
     * ERROR_LOADING.
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
        storage = new Playlist.PlaylistLoader();
        Playlist playlist = null;
        if (storage != null) {
            try {
                // The time is taken before the read, so the age is measured from the start of the
                // load.
                long now = System.currentTimeMillis();
                storage.load(this, filename);
                if (!storage.isCancelled() && !storage.hasFailed()) {
                    // Example: with maxAge 86400000 and a timestamp 90000000 ms before now, the
                    // age exceeds the limit and the result is STALE; a timestamp in the future
                    // gives a negative age and is also stale.
                    long playlistAge = now - storage.timestamp;
                    if (maxAge > 0 && (playlistAge < 0 || playlistAge > maxAge)) {
                        setStatus(PlaylistStatus.STALE);
                        return playlist;
                    }
                    playlist = storage.createPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    // AudioService gets the playlist here, before onHandleIntent makes it the
                    // static current one.
                    AudioService.setLoadedPlaylist(playlist);
                } else if (storage.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                // A missing file is reported as NOT_FOUND, kept apart from other read errors.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Writes playlist to filename through a new loader and broadcasts PLAYLIST_SAVED, or stores
     * ERROR_SAVING and calls broadcastError when the input is null or empty or the write throws.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        // Stored before the write so isSavingOrExpanding reports true during it and onDestroy
        // leaves the running save alone.
        setStatus(PlaylistStatus.SAVING);
        // save the playlist
        storage = new Playlist.PlaylistLoader(playlist);
        if (storage == null) {
            return;
        }
        try {
            storage.save(this, filename);
            setStatus(PlaylistStatus.SAVED);
            Intent broadcast = new Intent();
            broadcast.setAction("com.mivorio.dev733682.app835404.Audio368324.PlaylistManager.broadcast.PLAYLIST_SAVED");
            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
            broadcast.putExtra("com.mivorio.dev733682.app835404.PlaylistManager.extra.FILENAME", filename);
            broadcastManager.sendBroadcast(broadcast);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * Keeps the field and the preferences in step; commit writes synchronously on the calling
     * thread, so the new value is stored by the time this returns.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences sharedPreferences = getSharedPreferences("com.mivorio.dev733682.app835404.Audio368324.PlaylistManager", Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString("STATUS", status.name());
                editor.commit();
            }
        }
    }

    /**
     * The status extra takes the field's current value, so each caller sets the failing status
     * before calling this.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent broadcast = new Intent();
        broadcast.setAction("com.mivorio.dev733682.app835404.Audio368324.PlaylistManager.broadcast.ERROR");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.mivorio.dev733682.app835404.PlaylistManager.extra.STATUS", status.name());
        if (filename != null) {
            broadcast.putExtra("com.mivorio.dev733682.app835404.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistId != null) {
            broadcast.putExtra("com.mivorio.dev733682.app835404.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        broadcastManager.sendBroadcast(broadcast);
    }

    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus playlistStatus = readStatus(context);
        // EXPANDING counts as loading here and as saving in isSavingOrExpanding.
        return playlistStatus == PlaylistStatus.LOADING || playlistStatus == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus playlistStatus = readStatus(context);
        return playlistStatus == PlaylistStatus.SAVING || playlistStatus == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Set up here so every broadcast sent later from the worker thread has a manager.
        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A save in progress is left to finish; otherwise a loader still loading or saving is
        // marked CANCELLED, and a running or pending builder is cancelled, so the worker sees the
        // cancel when it checks.
        if (status != PlaylistStatus.SAVING) {
            if (storage != null && (storage.isLoading() || storage.isSaving())) {
                storage.loadState = Playlist.PlaylistLoader.LoadState.CANCELLED;
            }
        }

        if (expander != null && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if ("com.mivorio.dev733682.app835404.Audio368324.PlaylistManager.action.LOAD".equals(action)) {
                final String filename;
                // LOADING is stored before the filename is checked, so a bad request moves
                // straight from LOADING to ERROR_LOADING.
                setStatus(PlaylistStatus.LOADING);
                filename = intent.getStringExtra("com.mivorio.dev733682.app835404.PlaylistManager.extra.FILENAME");
                // When the extra is absent the limit is one day, 86400000 ms.
                final long maxAge = intent.getLongExtra("com.mivorio.dev733682.app835404.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                Playlist playlist = loadPlaylist(filename, maxAge);

                // Cancellation takes precedence over the result: a playlist that did load is
                // dropped when the flag, the loader or a builder left by an earlier expand reports
                // cancelled.
                if (cancelled || (storage != null && storage.isCancelled()) || (expander != null && expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                } else if (playlist != null) {
                    if (playlist != null) {
                        Intent broadcast = new Intent();
                        broadcast.setAction("com.mivorio.dev733682.app835404.Audio368324.PlaylistManager.broadcast.PLAYLIST_LOADED");
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        // Stored as current before the broadcast goes out, so receivers that call
                        // getCurrentPlaylist see the new playlist.
                        setCurrentPlaylist(playlist);
                        broadcast.putExtra("com.mivorio.dev733682.app835404.PlaylistManager.extra.FILENAME", filename);
                        broadcast.putExtra("com.mivorio.dev733682.app835404.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                        broadcastManager.sendBroadcast(broadcast);
                    }
                } else {
                    // Reached for STALE, NOT_FOUND and ERROR_LOADING; the status extra tells the
                    // receiver which one.
                    Intent broadcast = new Intent();
                    broadcast.setAction("com.mivorio.dev733682.app835404.Audio368324.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcast.putExtra("com.mivorio.dev733682.app835404.PlaylistManager.extra.STATUS", status.name());
                    broadcast.putExtra("com.mivorio.dev733682.app835404.PlaylistManager.extra.FILENAME", filename);
                    broadcastManager.sendBroadcast(broadcast);
                }
            } else if ("com.mivorio.dev733682.app835404.Audio368324.PlaylistManager.action.EXPAND".equals(action)) {
                Playlist playlist = null;
                setStatus(PlaylistStatus.EXPANDING);
                // Expansion works on the static current playlist; when there is none, control
                // falls through to ERROR_EXPANDING below.
                Playlist currentPlaylist = getCurrentPlaylist();
                String currentPlaylistId = null;
                boolean errorExpanding = false;
                if (currentPlaylist != null) {
                    currentPlaylistId = currentPlaylist.id;
                    boolean shouldSave = false;
                    final String filename;
                    // Each resource id defaults to 0 when its extra is absent.
                    final int filesResId = intent.getIntExtra("com.mivorio.dev733682.app835404.PlaylistManager.extra.FILES_RES_ID", 0);
                    final int titlesResId = intent.getIntExtra("com.mivorio.dev733682.app835404.PlaylistManager.extra.TITLES_RES_ID", 0);
                    final int descriptionsResId = intent.getIntExtra("com.mivorio.dev733682.app835404.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    final int trackTypesResId = intent.getIntExtra("com.mivorio.dev733682.app835404.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    filename = intent.getStringExtra("com.mivorio.dev733682.app835404.PlaylistManager.extra.FILENAME");
                    // Also requires the save flag; a null filename passes the empty-string test
                    // here and is then rejected by savePlaylist.
                    if (!"".equals(filename) && intent.getBooleanExtra("com.mivorio.dev733682.app835404.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false)) {
                        shouldSave = true;
                    }
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, currentPlaylist.id);
                        return;
                    } else if (currentPlaylist != null) {
                        Resources res = getResources();
                        if (res != null) {
                            // The builder is seeded with the current id and title, and the fields
                            // below copy the rest, so the expanded playlist keeps the current
                            // playlist's identity.
                            expander = new Playlist.PlaylistBuilder(currentPlaylist.id, currentPlaylist.title);
                            if (expander != null) {
                                String[] filenames = res.getStringArray(filesResId);
                                String[] titles = res.getStringArray(titlesResId);
                                String[] descriptions = res.getStringArray(descriptionsResId);
                                String[] trackTypes = res.getStringArray(trackTypesResId);
                                expander.title = currentPlaylist.title;
                                expander.description = currentPlaylist.description;
                                expander.sourceUrl = currentPlaylist.sourceUrl;
                                expander.trackType = currentPlaylist.trackType;
                                expander.storageKey = currentPlaylist.folder;
                                playlist = expander.addTracks(filenames, titles, descriptions, trackTypes).build();
                            } else {
                                errorExpanding = true;
                            }
                        } else {
                            errorExpanding = true;
                        }
                    } else {
                        errorExpanding = true;
                    }
                    // A cancel during the build is checked before success, so a cancelled build is
                    // never broadcast or saved.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, currentPlaylistId);
                        return;
                    } else if (!errorExpanding && playlist != null) {
                        setStatus(PlaylistStatus.EXPANDED);

                        // Receives the expanded playlist. The static current playlist is replaced
                        // just below.
                        AudioService.setExpandedPlaylist(playlist);

                        if (playlist != null) {
                            Intent broadcast = new Intent();
                            broadcast.setAction("com.mivorio.dev733682.app835404.Audio368324.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            setCurrentPlaylist(playlist);
                            broadcast.putExtra("com.mivorio.dev733682.app835404.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                            broadcastManager.sendBroadcast(broadcast);
                        }
                        // The save runs after the expanded broadcast, so receivers see EXPANDED
                        // first and then SAVED or ERROR_SAVING.
                        if (shouldSave) {
                            savePlaylist(playlist, filename);
                        }
                        return;
                    }
                }
                // Reached when there is no current playlist, no resources or no built playlist.
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, currentPlaylistId);
            } else if ("com.mivorio.dev733682.app835404.Audio368324.PlaylistManager.action.SAVE".equals(action)) {
                final String filename;
                setStatus(PlaylistStatus.SAVING);
                Playlist playlist = getCurrentPlaylist();
                filename = intent.getStringExtra("com.mivorio.dev733682.app835404.PlaylistManager.extra.FILENAME");
                savePlaylist(playlist, filename);
            } else if ("com.mivorio.dev733682.app835404.Audio368324.PlaylistManager.action.CANCEL".equals(action)) {
                // handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if ("com.mivorio.dev733682.app835404.Audio368324.PlaylistManager.action.CANCEL".equals(action)) {
                cancelled = true;
                if (storage != null) {
                    storage.loadState = Playlist.PlaylistLoader.LoadState.CANCELLED;
                }

                if (expander != null) {
                    expander.cancel();
                }
                // Stopping the service leads to onDestroy, which cancels any loader or builder
                // still active.
                stopSelf();
            }
        }
        // The CANCEL intent is still passed on and queued; onHandleIntent does nothing for it.
        return super.onStartCommand(intent, flags, startId);
    }
}
