/*
 * Loads, expands and saves a playlist on the IntentService worker thread, reporting each step both
 * as a status name kept in a private SharedPreferences file and as local broadcasts. LOAD reads a
 * file through Playlist.PlaylistLoader and checks its age. EXPAND rebuilds currentPlaylist with
 * tracks from string-array resources through Playlist.PlaylistBuilder, and may then save it. SAVE
 * writes currentPlaylist to a file. A CANCEL intent is caught in onStartCommand on the main
 * thread: it flags the loader and builder and stops the service, and the worker checks those flags
 * after loading or building.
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

public class Audio368319_PlaylistManager extends IntentService {

    /**
     * Static, so it outlives any one service instance and is shared with the static accessors; the
     * worker replaces it after each successful load or expand.
     */
    private static Playlist currentPlaylist;
    private LocalBroadcastManager broadcastManager;
    /**
     * Volatile because onStartCommand and onDestroy read and change this and the builder on the
     * main thread while onHandleIntent uses them on the worker thread.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistBuilder expander;
    /**
     * In-memory copy of the last status passed to setStatus, which also persists it;
     * broadcastError and the not-loaded broadcast read it.
     */
    private volatile PlaylistStatus status;
    /**
     * Set only by a CANCEL intent; onHandleIntent checks it after a load and before an expand.
     */
    private volatile boolean cancelled;

    public Audio368319_PlaylistManager()
    {
        super("Audio368319_PlaylistManager");
        status = PlaylistStatus.UNKNOWN;
    }

    /**
     * A max age of 0 turns off the staleness check in loadPlaylist, which applies only when the
     * limit is above 0; an intent without this extra gets 86400000 ms instead.
     */
    static Intent createLoadIntent(Context context, String filename) {

        Intent intent = new Intent("com.mivorio.dev733682.app835404.Audio368319.PlaylistManager.action.LOAD", null, context, Audio368319_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev733682.app835404.PlaylistManager.extra.FILENAME", filename);
        intent.putExtra("com.mivorio.dev733682.app835404.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);

        return intent;
    }

    /**
     * Returns null on cancel, failure, stale cache or I/O error. A cancelled loader leaves the
     * status the caller set; a failed one sets ERROR_LOADING.
     */
    private Playlist loadPlaylist (String playlistFileName, long maximumCacheAgeMs) {

        // Stored in the field before load starts, so a CANCEL arriving on the main thread can mark
        // this loader CANCELLED while it is still reading.
        loader = new Playlist.PlaylistLoader();
        Playlist loadedPlaylist = null;
        if (loader != null) {

            try {
                // Load playlist and validate age
                long loadTime = System.currentTimeMillis();
                loader.load(this, playlistFileName);
                if (loader.isCancelled() || loader.hasFailed()) {
                    if (loader.hasFailed()) {
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                    return null;
                }

                // Age is the time from the file's stored timestamp to the start of this load. For
                // example, with a limit of 86400000 and a timestamp 90000000 ms before the load,
                // age exceeds the limit and the result is STALE. A timestamp later than the load
                // time gives a negative age, which also counts as stale.
                long age = loadTime - loader.timestamp;
                if (maximumCacheAgeMs > 0 && (age < 0 || age > maximumCacheAgeMs)) {
                    setStatus(PlaylistStatus.STALE);
                    return null;
                }

                // Only a fresh, uncancelled load reaches here: status becomes FRESH and
                // AudioService receives the playlist, while the caller sets currentPlaylist.
                loadedPlaylist = loader.createPlaylist(this);
                setStatus(PlaylistStatus.FRESH);
                AudioService.setLoadedPlaylist(loadedPlaylist);

            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return loadedPlaylist;
    }

    /**
     * Reads the persisted status, so other components can query it without a service instance. A
     * missing key gives UNKNOWN; a stored string that is not a PlaylistStatus constant name makes
     * valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus getStatus (ContextWrapper context) {

        PlaylistStatus ps = PlaylistStatus.UNKNOWN;

        SharedPreferences prefs = context.getSharedPreferences("com.mivorio.dev733682.app835404.Audio368319.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs != null) {
            if (prefs.contains("STATUS")) {
                String lastManagerStatus = prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());
                ps = PlaylistStatus.valueOf(lastManagerStatus);
            }
        }

        return ps;
    }

    static boolean isExpanding (ContextWrapper context) {

        return getStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding (ContextWrapper context) {

        PlaylistStatus ps = getStatus(context);
        return ps == PlaylistStatus.LOADING || ps == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding (ContextWrapper context) {

        PlaylistStatus ps = getStatus(context);
        return ps == PlaylistStatus.SAVING || ps == PlaylistStatus.EXPANDING;
    }

    public static String getPrefix() {

        return "com.mivorio.dev733682.app835404.Audio368319.PlaylistManager.";
    }

    static void setCurrentPlaylist(Playlist playlist) {

        Audio368319_PlaylistManager.currentPlaylist = playlist;
    }

    static Playlist getCurrentPlaylist() {

        return currentPlaylist;
    }

    /**
     * A null playlist or a null or empty file name skips straight to ERROR_SAVING. Success sends
     * PLAYLIST_SAVED and returns early; an IOException falls through to the same error path.
     */
    private void savePlaylist(Playlist playlistToSave, String playlistFileName) {

        if (playlistToSave != null && playlistFileName != null && !"".equals(playlistFileName)) {

            setStatus(PlaylistStatus.SAVING);
            // Replaces the loader field with one wrapping this playlist, so onStartCommand and
            // onDestroy act on the save in progress.
            this.loader = new Playlist.PlaylistLoader(playlistToSave);
            if (loader != null) {
                try {
                    loader.save(this, playlistFileName);
                    setStatus(PlaylistStatus.SAVED);

                    Intent playlistSavedBroadcast = new Intent();
                    playlistSavedBroadcast.setAction("com.mivorio.dev733682.app835404.Audio368319.PlaylistManager.broadcast.PLAYLIST_SAVED");
                    playlistSavedBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    playlistSavedBroadcast.putExtra("com.mivorio.dev733682.app835404.PlaylistManager.extra.FILENAME", playlistFileName);

                    broadcastManager.sendBroadcast(playlistSavedBroadcast);
                    return;
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(playlistFileName, null);
    }

    /**
     * commit() writes the preferences file before returning, blocking the calling thread, so the
     * stored status matches the field once this returns.
     */
    private void setStatus(PlaylistStatus newStatus) {

        status = newStatus;

        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev733682.app835404.Audio368319.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null) {
                prefsEditor.putString("STATUS", newStatus.name());
                prefsEditor.commit();
            }
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();

        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // While status is SAVING the loader is left alone; otherwise a loader that is still
        // loading or saving is marked CANCELLED as the service shuts down.
        if (status != PlaylistStatus.SAVING && loader != null) {
            if (loader.isLoading() || loader.isSaving()) {
                loader.loadState = Playlist.PlaylistLoader.LoadState.CANCELLED;
            }
        }

        if (expander != null) {
            if (expander.isRunning() || expander.isPending()) {
                expander.cancel();
            }
        }

        super.onDestroy();
    }

    /**
     * The STATUS extra is the current status, so each caller sets the failing status first; file
     * name and playlist id are added only when not null.
     */
    private void broadcastError(String playlistFileName, String playlistId) {
        Intent errorBroadcast = new Intent();
        errorBroadcast.setAction("com.mivorio.dev733682.app835404.Audio368319.PlaylistManager.broadcast.ERROR");
        errorBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
        errorBroadcast.putExtra("com.mivorio.dev733682.app835404.PlaylistManager.extra.STATUS", status.name());
        if (playlistFileName != null) {
            errorBroadcast.putExtra("com.mivorio.dev733682.app835404.PlaylistManager.extra.FILENAME", playlistFileName);
        }
        if (playlistId != null) {
            errorBroadcast.putExtra("com.mivorio.dev733682.app835404.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        broadcastManager.sendBroadcast(errorBroadcast);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            String action = intent.getAction();
            if ("com.mivorio.dev733682.app835404.Audio368319.PlaylistManager.action.LOAD".equals(action)) {
                // LOADING is persisted before the file name is checked, so an empty name moves
                // straight from LOADING to ERROR_LOADING.
                setStatus(PlaylistStatus.LOADING);

                String playlistFileName = intent.getStringExtra("com.mivorio.dev733682.app835404.PlaylistManager.extra.FILENAME");
                // Intents built without this extra default to a one-day limit.
                long maximumCacheAgeMs = intent.getLongExtra("com.mivorio.dev733682.app835404.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);

                if (playlistFileName == null || "".equals(playlistFileName)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(playlistFileName, null);
                    return;
                }

                Playlist loadedPlaylist = loadPlaylist(playlistFileName, maximumCacheAgeMs);
                // A cancelled loader makes loadPlaylist return null without changing the status,
                // so this check turns that case into CANCELLED_LOADING; a builder cancelled by an
                // earlier EXPAND on the same instance also counts.
                if (cancelled
                        || (loader != null && loader.isCancelled())
                        || (expander != null && expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(playlistFileName, null);
                    return;
                }

                if (loadedPlaylist != null) {

                    Intent playlistLoadedBroadcast = new Intent();
                    playlistLoadedBroadcast.setAction("com.mivorio.dev733682.app835404.Audio368319.PlaylistManager.broadcast.PLAYLIST_LOADED");
                    playlistLoadedBroadcast.addCategory(Intent.CATEGORY_DEFAULT);

                    // currentPlaylist is replaced before the broadcast goes out, so a receiver
                    // calling getCurrentPlaylist sees the new playlist.
                    currentPlaylist = loadedPlaylist;
                    playlistLoadedBroadcast.putExtra("com.mivorio.dev733682.app835404.PlaylistManager.extra.FILENAME", playlistFileName);
                    playlistLoadedBroadcast.putExtra("com.mivorio.dev733682.app835404.PlaylistManager.extra.PLAYLIST_ID", loadedPlaylist.id);
                    broadcastManager.sendBroadcast(playlistLoadedBroadcast);

                } else {

                    Intent playlistNotLoadedBroadcast = new Intent();
                    playlistNotLoadedBroadcast.setAction("com.mivorio.dev733682.app835404.Audio368319.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                    playlistNotLoadedBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    // Here the status is STALE, NOT_FOUND or ERROR_LOADING.
                    playlistNotLoadedBroadcast.putExtra("com.mivorio.dev733682.app835404.PlaylistManager.extra.STATUS", status.name());
                    playlistNotLoadedBroadcast.putExtra("com.mivorio.dev733682.app835404.PlaylistManager.extra.FILENAME", playlistFileName);
                    broadcastManager.sendBroadcast(playlistNotLoadedBroadcast);
                }

            } else if ("com.mivorio.dev733682.app835404.Audio368319.PlaylistManager.action.EXPAND".equals(action)) {

                setStatus(PlaylistStatus.EXPANDING);
                Playlist playlist = currentPlaylist;
                if (playlist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }

                Playlist expandedPlaylist;
                // An absent extra gives 0, which is not a valid resource id, so getStringArray
                // would throw Resources.NotFoundException for it.
                int filesResId = intent.getIntExtra("com.mivorio.dev733682.app835404.PlaylistManager.extra.FILES_RES_ID", 0);
                int titlesResId = intent.getIntExtra("com.mivorio.dev733682.app835404.PlaylistManager.extra.TITLES_RES_ID", 0);
                int descriptionsResId = intent.getIntExtra("com.mivorio.dev733682.app835404.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                int audioTypesResId = intent.getIntExtra("com.mivorio.dev733682.app835404.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                String saveAsFileName = intent.getStringExtra("com.mivorio.dev733682.app835404.PlaylistManager.extra.FILENAME");
                // An empty file name disables saving even when the flag is true.
                boolean saveAfterExpanding = !"".equals(saveAsFileName) && intent.getBooleanExtra("com.mivorio.dev733682.app835404.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlist.id);
                    return;
                } else if (playlist != null) {
                    Resources res = getResources();
                    if (res != null) {
                        // Stored in the field before addTracks runs, so a CANCEL can call cancel()
                        // on this builder while tracks are being added.
                        this.expander = new Playlist.PlaylistBuilder(playlist.id, playlist.title);
                        if (expander != null) {
                            expander.description = playlist.description;
                            expander.imageUrl = playlist.imageUrl;
                            expander.author = playlist.author;
                            expander.sourceUrl = playlist.sourceUrl;
                            expander.storageKey = playlist.folder;
                            expandedPlaylist = expander.addTracks(res.getStringArray(filesResId), res.getStringArray(titlesResId), res.getStringArray(descriptionsResId), res.getStringArray(audioTypesResId)).build();
                        } else {
                            expandedPlaylist = null;
                        }
                    } else {
                        expandedPlaylist = null;
                    }
                } else {
                    expandedPlaylist = null;
                }
                // A builder cancelled during the build ends in CANCELLED_EXPANDING; otherwise a
                // null result means ERROR_EXPANDING.
                if (expander == null || !expander.isCancelled()) {
                    if (expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        AudioService.setExpandedPlaylist(expandedPlaylist);
                        Intent playlistExpandedBroadcast = new Intent();
                        playlistExpandedBroadcast.setAction("com.mivorio.dev733682.app835404.Audio368319.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                        playlistExpandedBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        currentPlaylist = expandedPlaylist;
                        playlistExpandedBroadcast.putExtra("com.mivorio.dev733682.app835404.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
                        broadcastManager.sendBroadcast(playlistExpandedBroadcast);
                        // The save runs only after PLAYLIST_EXPANDED has been sent, so receivers
                        // get that before PLAYLIST_SAVED or the save error.
                        if (saveAfterExpanding) {
                            savePlaylist(expandedPlaylist, saveAsFileName);
                            return;
                        }
                        return;
                    }
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlist.id);
                    return;
                }
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlist.id);
            } else if ("com.mivorio.dev733682.app835404.Audio368319.PlaylistManager.action.SAVE".equals(action)) {
                // savePlaylist sets SAVING again itself, or ERROR_SAVING if there is no current
                // playlist or file name.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(currentPlaylist, intent.getStringExtra("com.mivorio.dev733682.app835404.PlaylistManager.extra.FILENAME"));
            }
        }
    }

    /**
     * Runs on the main thread before the intent is queued, so CANCEL acts at once instead of
     * waiting behind the running intent. The super call still queues CANCEL, but onHandleIntent
     * has no branch for that action.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            if ("com.mivorio.dev733682.app835404.Audio368319.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
                this.cancelled = true;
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
}
