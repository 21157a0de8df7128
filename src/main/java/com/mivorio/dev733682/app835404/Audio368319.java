/*
 * Runs a screen that lists a playlist of audio tracks above a player bar, and drives playback by
 * binding to AudioService and sending it action intents, while AudioCacheService handles downloads
 * and cached files. The playlist is built straight from resource arrays, or, when some tracks are
 * expandable, is loaded or expanded by Audio368319_PlaylistManager, which hands the result back
 * through a static getter and a local broadcast caught by PlaylistManagerReceiver. onStart binds
 * both services and registers three local receivers, and onStop undoes both, so service calls here
 * check audioService or audioCacheService for null. Shuffle and repeat modes live in shared
 * preferences and are copied into both the activity's playlist and the service's playlist whenever
 * they change. Track context menu items carry the action in their group id and the track index in
 * their item id, feeding ringtone setting, sharing, caching, playback control and a track info
 * dialog.
 */
package com.mivorio.dev733682.app835404;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

public class Audio368319
    extends MivorioActivity
    implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ItemContextMenuListener {

    /*package*/ int appLabelRes = -1;
    /**
     * Set before each bindService call and cleared only in onStop, so onStart does not start a
     * second binding while the first is still connecting.
     */
    private boolean serviceBindRequested;
    /**
     * Follows the cache service connection: true after onServiceConnected, false after
     * onServiceDisconnected.
     */
    private boolean cacheBound;
    /**
     * This flag and the next three gate both the entries built in onTrackContextMenu and their
     * handling in onContextItemSelected; the constructor turns all of them on.
     */
    private boolean ringtoneEnabled;
    private boolean notificationEnabled;
    private boolean alarmEnabled;
    private boolean shareEnabled;
    /**
     * Decides in onCreateOptionsMenu whether the toolbar share action is forced to show with an
     * icon or removed from the menu.
     */
    private boolean shareMenuEnabled;
    /**
     * Track index taken from the launching intent's AutoPlayTrack extra, or -1 for none; it is
     * consumed once, either in refreshPlaylistView or when the playback service connects, and then
     * reset to -1.
     */
    private int autoPlayTrack;
    /**
     * Request to start the first track once both the playlist and the service are ready; onCreate
     * sets it false and the autoplay paths clear it after use.
     */
    private boolean autoPlayFirst;
    /**
     * True when the playlist has expandable tracks; it keeps the refresh item in the options menu
     * and is carried across recreation under NeedRefreshAction.
     */
    private boolean needRefresh;
    /**
     * Set true when the instance is retained across a configuration change and reset to false in
     * onPause.
     */
    private boolean retainingInstance;
    /**
     * Playback service reference, null until playbackServiceConnection connects; it is not cleared
     * on disconnect.
     */
    private AudioService audioService;
    /**
     * True only between onServiceConnected and onServiceDisconnected or onStop; playTrackAt binds
     * afresh when it is false.
     */
    private boolean serviceBound;
    /**
     * Receivers are created and registered in onStart only when null, and unregistered and nulled
     * in onStop, so each is registered at most once at a time.
     */
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Cache service reference set by cacheServiceConnection; context menu and CacheSyncTask code
     * fall back to intents or skip work while it is null.
     */
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * True while the track info dialog (id 2) should be visible; the dialog's OK button and cancel
     * clear it, and it survives recreation under ShowingTrackInfo.
     */
    boolean showingTrackInfo;
    /**
     * The track info texts below are what onPrepareDialog writes into dialog 2; a null or empty
     * value hides that section's heading, divider and text.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Vertical scroll offset of the track info dialog, captured in onSaveInstanceState and
     * reapplied after the description is set.
     */
    int trackInfoScrollY;
    /**
     * Content view inflated in onCreateDialog(2); onPrepareDialog and onSaveInstanceState look up
     * its children.
     */
    private View trackInfoView;
    /**
     * Track whose info is being fetched; set from the context menu before the progress dialog
     * opens, read by onPrepareDialog(3), and cleared when a result or error arrives.
     */
    AudioItem pendingTrackItem;
    /**
     * Fetch now running, kept so cancelling the progress dialog can cancel it; null when no fetch
     * is pending.
     */
    MetadataTask trackInfoTask;
    /**
     * A uri equal to this value makes isDifferentFromLastBad return false, which skips the remote
     * stream info fetch for live tracks; it survives recreation under LastBad7Html.
     */
    volatile String lastBadHtml;
    /**
     * Last text given to setTrackTitle, kept even when the title view is missing; several paths
     * compare it with the no_track string before replacing it.
     */
    private String statusText;
    /**
     * Pending ringtone request, -1 for none: the code is 1, 2 or 3 for ringtone, notification or
     * alarm, and the index names the track; they outlive the permission round trips that only
     * report a request code.
     */
    private int pendingRequestCode;
    private int pendingTrackIndex;
    protected RecyclerView playlistView;
    protected LinearLayoutManager layoutManager;
    /**
     * Tint for controls and for indicators whose mode is on; inactiveTint is used for indicators
     * whose mode is off; applyThemeColors recalculates both.
     */
    private int activeTint;
    private int inactiveTint;
    /**
     * Activity's playlist; it may be replaced by the service's instance on connect or by a loaded
     * or expanded playlist from the manager.
     */
    private Playlist playlist;
    /**
     * Read from PodcastPreferences on every onStart; the constructor starts it at STREAM.
     */
    private PlaybackMode playbackMode;
    private int toolbarColor;
    /**
     * Cached views below are looked up lazily; onStop nulls trackTitleView and progressBar so the
     * next use finds them again.
     */
    private SeekBar progressBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * One toast is reused so a new message replaces the text of the one on screen instead of
     * queueing behind it.
     */
    private Toast toast;
    /**
     * True when the resource arrays hold expandable tracks; it decides whether onStop saves and
     * onRestart reloads the playlist.
     */
    private boolean playlistExpandable;
    /**
     * Cache reconciliation task started when the cache service connects and cancelled in onStop.
     */
    private CacheSyncTask cacheTask;
    /**
     * Records a spinner request made before the refresh menu item exists, so onCreateOptionsMenu
     * can apply it later.
     */
    private boolean refreshPending;
    /**
     * Refresh item from the options menu, or null when the menu lacks it; the spinner action view
     * is set on it.
     */
    private MenuItem refreshMenuItem;
    private LocalBroadcastManager localBroadcastManager;
    private AudioCacheApi cacheConnectionHandle;
    /**
     * Display rotation recorded in onCreate; -1 until then.
     */
    private int rotation;

    /**
     * Next visibility for the current time view; the blink runnable flips it on each tick.
     */
    private boolean blinkVisible;
    /**
     * Created with the activity, so posted runnables run on that thread; the metadata callbacks
     * use it to show and remove dialogs.
     */
    private final Handler handler = new Handler();

    /**
     * Sets the sentinels used later: -1 marks no pending request, no autoplay track and no
     * recorded rotation, and both tints start equal until themes are applied.
     */
    public Audio368319() {
        // Property initializations
        serviceBindRequested = false;
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
        playbackMode = PlaybackMode.STREAM;
        toast = null;
        ringtoneEnabled = true;
        notificationEnabled = true;
        alarmEnabled = true;
        shareEnabled = true;
        shareMenuEnabled = true;

        // Default tint until applyThemeColors replaces it from the theme or toolbar colour;
        // inactiveTint starts as the same value.
        activeTint = 0xdfffffff;
        inactiveTint = activeTint;
        rotation = -1;
        autoPlayTrack = -1;
        blinkVisible = false;
    }

    /**
     * Builds the text string used when telling people what you are listening too.
     *
     * @param item  the track to share
     *
     * @return the share string
     */
    private String buildListeningText(AudioItem item) {
        // Basic title string
        String nowPlayingText = "";
        // Title drives the layout: with a title, optional details and the share uri follow;
        // without one, only the uri is used; the result is always wrapped in the listening_to
        // string.
        String title = null;
        if (item != null) {
            title = item.title;
        }
        if (title != null && title.length() > 0) {
            nowPlayingText = title;

            // See if we have additional items to include
            String artist = item.artist;
            String album = item.album;
            String year = item.year;

            boolean hasArtist = artist != null && artist.length() > 0;
            boolean hasAlbum = album != null && album.length() > 0;
            boolean hasYear = year != null && year.length() > 0;
            // Details appear in parentheses in artist, album, year order, joined by ", ", skipping
            // absent ones: title "Song", no artist, album "B", year "1999" gives "Song (B, 1999)".
            if (hasArtist || hasAlbum || hasYear) {
                nowPlayingText += " (";
                if (hasArtist) {
                    nowPlayingText += artist;
                    if (hasAlbum) {
                        nowPlayingText += ", " + album;
                    }
                    if (hasYear) {
                        nowPlayingText += ", " + year;
                    }
                } else if (hasAlbum) {
                    nowPlayingText += album;
                    if (hasYear) {
                        nowPlayingText += ", " + year;
                    }
                } else if (hasYear) {
                    nowPlayingText += year;
                }
                nowPlayingText += ")";
            }

            // Add share URL for remote tracks
            if (item.isShareable()) {
                if (nowPlayingText.length() > 0) {
                    nowPlayingText += " ";
                }
                nowPlayingText += item.uri;
            }
        } else {
            // With no title the text is the uri alone; a null item or empty uri leaves an empty
            // string to be formatted.
            if (item != null) {
                String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    nowPlayingText += item.uri;
                }
            }
        }
        return getString(R.string.listening_to, nowPlayingText);
    }

    /**
     * Saves the request, then checks storage permission: if granted it calls setRingtoneOfType now
     * for codes 1 to 3; otherwise the user is asked, and onRequestPermissionsResult finishes the
     * job using the saved track index.
     */
    private void requestStorageThenSetSound(int requestCode, int trackIndex) {
        // Save request data in case permission is granted
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;

        int permissionCheck = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
            // When the platform says a rationale should be shown, the app's own dialog explains
            // first, and the system request only follows its OK button.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Show an explanation to the user *asynchronously*

                // Prompt for permission
                DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // OK asks the system using pendingRequestCode, which still holds the code
                        // saved above, so the result maps back to the right sound type.
                        switch (which){
                            case DialogInterface.BUTTON_POSITIVE:
                                // Request the permission
                                ActivityCompat.requestPermissions(
                                        Audio368319.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingRequestCode
                                );
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                            // Negative button and any other button clear the pending request so a
                            // later result cannot act on it.
                            default:
                                // Clear request data
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                };

                // Dismissing the dialog by back or outside tap also drops the pending request.
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Clear request data
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                };

                String message = getString(R.string.file_save_permission_request);
                showPermissionDialog(message, dialogClickListener, cancelListener);
            } else {
                // No rationale needed: the system dialog is shown directly and its result comes
                // back with this same request code.
                ActivityCompat.requestPermissions(
                        this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode
                );
            }
        } else {
            // Permission is already valid
            switch (requestCode) {
                // Codes 1, 2 and 3 map to ringtone, notification and alarm, the same mapping
                // onRequestPermissionsResult uses.
                case 1:
                    setRingtoneOfType(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;

                case 2:
                    setRingtoneOfType(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case 3:
                    setRingtoneOfType(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;

                default:
                    // Do nothing
                    break;
            }

            // Clear pending data
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Analytics hooks report a fixed type and the localised activity title.
     */
    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio368319_activity_title);
    }

    /**
     * Starts the playlist manager service on its LOAD action for the saved playlist file; the
     * outcome returns as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast, and the latter leads
     * to expandPlaylist.
     */
    private void startPlaylistLoad(long maxAgeMillis) {
        // Ask playlist manager to download and parse file then notify us when it is done
        Intent intent = new Intent(
                "com.mivorio.dev733682.app835404.Audio368319.PlaylistManager.action.LOAD",
                null,
                this,
                Audio368319_PlaylistManager.class
        );
        // Same file name as savePlaylist and expandPlaylist use, so load, save and expand all work
        // on one file.
        intent.putExtra(
                "com.mivorio.dev733682.app835404.PlaylistManager.extra.FILENAME",
                "Audio368319_playlist.json"
        );
        // Age limit passed with the request: onCreate and onRestart pass one day, and onCreate
        // passes 0 when track info is showing or pending.
        intent.putExtra(
                "com.mivorio.dev733682.app835404.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxAgeMillis
        );
        startService(intent);
    }

    /**
     * Fills the track info fields from the item and, when present, stream details; the artist,
     * album and year fields are blanked in both cases, so those dialog sections stay hidden here.
     */
    private void fillTrackInfo(AudioItem item, StreamInfo stream) {
        // Generate metadata text
        if (stream != null && stream != StreamInfo.none()) {
            // Lines are joined with the platform line separator, so the station name is set off
            // from the title by one blank line, e.g. "Title", blank line, "Station".
            String newLine = System.getProperty("line.separator");

            trackInfoTitle = item.title;
            String stationName = stream.getStationName();
            if (stationName.length() > 0) {
                trackInfoTitle += newLine + newLine + stationName;
            }

            // Five status lines in this order: online or offline, current and unique listeners,
            // peak listeners, max listeners and bitrate, each from its format string.
            trackInfoShoutcast =
                getString(stream.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + newLine +
                getString(R.string.metadata_current_listeners, stream.currentListeners, stream.uniqueListeners) + newLine +
                getString(R.string.metadata_peak_listeners, stream.peakListeners) + newLine +
                getString(R.string.metadata_max_listeners, stream.maxListeners) + newLine +
                getString(R.string.metadata_bitrate, stream.bitrate);

            trackInfoArtist = "";
            trackInfoAlbum = "";
            trackInfoYear = "";
            trackInfoDescription = item.description;
        } else {
            trackInfoTitle = item.title;
            trackInfoShoutcast = "";
            trackInfoArtist = "";
            trackInfoAlbum = "";
            trackInfoYear = "";
            trackInfoDescription = item.description;
        }
    }

    /**
     * Blanks the track info texts before a new result is written into them.
     */
    void removeDialogText() {
        trackInfoTitle = "";
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoShoutcast = "";
        trackInfoDescription = "";
    }

    /**
     * A new result shows from its top, and no fetch is pending any more.
     */
    void refreshTrackInfo() {
        trackInfoTask = null;
        pendingTrackItem = null;
        trackInfoScrollY = 0;
    }

    /**
     * Drops the track info dialog so that the next showDialog(2) builds its view afresh.
     */
    void clearTrackInfoView() {
        removeDialog(2);
    }

    /**
     * Called by the live-stream metadata listener; the task fields are cleared at once, and the
     * dialog work is posted to handler so it runs on the activity's thread.
     */
    void showTrackInfo(final AudioItem item, final StreamInfo stream) {
        trackInfoTask = null;
        pendingTrackItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // Progress dialog 3 is removed before dialog 2 is filled and shown, so the two
                    // never appear together.
                    removeDialog(3);
                    fillTrackInfo(item, stream);
                    trackInfoScrollY = 0;

                    // Must be true before showDialog(2), because onPrepareDialog returns without
                    // filling the view when it is false.
                    showingTrackInfo = true;
                    showDialog(2);

                    isDifferentFromLastBad(item.uri);
                }
            });
        }
    }

    /**
     * SHUFFLE only retints, while SEQUENTIAL resets the shuffle drawable and dims it; any other
     * value resets and dims and returns early.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode mode) {
        ImageButton shuffleIndicator = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            int tint;

            switch (mode) {
                case SHUFFLE:
                    tint = activeTint;
                    break;

                case SEQUENTIAL:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    tint = inactiveTint;
                    break;

                default:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
                    return;
            }

            shuffleIndicator.setColorFilter(tint, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Applies the mode to the activity playlist and the service playlist, updates the icon, stores
     * the enum name in preferences and shows the toast if one is given.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String toastMessage) {
        // Update samplePlaylist
        if (playlist != null) {
            // Turning shuffle on reshuffles the activity playlist right away; turning it off only
            // changes the mode field here.
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        // Update servicePlaylist
        Playlist servicePlaylist = null;
        // The service may hold a different playlist; it still gets the new mode, so the setting
        // follows whatever is playing.
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                // When the service playlist has the same tracks as the activity playlist, its own
                // order is kept rather than shuffled a second time.
                if (playlist != null && servicePlaylist.hasSameTracks(playlist)) {
                    // Keep the service playlist order
                } else {
                    // Other tracks, shuffle now
                    servicePlaylist.shuffle();
                }
            }
        }

        // Update the display
        updateShuffleIcon(mode);

        // Save into preferences
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                // Stored as the enum name so getShuffleMode can read it back with valueOf.
                edit.putString("PLAYLIST_MODE", mode.name());
                // commit writes synchronously, so a getShuffleMode call right after sees the new
                // value.
                edit.commit();
            }
        }

        // Notify the user
        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * Picks the drawable and tint for the repeat mode: ONE_TRACK shows the repeat-one icon,
     * ALL_TRACKS and OFF the plain repeat icon, with the active tint for both repeating modes.
     */
    private void updateRepeatIcon(Playlist.RepeatMode mode) {
        ImageView repeatIcon = (ImageView)findViewById(R.id.indicator_repeat);
        if (repeatIcon != null) {
            int tint;

            switch (mode) {
                case ONE_TRACK:
                    repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    tint = activeTint;
                    break;

                // The primary colour filter set here is replaced by the tint filter applied after
                // the switch.
                case ALL_TRACKS:
                    repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIcon.setColorFilter(ThemeUtils.getThemeColor(this, R.attr.colorPrimary));
                    tint = activeTint;
                    break;

                case OFF:
                    repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    tint = inactiveTint;
                    break;

                // Unlisted modes get the plain icon, are dimmed, and return before the shared tint
                // line.
                default:
                    repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIcon.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
                    return;
            }

            repeatIcon.setColorFilter(tint, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Pushes the mode to the service through setRepeatMode and to the activity playlist's field,
     * updates the icon, and stores the enum name under REPEAT_MODE for getRepeatMode.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toastMessage) {
        // Update servicePlaylist
        if (audioService != null) {
            // The service is updated before the local playlist; neither depends on the other.
            audioService.setRepeatMode(mode);
        }

        // Update samplePlaylist
        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        // Update the display
        updateRepeatIcon(mode);

        // Save into preferences
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                edit.putString("REPEAT_MODE", mode.name());
                edit.commit();
            }
        }

        // Notify the user
        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * Shows a two-button dialog; both buttons share one click listener, which tells them apart by
     * its which argument, while the cancel listener covers back and outside taps.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {
        // Build and show the dialog
        new android.support.v7.app.AlertDialog.Builder(this)
               .setMessage(message)
               .setPositiveButton(android.R.string.ok, clickListener)
               .setNegativeButton(android.R.string.cancel, clickListener)
               .setOnCancelListener(cancelListener)
               .create()
               .show();
    }

    /**
     * Shows pause and hides play only when playback is on and the service plays this playlist; in
     * every other case play is shown.
     */
    private void updatePlayPauseButtons(boolean playing) {
        // Determine if we are playing this playlist
        boolean isPlaying = playing && isPlayingThisPlaylist();

        // Update the play button
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        // Buttons are found lazily, and a missing one is skipped, so this works before or after
        // the controls are inflated.
        if (playButton != null) {
            if (isPlaying) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        // Update the pause button
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (isPlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * True only when the cache service is bound, the path is non-empty and the file the service
     * maps it to exists; CacheSyncTask calls it from its background thread.
     */
    private boolean cachedFileExists(String path) {
        return audioCacheService != null && path != null && path.length() > 0
                && new File(audioCacheService.getCacheFilePath(path)).exists();
    }

    /**
     * False for a null uri or one equal to lastBadHtml; with lastBadHtml null any non-null uri
     * gives true.
     */
    private boolean isDifferentFromLastBad(String uri) {
        return uri != null && !uri.equals(lastBadHtml);
    }

    /**
     * Saves the request, then offers the system write-settings screen; onActivityResult with code
     * 50 checks the permission again and continues with requestStorageThenSetSound.
     */
    private void requestSettingsPermission(int requestCode, int trackIndex) {
        // Kept in fields because the settings screen result carries only request code 50.
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;

        // Prompt for permission
        DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which){
                    case DialogInterface.BUTTON_POSITIVE:
                        // Opens the system page where the user can allow this app to change system
                        // settings.
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The package uri points the settings page at this app.
                        intent.setData(Uri.parse("package:com.mivorio.dev733682.app835404"));
                        startActivityForResult(intent, 50);
                        break;

                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        // Clear request data
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                        break;
                }
            }
        };
        // Backing out of the dialog clears the pending request, so a later settings result does
        // nothing.
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                // Clear request data
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        };

        String message = getString(R.string.write_settings_permission_request);
        showPermissionDialog(message, dialogClickListener, cancelListener);
    }

    /**
     * Lets the service take over the given playlist, keeping the current track when it holds the same tracks.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Does nothing when the service is not bound or no playlist is given.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                // When the service already holds the activity's own playlist instance, the index
                // search below is skipped and the playlist is handed over straight away.
                if (!servicePlaylist.isSameInstance(playlist)) {
                    // A service busy with a different playlist is left alone: the method returns
                    // before setPlaylist.
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // The service's index is kept when its item there still matches the playing
                    // item; otherwise the playing item is looked up in the new playlist, first as
                    // an item and then by uri, giving -1 when nothing is current.
                    int index = servicePlaylist.currentIndex();
                    if (index == -1 || !AudioItem.isSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            // E.g. the service is at index 4, but the playing track sits at index
                            // 2 in the new playlist: the lookup yields 2.
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOf(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // An invalid index such as -1 leaves the new playlist's own current index
                    // untouched.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // Playback state is copied so the new playlist reports the same playing or paused
                // state as the service.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            // Each path that reaches here hands the service the new playlist and resets startIndex
            // to 0.
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    /**
     * Null or empty messages are dropped; otherwise the shared toast gets the new text and is
     * shown again.
     */
    private void showToast(String message) {
        // Ignore empty notifications
        if (message == null || message.length() <= 0) {
            return;
        }

        // Create a new toast if we don't have one
        if (toast == null) {
            // Created with empty text and filled below, so the same object can carry every later
            // message.
            toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
        }

        // Send the message to the toast
        if (toast != null) {
            toast.setText(message);
            toast.show();
        }
    }

    /**
     * -1 means take the active tint from the toolbar theme; any other value is used as given; the
     * inactive tint is then derived from the theme and the active tint.
     */
    private void applyThemeColors(int preferredToolbarColor) {
        // Calculate the active tint
        if (preferredToolbarColor == -1) {
            // Theme attribute resolves to 0 when missing; the active tint then keeps its previous
            // value.
            int themeResId = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
            if (themeResId != 0) {
                activeTint = ThemeUtils.getToolbarColor(ThemeUtils.getThemeStyle(this, themeResId));
            }
        } else {
            activeTint = preferredToolbarColor;
        }

        // Calculate the inactive tint
        inactiveTint = activeTint;
        // Resolved again here because the preferred colour branch above does not resolve the
        // theme.
        int themeResId = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
        if (themeResId != 0) {
            inactiveTint = ThemeUtils.getInactiveTint(ThemeUtils.getThemeStyle(this, themeResId), activeTint);
        }

        // Apply the active tint
        ImageView imageView = (ImageView)findViewById(R.id.play);
        // Play, pause, previous, next, track title and both time texts all take the active tint;
        // missing views are skipped.
        if (imageView != null) {
            imageView.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView)findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
        }

        TextView textView = (TextView)findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(activeTint);
        }

        textView = (TextView)findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(activeTint);
        }

        imageView = (ImageView)findViewById(R.id.prev);
        if (imageView != null) {
            imageView.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView)findViewById(R.id.next);
        if (imageView != null) {
            imageView.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
        }

        // The mode indicators take the active tint while their mode is on
        imageView = (ImageView)findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            imageView.setColorFilter(getShuffleMode() == Playlist.ShuffleMode.SHUFFLE ? activeTint : inactiveTint, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView)findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            imageView.setColorFilter(getRepeatMode() != Playlist.RepeatMode.OFF ? activeTint : inactiveTint, PorterDuff.Mode.SRC_IN);
        }

        textView = (TextView)findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(activeTint);
        }
    }

    /**
     * Checks, in this order, that external storage is mounted, a playlist exists, the index is
     * valid, the track is not live, and a ringtone is asked for only on a phone; any failure shows
     * a long toast, and success hands the work to SetRingtoneService.
     */
    private void setRingtoneOfType(int trackIndex, int ringtoneType) {
        // Only the MEDIA_MOUNTED state passes; read-only or missing storage gives the no-storage
        // message naming the sound type.
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                // Get the requested track information
                AudioItem track = null;
                if (playlist.isValidIndex(trackIndex)) {
                    track = playlist.getItem(trackIndex);
                }

                // Start the set-ringtone operation
                if (track != null) {
                    // Live streams cannot become a sound; the message names the type through
                    // getRingtoneTypeName.
                    if (track.source.isLive()) {
                        String error = getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType));
                        Toast.makeText(this, error, Toast.LENGTH_LONG).show();
                    } else if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        String error = getString(R.string.unable_to_set_ringtone_on_wifi);
                        Toast.makeText(this, error, Toast.LENGTH_LONG).show();
                    } else {
                        // The service gets the track, the playlist folder and the ringtone type;
                        // its outcome comes back as a local broadcast.
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.mivorio.dev733682.app835404.SetRingtoneService.AUDIO_ITEM", track);
                        intent.putExtra("com.mivorio.dev733682.app835404.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.mivorio.dev733682.app835404.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(intent);
                    }
                } else {
                    String error = getString(R.string.error_could_not_get_selected_item);
                    Toast.makeText(this, error, Toast.LENGTH_LONG).show();
                }
            } else {
                String error = getString(R.string.error_no_playlist);
                Toast.makeText(this, error, Toast.LENGTH_LONG).show();
            }
        } else {
            String error = getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType));
            Toast.makeText(this, error, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Looks the view up once and caches it; a missing view makes the call a no-op.
     */
    private void setTotalTimeText(String totalTime) {
        if (totalTimeView == null) {
            totalTimeView = (TextView)findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(totalTime);
        }
    }

    /**
     * Moves the activity playlist to the index, takes the item from the adapter, gives the service
     * this playlist and starts it with a play intent carrying the index; without an item or a
     * bound service nothing is sent.
     */
    private void playTrackAt(int indexToPlay) {
        // Handle the optional shuffle playlist
        if (playlist != null) {
            // The playlist's current index moves even if playback does not start below.
            playlist.setCurrentIndex(indexToPlay);
        }

        // Get the track to play
        AudioItem itemToPlay = null;
        // Relies on playlistView from onCreate; the adapter exists once refreshPlaylistView has
        // run.
        PlaylistAdapter adapter = (PlaylistAdapter)playlistView.getAdapter();
        if (adapter != null) {
            itemToPlay = (AudioItem)adapter.getItem(indexToPlay);
        }

        // Start the playback intent
        if (itemToPlay != null && audioService != null) {
            // The service is switched to this playlist before the play intent is sent, so
            // TRACK_INDEX refers to this playlist's rows.
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoStart(false);
            Intent intentTrackPlay = new Intent(
                audioService.getActionPlay(),
                null,
                this,
                audioService.getClass()
            );
            // Index is the row in the activity playlist, passed as an intent extra.
            intentTrackPlay.putExtra("com.mivorio.dev733682.app835404.extra.TRACK_INDEX", indexToPlay);
            startService(intentTrackPlay);

            // Save the new text when it comes
            trackTitleView = null;
            // Binding with the same play intent; serviceBindRequested stops onStart from binding
            // again while this one connects.
            if (!serviceBound) {
                // Bind to local service
                serviceBindRequested = true;
                bindService(intentTrackPlay, playbackServiceConnection, Context.BIND_AUTO_CREATE);
            } else {
                // Already bound, update the player
                updatePlayerUi();
            }
        }
    }

    private void setCurrentTimeText(String currentTime) {
        if (currentTimeView == null) {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(currentTime);
        }
    }

    /**
     * Gives the display name for the three RingtoneManager types used here; any other value throws
     * IllegalArgumentException.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        switch (ringtoneType) {
            case RingtoneManager.TYPE_ALARM:
                return getString(R.string.alarm_sound);

            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);

            case RingtoneManager.TYPE_RINGTONE:
                return getString(R.string.ringtone);

            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
    }

    /**
     * The text is remembered in statusText even when the title view cannot be found, so later
     * comparisons still see it.
     */
    private void setTrackTitle(String trackTitle) {
        statusText = trackTitle;

        if (trackTitleView == null) {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(trackTitle);
        }
    }

    /**
     * Hands the manager a fresh, empty playlist carrying the storage key, modes and id, then
     * starts its EXPAND action with the track resource arrays; the result arrives as
     * PLAYLIST_EXPANDED and the spinner shows until then.
     */
    private void expandPlaylist() {
        // Ask playlist manager to expand playlist
        Intent intent = new Intent(
            "com.mivorio.dev733682.app835404.Audio368319.PlaylistManager.action.EXPAND",
            null,
            getApplicationContext(),
            Audio368319_PlaylistManager.class
        );
        // Built from the activity as context without track resources; the arrays go in the intent
        // instead.
        Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);
        // Same storage key as the playlist built in onCreate, so both forms refer to the same
        // stored data.
        playlistBuilder.storageKey = "Audio368319/playlist_835404_733682_368319";
        playlistBuilder.expansionMode = Playlist.ExpansionMode.AUTOMATIC;
        playlistBuilder.shuffleMode = getShuffleMode();
        playlistBuilder.repeatMode = getRepeatMode();
        playlistBuilder.playlistId = getClass().getName();
        // The playlist travels through the manager's static setter, not the intent; the receiver
        // reads the result back with getCurrentPlaylist.
        Audio368319_PlaylistManager.setCurrentPlaylist(playlistBuilder.build());
        intent.putExtra("com.mivorio.dev733682.app835404.PlaylistManager.extra.FILES_RES_ID", R.array.Audio368319_track_files);
        intent.putExtra("com.mivorio.dev733682.app835404.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio368319_track_titles);
        intent.putExtra("com.mivorio.dev733682.app835404.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio368319_track_descriptions);
        intent.putExtra("com.mivorio.dev733682.app835404.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio368319_track_types);
        intent.putExtra("com.mivorio.dev733682.app835404.PlaylistManager.extra.FILENAME", "Audio368319_playlist.json");
        // Asks the manager to save after expanding, so the next start can load the file instead of
        // expanding again.
        intent.putExtra("com.mivorio.dev733682.app835404.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        // Spinner starts now, or is queued in refreshPending if the menu item does not exist yet.
        showRefreshAction();
    }

    /**
     * Attaches the playlist to the list, restores the scroll position and runs any pending
     * autoplay request; without a list view it does nothing.
     */
    private void refreshPlaylistView() {
        // Create adapter if we have a view
        if (playlistView == null) {
            return;
        }

        // First call creates the adapter; later calls only swap the playlist in, keeping the
        // existing adapter.
        if (playlistView.getAdapter() == null) {
            playlistView.setAdapter(new PlaylistAdapter(
                this,
                this,
                this,
                playlist,
                R.layout.audio_list_row_audio368319
            ));
        } else {
            PlaylistAdapter adapter =(PlaylistAdapter)playlistView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // Restore the list position
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        // listIndex comes from the activity-private preferences written by savePlaybackState, and
        // is 0 when never saved.
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }

        // Check if we are waiting for a track to start playback
        if (playlist != null && audioService != null) {
            // Autoplay runs only with both a playlist and a bound service; otherwise the requests
            // stay for onServiceConnected.
            boolean autoRequested = false;
            if (autoPlayTrack >= 0) {
                // A specific track was requested for playback
                autoRequested = true;
                // Compares by isSamePlaylist rather than identity, since the service may hold a
                // different instance of this playlist.
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                // Playback starts only when the service is active, or when it is paused on a
                // different playlist.
                if (audioService.isActive() || (audioService.isPaused() && !samePlaylist)) {
                    playTrackAt(autoPlayTrack);
                }
                // The requested track is consumed whether or not playback started, so it never
                // fires twice.
                autoPlayTrack = -1;
            } else if (autoPlayFirst) {
                // The first track was requested for playback
                autoRequested = true;
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isActive() || (audioService.isPaused() && !samePlaylist)) {
                    playTrackAt(0);
                }
            }
            // Either request clears autoPlayFirst, so a track request also cancels a pending
            // first-track request.
            if (autoRequested) {
                autoPlayFirst = false;
            }
        }
    }

    /**
     * Named preference file holding the shuffle and repeat modes, separate from the
     * activity-private file used for the list position.
     */
    private SharedPreferences getPrefs() {
        // Get the activity's preferences
        return getSharedPreferences("com.mivorio.dev733682.app835404.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Reads REPEAT_MODE with OFF as the default name; the stored text goes through valueOf, which
     * throws for a name the enum lacks.
     */
    private Playlist.RepeatMode getRepeatMode() {
        // Get preferred modes from the preferences
        SharedPreferences prefs = getPrefs();
        Playlist.RepeatMode prefMode = null;
        if (prefs != null) {
            // E.g. a fresh install has no entry, so the default "OFF" is parsed and OFF is
            // returned.
            String prefModeText = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            prefMode = Playlist.RepeatMode.valueOf(prefModeText);
        }

        // Handle the case of no preferences
        if (prefMode == null) {
            // Fallback order when no mode was read: the playlist's mode, then the service default,
            // then OFF.
            if (playlist != null) {
                prefMode = playlist.repeatMode;
            } else if (audioService != null) {
                prefMode = audioService.getDefaultRepeat();
            } else {
                prefMode = Playlist.RepeatMode.OFF;
            }
        }

        return prefMode;
    }

    /**
     * Reads PLAYLIST_MODE with SEQUENTIAL as the default name, using the same fallbacks as
     * getRepeatMode.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        // Get preferred modes from the preferences
        SharedPreferences prefs = getPrefs();
        Playlist.ShuffleMode prefMode = null;
        if (prefs != null) {
            // A fresh install has no entry, so the default "SEQUENTIAL" is parsed and SEQUENTIAL
            // is returned.
            String prefModeText = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            prefMode = Playlist.ShuffleMode.valueOf(prefModeText);
        }

        // Handle the case of no preferences
        if (prefMode == null) {
            // Fallback order: the playlist's mode, then the service default, then SEQUENTIAL.
            if (playlist != null) {
                prefMode = playlist.shuffleMode;
            } else if (audioService != null) {
                prefMode = audioService.getDefaultShuffle();
            } else {
                prefMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return prefMode;
    }

    /**
     * Saves the first fully visible row, and, with a playlist, its playback state name and current
     * index, into the activity-private preferences; nothing is saved without a layout manager.
     */
    private void savePlaybackState() {
        if (layoutManager != null) {
            // NO_POSITION, e.g. an empty list or a row taller than the screen, is stored as 0.
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == RecyclerView.NO_POSITION) {
                listIndex = 0;
            }

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor edit = prefs.edit();
                if (edit != null) {
                    edit.putInt("listIndex", listIndex);

                    // Player state and current track are written only when a playlist exists; the
                    // list position is saved regardless.
                    if (playlist != null) {
                        // Save the player state
                        edit.putString("playerState", playlist.playbackState.name());
                        edit.putInt("currentTrack", playlist.currentIndex());
                    }

                    edit.commit();
                }
            }
        }
    }

    /**
     * True when a service is bound and its playlist counts as the same as this one by
     * isSamePlaylist; false when either side is missing.
     */
    private boolean isPlayingThisPlaylist() {
        return (audioService != null && playlist != null) &&
               playlist.isSamePlaylist(audioService.getPlaylist());

    }

    /**
     * From API 23 writing system settings needs a user grant checked at run time; older versions
     * always allow it.
     */
    private boolean canWriteSettings() {
        // SDK 23 is the level where Settings.System.canWrite became available.
        if (Build.VERSION.SDK_INT >= 23) {
            return Settings.System.canWrite(this);
        } else {
            return true;
        }
    }

    /**
     * No TelephonyManager is treated as having telephony; only PHONE_TYPE_NONE reports false,
     * which hides and refuses the ringtone option.
     */
    private boolean hasTelephony() {
        TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager == null || (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * Puts the progress layout on the refresh item when it exists; otherwise remembers the request
     * so onCreateOptionsMenu can apply it.
     */
    private void showRefreshAction() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
            refreshPending = false;
        } else {
            refreshPending = true;
        }
    }

    /**
     * Removes the action view and always clears the pending flag, so a later menu rebuild shows no
     * spinner.
     */
    private void hideRefreshAction() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, (View) null);
        }
        refreshPending = false;
    }

    /**
     * Sync the player bar with the service: enabled and filled from the service when it plays this
     * playlist, or reset to zero times and the no_track title when it does not.
     */
    private void updatePlayerUi() {
        // Configure the seek bar
        progressBar = (SeekBar)this.findViewById(R.id.seekbar);
        // Seek bar is looked up on every call; without it nothing below runs.
        if (progressBar != null) {
            // Only the service's playback of this playlist drives the bar; another playlist's
            // playback shows as idle here.
            if (audioService != null && isPlayingThisPlaylist()) {
                progressBar.setEnabled(true);
                if (audioService.isPrepared()) {
                    // Service is prepared
                    progressBar.setMax(audioService.getDuration());
                    // Title is replaced only when the view was never found or it shows no_track,
                    // so text set by a now-playing broadcast is kept.
                    if (trackTitleView == null || (statusText == null || statusText.equals(getString(R.string.no_track)))) {
                        setTrackTitle(audioService.getTitle());
                    }

                    int currentTime = audioService.getPosition();
                    // -1 position means not known; it shows 0:00 with the bar at zero.
                    if (currentTime != -1) {
                        progressBar.setProgress(currentTime);
                        setCurrentTimeText(TimeFormat.format(currentTime));
                    } else {
                        progressBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }

                    int totalTimeMillis = audioService.getDuration();
                    if (totalTimeMillis != -1) {
                        setTotalTimeText(TimeFormat.format(totalTimeMillis));
                    } else {
                        setTotalTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        // Starts the one-second refresh loop; progressUpdater posts itself again
                        // while the service keeps playing.
                        progressBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    // Service is not yet prepared
                    progressBar.setProgress(0);
                }
                // A new listener replaces the old on each call; only user drags act, and the
                // service seeks only while it still plays this playlist.
                progressBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // Changes made in code, such as setProgress from the updater, have
                        // fromUser false and are ignored here.
                        if (fromUser && audioService != null) {
                            // Seek the service to this position in the track
                            if (isPlayingThisPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTimeText(TimeFormat.format(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                        // Do nothing
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                        // Do nothing
                    }
                });
                // Button state follows the service's actual playing flag.
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                // Idle layout: disabled bar, zero times, no_track title, blinking stopped and rows
                // refreshed so no row shows as playing.
                progressBar.setEnabled(false);
                progressBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));

                stopBlink();

                // Relies on playlistView from onCreate.
                RecyclerView.Adapter adapter = playlistView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Hands the activity playlist to the manager through its static setter, then starts its SAVE
     * action on the shared playlist file; the saved broadcast needs no handling here.
     */
    private void savePlaylist() {
        Intent intent = new Intent(
            "com.mivorio.dev733682.app835404.Audio368319.PlaylistManager.action.SAVE",
            null,
            this,
            Audio368319_PlaylistManager.class
        );
        intent.putExtra("com.mivorio.dev733682.app835404.PlaylistManager.extra.FILENAME", "Audio368319_playlist.json");
        // Set just before startService so the manager saves this exact instance.
        Audio368319_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Stops blinking and forces the time visible, so it is not left hidden at a blink's off step.
     */
    private void stopBlink() {
        // Needs both the timer and the view; without the view the visibility cannot be restored.
        if (blinkTimer != null && currentTimeView != null) {
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Screen settings for the base activity: toolbar on, no custom window colour, not a detail
     * screen.
     */
    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // Whether the parent screen can be reached is decided by the shared navigation helper.
        return navigationHelper.canReachParent(this, "material");
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Parent class names come from a string array resource.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Static, so every instance of this activity shares one helper.
     */
    private static MivorioActivity.NavigationHelper navigationHelper = new MivorioActivity.NavigationHelper();

    /**
     * Saves the track info dialog state and texts, the refresh flags and the status text under
     * keys that onCreate reads back.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Save track info dialog data
        if (pendingTrackItem != null) {
            // Stored only while a fetch is pending; onCreate treats its presence as track info
            // still pending.
            outState.putParcelable("GettingTrackInfo", pendingTrackItem);
        }
        // Stored even when null, so a restored instance matches the one that saved it.
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // Scroll is read from the live dialog view only while it is showing; otherwise the last
        // stored offset is not saved.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        // The spinner request and menu flags must survive so the rebuilt menu matches the old one.
        outState.putBoolean("StartProgressWhenActionReady", refreshPending);
        outState.putBoolean("NeedRefreshAction", needRefresh);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Main layout holds the list, the ad container and the stub for the player bar.
     */
    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Setup order: inflate the player bar and wire its buttons, set up the list, restore saved
     * state, read the autoplay request, then build or load the playlist, load ads, record rotation
     * and apply theme colours.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Initialize the activity
        super.onCreate(savedInstanceState);

        // Get communications services
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        // Customize the base activity
        setToolbarTitle(R.string.Audio368319_activity_title);

        // Configure the player bar
        ViewStub stub = (ViewStub)this.findViewById(R.id.music_controls);
        // The stub is inflated with the music controls layout; if inflation yields nothing, the
        // stub is hidden.
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // NO_ID keeps whatever id the layout gives its root, so onToolbarSwatchReady can find
            // it by R.id.music_controls.
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // The activity is the click listener for every control; onClick tells them apart by view
        // id.
        playButton = (ImageButton)this.findViewById(R.id.play);
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        pauseButton = (ImageButton)this.findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        ImageButton imageButton = (ImageButton)this.findViewById(R.id.prev);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }

        imageButton = (ImageButton)this.findViewById(R.id.next);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }

        imageButton = (ImageButton)this.findViewById(R.id.indicator_shuffle);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }

        imageButton = (ImageButton)this.findViewById(R.id.indicator_repeat);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }

        // Configure the list
        playlistView = (RecyclerView)findViewById(R.id.recycler);
        // Fixed size lets the list skip relayout of itself when row content changes.
        playlistView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        playlistView.setLayoutManager(layoutManager);

        // -1 marks the label resource as not yet read.
        if (appLabelRes == -1) {
            appLabelRes = AppInfo.getLabelRes(this);
        }

        // Restore the saved instance, if applicable
        boolean trackInfoPending;
        // Restoring state here, before the playlist code below, lets the track info flags choose
        // the load age.
        if (savedInstanceState != null) {
            // Restore instance data
            trackInfoPending = savedInstanceState.getBoolean("ShowingTrackInfo");
            // trackInfoPending starts from the showing flag and may be raised again below by a
            // pending fetch.
            showingTrackInfo = trackInfoPending;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            // A saved pending item means a fetch was interrupted, which forces a fresh playlist
            // load below.
            pendingTrackItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackItem != null) {
                trackInfoPending = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // Puts the saved status text back on the title view.
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            // Restores the spinner request and menu flags that onCreateOptionsMenu reads.
            refreshPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            trackInfoPending = false;
        }

        // Check if we need to auto-start a track
        Intent intent = getIntent();
        // AutoPlayTrack is -1 when the extra is absent, which means no autoplay.
        if (intent != null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
        }
        // The first-track request is never set here; it starts off on every create.
        autoPlayFirst = false;

        // Check if we have a saved playlist
        if (!Audio368319_PlaylistManager.isLoadingOrExpanding(this)) {
            // Manager idle: check the resource arrays for expandable tracks to choose between
            // loading and building.
            playlistExpandable = Playlist.hasExpandableTracks(
                this,
                R.array.Audio368319_track_types,
                R.array.Audio368319_track_files
            );
            // Expandable playlists are loaded from the saved file by the manager service rather
            // than built here.
            if (playlistExpandable) {
                // Service may need refresh this time
                needRefresh = true;

                // Try to re-load the saved playlist
                long maxAgeMillis = 24 * 60 * 60 * 1000L;
                // 24 * 60 * 60 * 1000 = 86,400,000 ms, one day; with track info showing or pending
                // the limit drops to 0.
                if (showingTrackInfo || trackInfoPending) {
                    maxAgeMillis = 0;
                }
                // The playlist arrives later through PlaylistManagerReceiver, so playlist stays
                // null until then.
                startPlaylistLoad(maxAgeMillis);
            } else {
                // No expandable items, just build the playlist
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                // The storage key matches the one expandPlaylist uses.
                builder.storageKey = "Audio368319/playlist_835404_733682_368319";
                // Non-expandable playlists are built here from the resource arrays, ready before
                // the list is refreshed.
                builder = builder.withResources(
                    this,
                    R.array.Audio368319_track_files,
                    R.array.Audio368319_track_titles,
                    R.array.Audio368319_track_descriptions,
                    R.array.Audio368319_track_types
                );
                builder.expansionMode = Playlist.ExpansionMode.AUTOMATIC;
                builder.shuffleMode = getShuffleMode();
                builder.repeatMode = getRepeatMode();
                builder.playlistId = getClass().getName();
                // Modes come from preferences, so the new playlist starts in the saved shuffle and
                // repeat state.
                playlist = builder.build();

                // Build the adapter and update the view
                refreshPlaylistView();
            }
        } else {
            // Playlist manager is aleady busy,
            // don't start another download
            if (savedInstanceState == null) {
                // On a fresh start the manager is already busy, so only the flags are set; on
                // recreation they came from saved state.
                playlistExpandable = Playlist.hasExpandableTracks(
                    this,
                    R.array.Audio368319_track_types,
                    R.array.Audio368319_track_files
                );
                // Refresh item is offered exactly when the playlist is expandable.
                needRefresh = playlistExpandable;
            }
            // An expansion already running shows the spinner, as one started from here would.
            if (Audio368319_PlaylistManager.isExpanding(this)) {
                // Show the spinning refresh action
                showRefreshAction();
            }
        }

        // Use the music stream for the volume keys
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Now load the ads
        LinearLayout adLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
        // Banner goes into the content ad layout; onDelayedAdLoad repeats the same call.
        AdManager.loadBanner(this, adLayout);
        // Rotation comes from the default display of the window manager.
        WindowManager windowManager = (WindowManager)this.getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        // Display may be null, leaving rotation at -1.
        if (display != null) {
            rotation = display.getRotation();
        }

        // Apply theme colors
        applyThemeColors(-1);
    }

    /**
     * Loads the banner again into the same container once a delayed ad load fires.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        // Now load the ads
        LinearLayout adLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdManager.loadBanner(this, adLayout);
    }

    /**
     * Handles activity results.
     *
     * @param requestCode The integer request code originally supplied
     *                    to startActivityForResult(), allowing you to identify who this
     *                    result came from.
     * @param resultCode The integer result code returned by the child activity through its setResult().
     * @param data An Intent, which can return result data to the caller (various data can be
     *                    attached to Intent "extras").
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 50 is the code requestSettingsPermission uses; the result code is ignored and the
        // permission checked directly.
        if (requestCode == 50) {
            // Only a granted write-settings permission continues the flow; a refusal drops the
            // pending request.
            if (canWriteSettings()) {
                // Continues only with both values set, moving on to the storage permission step.
                if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
                    requestStorageThenSetSound(pendingRequestCode, pendingTrackIndex);
                }
            } else {
                // Clear previous request
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }

        // Other request codes, and 50 too, still reach the base class.
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Dispatches player bar clicks by view id: transport actions go to the service as intents,
     * mode indicators change shuffle or repeat with a toast.
     */
    @Override
    public void onClick(View view) {
        // Handle button clicks
        if (view == null) {
            return;
        }

        // A null view was dropped above, so its id is safe to read here.
        int id = view.getId();
        if (id == R.id.play) {
            // Play requires a bound service; with none the click is ignored.
            if (audioService != null) {
                // Play always hands the service this playlist first, so it starts playing this
                // screen's tracks.
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;
                Intent intent = new Intent(
                    audioService.getActionPlay(),
                    null,
                    this,
                    audioService.getClass()
                );
                // Starts from the playlist's current index, or 0 without a playlist.
                intent.putExtra(
                    "com.mivorio.dev733682.app835404.extra.TRACK_INDEX",
                    (playlist != null) ? playlist.currentIndex() : 0
                );
                // Player type 0 is the same value onStart and the cache-and-play intent send.
                intent.putExtra("com.mivorio.dev733682.app835404.extra.PLAYER_TYPE", 0);
                startService(intent);
            }
        } else if (id == R.id.pause) {
            if (audioService != null) {
                // Pause and stop go to the service regardless of which playlist it plays.
                Intent pauseIntent = new Intent(audioService.getActionPause(), null, this, audioService.getClass());
                startService(pauseIntent);
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                Intent stopIntent = new Intent(audioService.getActionStop(), null, this, audioService.getClass());
                startService(stopIntent);
            }
        } else if (id == R.id.prev) {
            // While the service plays this playlist, previous goes to the service.
            if (isPlayingThisPlaylist()) {
                Intent intent = new Intent(audioService.getActionPrevious(), null, this, audioService.getClass());
                startService(intent);
            } else if (playlist != null) {
                playlist.playPrevious();
                RecyclerView.Adapter adapter = playlistView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                String toastText = getString(R.string.error_no_playlist);
                Toast.makeText(this, toastText, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.next) {
            if (isPlayingThisPlaylist()) {
                Intent intent = new Intent(audioService.getActionNext(), null, this, audioService.getClass());
                startService(intent);
            } else if (playlist != null) {
                // Next moves the local cursor with the MANUAL reason when the service plays
                // something else.
                playlist.advance(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = playlistView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                String toastText = getString(R.string.error_no_playlist);
                Toast.makeText(this, toastText, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.indicator_shuffle) {
            // Toggle the shuffle mode
            Playlist.ShuffleMode mode = getShuffleMode();
            // Toggles between SEQUENTIAL and SHUFFLE, toasting the new state.
            if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                mode = Playlist.ShuffleMode.SHUFFLE;
                setShuffleMode(mode, getString(R.string.audio_shuffle_is_on));
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
                setShuffleMode(mode, getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
            // Cycle the repeat mode
            Playlist.RepeatMode mode = getRepeatMode();
            // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, toasting each step.
            switch (mode) {
                case OFF:
                    mode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(mode, getString(R.string.repeating_current_song));
                    break;

                case ONE_TRACK:
                    mode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(mode, getString(R.string.repeating_all_songs));
                    break;

                case ALL_TRACKS:
                    mode = Playlist.RepeatMode.OFF;
                    setRepeatMode(mode, getString(R.string.repeat_is_off));
                    break;
            }
        }
    }

    /**
     * Negative indexes from the adapter are ignored; others play at once.
     */
    @Override
    public void onTrackClick(int index) {
        // Handle main-screen play requests
        if (index < 0) {
            return;
        }
        playTrackAt(index);
    }

    /**
     * Builds the track's menu with the group id as the action and the item id as the track index;
     * onContextItemSelected reads both back.
     */
    @Override
    public void onTrackContextMenu(ContextMenu menu, int trackIndex) {
        // Make sure there is something to show
        if (playlist == null || !playlist.isValidIndex(trackIndex)) {
            return;
        }

        // Configure the menu header
        AudioItem track = playlist.getItem(trackIndex);
        // A track found gets its title as header and the info item (group 6); otherwise a generic
        // header is used.
        if (track != null) {
            menu.setHeaderTitle(track.title);
            // Group 6 opens the track info flow.
            menu.add(6, trackIndex, Menu.NONE, R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        // Build the menu items
        if (ringtoneEnabled && hasTelephony()) {
            // Groups 1 to 4 are ringtone, notification, alarm and share; ringtone also needs
            // telephony.
            menu.add(1, trackIndex, Menu.NONE, R.string.audio_context_menu_ringtone);
        }
        if (notificationEnabled) {
            menu.add(2, trackIndex, Menu.NONE, R.string.audio_context_menu_notification_sound);
        }
        if (alarmEnabled) {
            menu.add(3, trackIndex, Menu.NONE, R.string.audio_context_menu_alarm_sound);
        }
        if (shareEnabled) {
            menu.add(4, trackIndex, Menu.NONE, R.string.audio_context_menu_share);
        }

        // Cache and playback actions, each only where onContextItemSelected acts on it
        if (track != null) {
            // Only remote, non-live tracks can be cached or downloaded (groups 11 and 12).
            boolean cacheable = track.isRemote() && !track.source.isLive();
            if (cacheable) {
                menu.add(11, trackIndex, Menu.NONE, R.string.audio_context_menu_cache_and_play);
                menu.add(12, trackIndex, Menu.NONE, R.string.audio_context_menu_download);
            }
            if (audioCacheService != null) {
                // Cancel (group 13) appears only while the track's download is queued or running.
                CacheItem.CacheState state = audioCacheService.getCacheItem(track.uri).state;
                if (state == CacheItem.CacheState.QUEUED || state == CacheItem.CacheState.DOWNLOADING) {
                    menu.add(13, trackIndex, Menu.NONE, R.string.audio_context_menu_cancel_download);
                }
            }
            // Play (group 14) is offered for every known track.
            menu.add(14, trackIndex, Menu.NONE, R.string.audio_context_menu_play);
            // Pause and stop (groups 16, 17) need the service to be playing this playlist with the
            // track playable.
            boolean playable = isPlayingThisPlaylist() && playlist.isPlayableAt(trackIndex);
            if (playable) {
                menu.add(16, trackIndex, Menu.NONE, R.string.audio_context_menu_pause);
                menu.add(17, trackIndex, Menu.NONE, R.string.audio_context_menu_stop);
            }
            // Restart (group 18) also appears when only the cache service is bound, since it can
            // still reset the stored progress.
            if (playable || audioCacheService != null) {
                menu.add(18, trackIndex, Menu.NONE, R.string.audio_context_menu_restart);
            }
            // Remove from cache (group 19): with the service bound it asks isCached; otherwise it
            // falls back to the cacheable test.
            if (audioCacheService != null ? audioCacheService.isCached(track.uri) : cacheable) {
                menu.add(19, trackIndex, Menu.NONE, R.string.audio_context_menu_remove_from_cache);
            }
        }
    }

    /**
     * Acts on the context menu item: group id chooses the action, item id gives the track index.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Check for invalid task
        int trackIndex = item.getItemId();
        // Item id -1 marks an item that is not a track entry; the base class handles it.
        if (trackIndex == -1) {
            // This wasn't a context menu.
            return super.onContextItemSelected(item);
        }

        // Start task
        Intent intent = null;
        String nowPlayingText = "";
        String toastText = "";
        // Groups set in onTrackContextMenu; unknown groups go to the base class.
        switch (item.getGroupId()) {
            // Setting a sound runs as a chain: write-settings permission if needed, then storage
            // permission, then SetRingtoneService.
            case 1:
                if (ringtoneEnabled) {
                    // E.g. track 5 on API 23 without the grant: requestSettingsPermission(1, 5),
                    // settings screen, onActivityResult(50), requestStorageThenSetSound(1, 5),
                    // then setRingtoneOfType.
                    if (canWriteSettings()) {
                        requestStorageThenSetSound(1, trackIndex);
                    } else {
                        requestSettingsPermission(1, trackIndex);
                    }
                    return true;
                }
                break;

            case 2:
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        requestStorageThenSetSound(2, trackIndex);
                    } else {
                        requestSettingsPermission(2, trackIndex);
                    }
                    return true;
                }
                break;

            case 3:
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        requestStorageThenSetSound(3, trackIndex);
                    } else {
                        requestSettingsPermission(3, trackIndex);
                    }
                    return true;
                }
                break;

            // Share builds listening text for the chosen track and opens a plain-text send
            // chooser.
            case 4:
                if (shareEnabled) {
                    // Start sharing intent
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(trackIndex);
                        if (audioItem != null) {
                            // Format if from audio item
                            nowPlayingText = buildListeningText(audioItem);

                            // Configure the default title if necessary
                            if (nowPlayingText.length() == 0) {
                                // Empty text falls back to listening_to formatted with the app
                                // label.
                                nowPlayingText = getString(R.string.listening_to, AppInfo.getLabel(this, appLabelRes));
                            }

                            // Plain-text ACTION_SEND lets any sharing app receive the text.
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
                        } else {
                            toastText = getString(R.string.error_could_not_get_selected_item);
                            Toast.makeText(this, toastText, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        toastText = getString(R.string.error_no_playlist);
                        Toast.makeText(this, toastText, Toast.LENGTH_LONG).show();
                    }

                    // Launch the intent
                    if (intent != null) {
                        startActivity(intent);
                        return true;
                    }
                }
                break;

            // Cache and play: builds a play intent for AudioService, wraps it in a PendingIntent,
            // and has the cache service fire it after the download.
            case 11:  // Cache the track
                // Start the async download
                if (playlist != null) {
                    AudioItem track = playlist.getItem(trackIndex);
                    if (track != null && track.isRemote() && !track.source.isLive()) {
                        // IdGenerator gives each PendingIntent its own request code, so intents
                        // differing only in extras are not merged into one.
                        int requestId = IdGenerator.nextId();

                        // Create play pending intent
                        Intent playIntent = new Intent(
                            "com.mivorio.dev733682.app835404.audio.action.PLAY",
                            null,
                            this,
                            AudioService.class
                        );
                        // Play intent carries index, player type, playlist id and manager prefix
                        // so the service can find this track later.
                        playIntent.putExtra("com.mivorio.dev733682.app835404.extra.TRACK_INDEX", trackIndex);
                        playIntent.putExtra("com.mivorio.dev733682.app835404.extra.PLAYER_TYPE", 0);
                        if (playlist != null) {
                            playIntent.putExtra("com.mivorio.dev733682.app835404.extra.PLAYLIST_ID", playlist.id);
                        }
                        // Manager prefix lets the service address this playlist's manager.
                        playIntent.putExtra("com.mivorio.dev733682.app835404.extra.PLAYLIST_MANAGER_PREFIX", Audio368319_PlaylistManager.getPrefix());
                        String trackTitle = track.title;
                        if (trackTitle != null && !trackTitle.isEmpty()) {
                            playIntent.putExtra("com.mivorio.dev733682.app835404.extra.TITLE", trackTitle);
                        }

                        // A second PendingIntent for loading the saved playlist file is nested
                        // inside the play intent.
                        Intent loadIntent = Audio368319_PlaylistManager.createLoadIntent(
                                this,
                                "Audio368319_playlist.json"
                        );
                        // Nested load intent gets its own request code from IdGenerator.
                        playIntent.putExtra(
                                "com.mivorio.dev733682.app835404.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(
                                        this,
                                        IdGenerator.nextId(),
                                        loadIntent,
                                        0
                                )
                        );

                        // Create pending intent
                        PendingIntent pendingIntent = PendingIntent.getService(
                            this,
                            requestId,
                            playIntent,
                            0
                        );
                        // A null PendingIntent shows an error toast instead.
                        if (pendingIntent != null) {
                            // A bound cache service starts the download directly; otherwise the
                            // service is started with DOWNLOAD and autoplay extras.
                            if (audioCacheService != null) {
                                audioCacheService.startDownload(
                                    track.uri,
                                    false,
                                    true,
                                    pendingIntent
                                );
                            } else {
                                // Create the async download task
                                Intent startIntent = new Intent(
                                    "com.mivorio.dev733682.app835404.AudioCache.action.DOWNLOAD",
                                    null,
                                    getApplicationContext(),
                                    AudioCacheService.class
                                );
                                startIntent.putExtra("com.mivorio.dev733682.app835404.extra.FROM_URI", track.uri);
                                startIntent.putExtra("com.mivorio.dev733682.app835404.extra.AUTOPLAY", true);
                                startIntent.putExtra("com.mivorio.dev733682.app835404.extra.AUTOPLAY_INTENT", pendingIntent);
                                startService(startIntent);
                            }

                            // Returns true after either download path.
                            return true;
                        } else {
                            // Could not build pending intent
                            String errorText = getString(R.string.error_unable_to_start_audio_service);
                            Toast.makeText(this, errorText, Toast.LENGTH_LONG).show();
                            return true;
                        }

                    }
                }
                break;

            // Download only: the same two paths as above, with autoplay false.
            case 12:
                // Start the async download
                if (playlist != null) {
                    AudioItem track = playlist.getItem(trackIndex);
                    if (track != null && track.isRemote() && !track.source.isLive()) {
                        // Bound service queues the download; otherwise a DOWNLOAD intent starts
                        // the service.
                        if (audioCacheService != null) {
                            // Queue the download
                            audioCacheService.download(track.uri);
                        } else {
                            // Create the async download task
                            Intent downloadIntent = new Intent(
                                "com.mivorio.dev733682.app835404.AudioCache.action.DOWNLOAD",
                                null,
                                getApplicationContext(),
                                AudioCacheService.class
                            );
                            downloadIntent.putExtra("com.mivorio.dev733682.app835404.extra.FROM_URI", track.uri);
                            downloadIntent.putExtra("com.mivorio.dev733682.app835404.extra.AUTOPLAY", false);
                            startService(downloadIntent);
                        }
                        return true;
                    }
                }
                break;

            // Cancel needs a bound cache service; there is no intent fallback.
            case 13:
                // Cancel the download
                if (playlist != null && audioCacheService != null) {
                    AudioItem track = playlist.getItem(trackIndex);
                    if (track != null) {
                        audioCacheService.cancelDownload(track.uri);
                        return true;
                    }
                }
                break;

            // Groups 14 and 15 both play the track through playTrackAt.
            case 14:
            case 15:
                playTrackAt(trackIndex);
                return true;

            // Pause acts only while the service plays this playlist and the track is playable;
            // otherwise it breaks, and the final return true still marks the item handled.
            case 16:  // Pause the track
                // Declared once here and reused by the stop and restart cases, which share the
                // switch's scope.
                boolean playingThisPlaylist = false;
                if (audioService != null && playlist != null) {
                    playingThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    if (playingThisPlaylist && playlist.isPlayableAt(trackIndex)) {
                        // Apply the task
                        audioService.startIndex = 0;
                        audioService.setAutoStart(false);
                        Intent pauseIntent = new Intent(
                            audioService.getActionPause(),
                            null,
                            this,
                            audioService.getClass()
                        );
                        startService(pauseIntent);
                        return true;
                    }
                }
                break;

            case 17:  // Stop the track
                playingThisPlaylist = false;
                if (audioService != null && playlist != null) {
                    playingThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    if (playingThisPlaylist && playlist.isPlayableAt(trackIndex)) {
                        // Apply the task
                        audioService.startIndex = 0;
                        audioService.setAutoStart(false);
                        Intent stopIntent = new Intent(audioService.getActionStop(), null, this, audioService.getClass());
                        startService(stopIntent);
                        return true;
                    }
                }
                break;

            // Restart: seeks the service to 0 while it plays this playlist, and resets the track's
            // cached progress to 0 in both cases when the cache service is bound.
            case 18:  // Reset the track
                playingThisPlaylist = false;
                boolean included = false;
                if (audioService != null && playlist != null) {
                    playingThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());

                    // The playing case seeks the service and resets the cache progress; the other
                    // case can only reset the progress.
                    if (playingThisPlaylist && playlist.isPlayableAt(trackIndex)) {
                        // Apply the task
                        audioService.startIndex = 0;
                        audioService.setAutoStart(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            audioCacheService.updateProgress(playlist.uriAt(trackIndex), 0);
                        }
                        included = true;
                    } else {
                        // Reset the cache
                        if (audioCacheService != null) {
                            // Without a bound cache service this case changes nothing, so included
                            // stays false.
                            audioCacheService.updateProgress(playlist.uriAt(trackIndex), 0);
                            included = true;
                        }
                    }

                    // Rows are refreshed only when something changed and the adapter exists.
                    if (included) {
                        RecyclerView.Adapter adapter = playlistView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                            return true;
                        }
                    }
                }
                break;

            // Delete the cached file directly or through a DELETE intent when the service is not
            // bound.
            case 19:  // Delete the cached file
                if (playlist != null) {
                    AudioItem track = playlist.getItem(trackIndex);
                    if (track != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteFile(track.uri);
                        } else {
                            Intent deleteIntent = new Intent(
                                "com.mivorio.dev733682.app835404.AudioCache.action.DELETE",
                                null,
                                getApplicationContext(),
                                AudioCacheService.class
                            );
                            deleteIntent.putExtra("com.mivorio.dev733682.app835404.extra.FROM_URI", track.uri);
                            startService(deleteIntent);
                        }
                        return true;
                    }
                }
                break;

            // Track info: saves the track and shows progress dialog 3; onPrepareDialog(3) starts
            // the fetch.
            case 6:
                if (playlist != null) {
                    AudioItem track = playlist.getItem(trackIndex);
                    if (track != null) {
                        // Remember selected item, the metadata task starts when the dialog is prepared
                        pendingTrackItem = track;
                        showDialog(3);
                    }
                }
                // Returns true even when no track was found.
                return true;

            default:
                return super.onContextItemSelected(item);
        }

        // Breaking cases land here and count as handled.
        return true;
    }

    /**
     * Dialog 2 copies the track info fields into its view; dialog 3 starts the fetch whose
     * callbacks later swap it for dialog 2.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        // Configure track info dialog
        super.onPrepareDialog(id, dialog);

        // Id 2 is the track info dialog, id 3 the progress dialog.
        if (id == 2) {
            // Nothing to fill unless the dialog should be showing and its view has been inflated.
            if (!showingTrackInfo || trackInfoView == null) {
                return;
            }

            // Configure the title
            TextView titleView = (TextView)trackInfoView.findViewById(R.id.title_text);
            if (titleView != null) {
                // An empty title shows the track_has_no_title string instead.
                titleView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
            }

            // Configure the artist
            View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
            View artistLine = trackInfoView.findViewById(R.id.artist_line);
            TextView artistText = (TextView)trackInfoView.findViewById(R.id.artist_text);
            // Each section here follows one rule: non-empty text shows heading, divider and text;
            // null or empty text hides all three.
            if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                if (artistHeading != null) {
                    artistHeading.setVisibility(View.VISIBLE);
                }
                if (artistLine != null) {
                    artistLine.setVisibility(View.VISIBLE);
                }
                if (artistText != null) {
                    artistText.setText(trackInfoArtist);
                    artistText.setVisibility(View.VISIBLE);
                }
            } else {
                if (artistHeading != null) {
                    artistHeading.setVisibility(View.GONE);
                }
                if (artistLine != null) {
                    artistLine.setVisibility(View.GONE);
                }
                if (artistText != null) {
                    artistText.setVisibility(View.GONE);
                }
            }

            // Configure the album
            View albumHeading = trackInfoView.findViewById(R.id.album_heading);
            View albumLine = trackInfoView.findViewById(R.id.album_line);
            TextView albumText = (TextView)trackInfoView.findViewById(R.id.album_text);
            if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                if (albumHeading != null) {
                    albumHeading.setVisibility(View.VISIBLE);
                }
                if (albumLine != null) {
                    albumLine.setVisibility(View.VISIBLE);
                }
                if (albumText != null) {
                    albumText.setText(trackInfoAlbum);
                    albumText.setVisibility(View.VISIBLE);
                }
            } else {
                if (albumHeading != null) {
                    albumHeading.setVisibility(View.GONE);
                }
                if (albumLine != null) {
                    albumLine.setVisibility(View.GONE);
                }
                if (albumText != null) {
                    albumText.setVisibility(View.GONE);
                }
            }

            // Configure the year
            View yearHeading = trackInfoView.findViewById(R.id.year_heading);
            View yearLine = trackInfoView.findViewById(R.id.year_line);
            TextView yearText = (TextView)trackInfoView.findViewById(R.id.year_text);
            if (trackInfoYear != null && trackInfoYear.length() > 0) {
                if (yearHeading != null) {
                    yearHeading.setVisibility(View.VISIBLE);
                }
                if (yearLine != null) {
                    yearLine.setVisibility(View.VISIBLE);
                }
                if (yearText != null) {
                    yearText.setText(trackInfoYear);
                    yearText.setVisibility(View.VISIBLE);
                }
            } else {
                if (yearHeading != null) {
                    yearHeading.setVisibility(View.GONE);
                }
                if (yearLine != null) {
                    yearLine.setVisibility(View.GONE);
                }
                if (yearText != null) {
                    yearText.setVisibility(View.GONE);
                }
            }

            // Configure the stream status
            View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
            View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
            TextView shoutcastText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
            if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                if (shoutcastHeading != null) {
                    shoutcastHeading.setVisibility(View.VISIBLE);
                }
                if (shoutcastLine != null) {
                    shoutcastLine.setVisibility(View.VISIBLE);
                }
                if (shoutcastText != null) {
                    shoutcastText.setText(trackInfoShoutcast);
                    shoutcastText.setVisibility(View.VISIBLE);
                }
            } else {
                if (shoutcastHeading != null) {
                    shoutcastHeading.setVisibility(View.GONE);
                }
                if (shoutcastLine != null) {
                    shoutcastLine.setVisibility(View.GONE);
                }
                if (shoutcastText != null) {
                    shoutcastText.setVisibility(View.GONE);
                }
            }

            // Configure the description
            View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
            View descriptionLine = trackInfoView.findViewById(R.id.description_line);
            TextView descriptionText = (TextView)trackInfoView.findViewById(R.id.description_text);
            // Scroll position is restored only in the description branch.
            if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                if (descriptionHeading != null) {
                    descriptionHeading.setVisibility(View.VISIBLE);
                }
                if (descriptionLine != null) {
                    descriptionLine.setVisibility(View.VISIBLE);
                }
                if (descriptionText != null) {
                    descriptionText.setText(trackInfoDescription);
                    descriptionText.setVisibility(View.VISIBLE);

                    // Scrolling is posted rather than done now, so it runs after the current setup
                    // returns and the new text is in place.
                    final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                    if (scrollView != null) {
                        scrollView.post(new Runnable() {
                            @Override
                            public void run() {
                                scrollView.scrollTo(0, trackInfoScrollY);
                            }
                        });
                    }

                }
            } else {
                if (descriptionHeading != null) {
                    descriptionHeading.setVisibility(View.GONE);
                }
                if (descriptionLine != null) {
                    descriptionLine.setVisibility(View.GONE);
                }
                if (descriptionText != null) {
                    descriptionText.setVisibility(View.GONE);
                }
            }
        } else if (id == 3) {
            // Start metadata task
            final AudioItem item = pendingTrackItem;
            // A null pending track posts removal of the progress dialog and a no_current_track
            // toast.
            if (item != null) {
                // Live tracks fetch stream info unless the uri matches lastBadHtml, in which case
                // info shows without stream details.
                if (item.source.isLive()) {
                    // Save reference to the pending track info
                    if (isDifferentFromLastBad(item.uri)) {
                        // Held so onSaveInstanceState can keep the fetch pending across
                        // recreation.
                        pendingTrackItem = item;
                        // Only the stream callback is used for live tracks; it goes through
                        // showTrackInfo, which posts the dialog switch.
                        MetadataTaskListener listener = new MetadataTaskListener() {
                            public void MetadataReady(StreamInfo stream) {
                                showTrackInfo(item, stream);
                            }
                            public void MetadataReady(AudioMetadata metadata) {
                            }
                            public void MetadataError(Exception e) {
                                // Errors are posted to the handler, which removes the progress
                                // dialog, clears the pending track and shows a long toast.
                                Audio368319.this.handler.post(new Runnable() {
                                    public void run() {
                                        Audio368319.this.removeDialog(3);
                                        pendingTrackItem = null;
                                        String error = getString(R.string.getting_track_info_error);
                                        Toast.makeText(Audio368319.this, error, Toast.LENGTH_LONG).show();
                                    }
                                });
                            }
                        };

                        // Task stored so cancelling the progress dialog can cancel it.
                        RemoteTrackInfoTask infoTask = new RemoteTrackInfoTask(listener);
                        trackInfoTask = infoTask;
                        infoTask.execute(new String[]{item.uri});
                    } else {
                        // Show the track info without stream details
                        showTrackInfo(item, StreamInfo.none());
                    }
                } else {
                    // Save the pending track
                    pendingTrackItem = item;

                    // Run the metadata task
                    MetadataTaskListener listener = new MetadataTaskListener() {
                        // Stream info is not expected for non-live tracks.
                        public void MetadataReady(final StreamInfo stream) {
                            // Shown by another listener
                        }
                        // Fields are written in the callback, while the dialog switch is posted to
                        // the handler.
                        public void MetadataReady(final AudioMetadata metadata) {
                            // Show data
                            trackInfoTitle = metadata.getTitle();
                            trackInfoAlbum = metadata.getAlbum();
                            trackInfoArtist = metadata.getArtist();
                            trackInfoYear = metadata.getYear();
                            trackInfoDescription = metadata.getDescription();
                            trackInfoShoutcast = "";
                            // The posted runnable removes the progress dialog, resets scroll to
                            // the top and shows dialog 2.
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    public void run() {
                                        removeDialog(3);
                                        trackInfoScrollY = 0;
                                        showingTrackInfo = true;
                                        showDialog(2);
                                    }
                                });
                            }
                        }

                        // Error clears the task and the pending track before the posted toast.
                        public void MetadataError(final Exception e) {
                            // Cancel the dialog
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    public void run() {
                                        removeDialog(3);

                                        // Display error message
                                        String error = getString(R.string.getting_track_info_error);
                                        Toast.makeText(Audio368319.this, error, Toast.LENGTH_LONG).show();
                                    }
                                });
                            }
                        }
                    };

                    // Run the asset task for local tracks
                    if (item.isLocal()) {
                        // Local tracks are read from app assets through an asset file descriptor.
                        LocalMetadataTask localTask = new LocalMetadataTask(listener);
                        trackInfoTask = localTask;

                        // Path is folder plus "/" plus uri when the playlist has a folder, e.g.
                        // "audio" and "a.mp3" give "audio/a.mp3".
                        try {
                            // Get the file location
                            String trackFileName = item.uri;
                            String parentFolder = playlist.folder;
                            // An empty folder string leaves the path as the bare uri.
                            if (parentFolder != null && !"".equals(parentFolder)) {
                                trackFileName = parentFolder + "/" + trackFileName;
                            }

                            // Open the file
                            AssetManager assetManager = getAssets();
                            // openFd throws IOException for a missing asset, leading to the catch
                            // below.
                            AssetFileDescriptor afd = assetManager.openFd(trackFileName);

                            // Start the metadata retrieval
                            localTask.execute(new AssetFileDescriptor[]{afd});
                        } catch (IOException e) {
                            // On failure the pending state is cleared and the toast includes the
                            // uri.
                            e.printStackTrace();

                            // Cancel the dialog
                            trackInfoTask = null;
                            pendingTrackItem = null;

                            if (handler != null) {
                                handler.post(new Runnable() {
                                    public void run() {
                                        removeDialog(3);

                                        // Display error message
                                        String error = getString(R.string.getting_track_info_error_with_uri, item.uri);
                                        Toast.makeText(Audio368319.this, error, Toast.LENGTH_LONG).show();
                                    }
                                });
                            }
                        }
                    } else {
                        // Other tracks fetch metadata from their remote uri.
                        RemoteMetadataTask remoteTask = new RemoteMetadataTask(listener);
                        trackInfoTask = remoteTask;
                        remoteTask.execute(new String[]{item.uri});
                    }
                }
            } else {
                // Cannot create metadata task
                if (handler != null) {
                    // Posted so the progress dialog is removed after its own preparation ends.
                    handler.post(new Runnable() {
                        public void run() {
                            removeDialog(3);

                            // Display error message
                            String error = getString(R.string.no_current_track);
                            Toast.makeText(Audio368319.this, error, Toast.LENGTH_LONG).show();
                        }
                    });
                }
            }
        }
    }

    /**
     * Builds the dialogs on their first showDialog; they are reused until removeDialog drops them.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case 2:
                // Inflated without a parent; kept in trackInfoView so onPrepareDialog can fill it.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);

                // Both OK and cancel clear showingTrackInfo, so a recreated screen does not show
                // the dialog again.
                return builder.setTitle(R.string.audio_context_menu_track_info)
                              .setView(trackInfoView)
                              .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        // OK only clears the flag; the dialog closes itself.
                                        showingTrackInfo = false;
                                    }
                               })
                               .setOnCancelListener(new DialogInterface.OnCancelListener() {
                                    @Override
                                    public void onCancel(DialogInterface dialog) {
                                        showingTrackInfo = false;
                                    }
                                })
                               .create();
            // Indeterminate progress dialog shown during a fetch.
            case 3:
                // Cancelling it stops the running task and drops the dialog so the next fetch
                // builds a fresh one.
                ProgressDialog dialog = new ProgressDialog(this);
                dialog.setMessage(getString(R.string.getting_track_info));
                dialog.setIndeterminate(true);
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog_) {
                        // With no task running, cancel only dismisses; the pending state and
                        // dialog are left as they are.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            removeDialog(3);
                        }
                    }
                });
                return dialog;
        }

        return super.onCreateDialog(id);
    }

    /**
     * Only the base class restores; onCreate already read the saved values.
     */
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);

    }

    /**
     * Position and player state are saved on every pause.
     */
    @Override
    protected void onPause() {
        super.onPause();
        // Saved after super.onPause, while the list view is still available.
        savePlaybackState();
        retainingInstance = false;
    }

    @Override
    protected void onResume() {
        // Resume the activity
        super.onResume();
    }

    /**
     * Marks that the instance is retained across a configuration change.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Back from stopped: for expandable playlists, reloads ads and refreshes the playlist
     * according to the manager's status.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        // Non-expandable playlists are built from resources and need no refresh.
        if (playlistExpandable) {
            // Reload playlist when it has expired
            AdManager.reload();
            // EXPANDED triggers a new expansion, SAVED a load with a one-day age limit; other
            // statuses do nothing.
            PlaylistStatus status = Audio368319_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                // Expand the playlist again
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                // Reload the playlist
                long maxAgeMillis = 24 * 60 * 60 * 1000L;
                // 24 * 60 * 60 * 1000 = 86,400,000 ms, one day.
                startPlaylistLoad(maxAgeMillis);
            }
        }
    }

    /**
     * Empty override; the base class is not called.
     */
    @Override
    protected void onUserLeaveHint() {
        // Do nothing
    }

    /**
     * Reads the playback mode, binds both services once, registers the three receivers, and syncs
     * the player bar.
     */
    @Override
    protected void onStart() {
        // Connect to the service
        super.onStart();

        // Get current playback mode
        playbackMode = PodcastPreferences.getPlaybackMode(this);

        // Bind to the service
        if (!serviceBound && !serviceBindRequested) {
            // Set before binding so another onStart does nothing until onStop resets it.
            serviceBindRequested = true;
            Intent playbackIntent = new Intent(
                    "com.mivorio.dev733682.app835404.audio.action.START",
                    null,
                    this,
                    AudioService.class
            );
            playbackIntent.putExtra("com.mivorio.dev733682.app835404.extra.PLAYER_TYPE", 0);
            // The START intent with player type 0 binds the playback service; its connection sets
            // audioService.
            bindService(playbackIntent, playbackServiceConnection, Context.BIND_AUTO_CREATE);
            // The cache service binds under the same flag, so both are bound and unbound together.
            bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
        }

        // Create and register broadcast receivers
        if (audioServiceReceiver == null) {
            // Local broadcasts from the playback service: state, now-playing text, position, track
            // change and error.
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev733682.app835404.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.mivorio.dev733682.app835404.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.mivorio.dev733682.app835404.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.mivorio.dev733682.app835404.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.mivorio.dev733682.app835404.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
            }
        }

        // Create and register ringtone receiver
        if (setRingtoneReceiver == null) {
            // Results from SetRingtoneService.
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev733682.app835404.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.mivorio.dev733682.app835404.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
            }
        }

        // Create and register playlist manager receiver
        if (playlistManagerReceiver == null) {
            // Results from the playlist manager: loaded, not loaded, saved, expanded and error.
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev733682.app835404.Audio368319.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.mivorio.dev733682.app835404.Audio368319.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.mivorio.dev733682.app835404.Audio368319.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.mivorio.dev733682.app835404.Audio368319.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.mivorio.dev733682.app835404.Audio368319.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
            }
        }

        // Initialize the UI to match the service
        updatePlayerUi();
    }

    /**
     * Saves the playlist, cancels the cache task, unbinds both services, unregisters the receivers
     * and forgets cached views.
     */
    @Override
    protected void onStop() {
        // Disconnect from the service
        super.onStop();

        // Save the playlist if necessary,
        // might be waiting for load above
        if (playlistExpandable && !Audio368319_PlaylistManager.isSavingOrExpanding(this)) {
            // Skipped while the manager is already saving or expanding.
            savePlaylist();
        }

        // Cancel the cache task
        if (cacheTask != null) {
            // Cancelled so its result is not applied to a stopped screen.
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // Unbind playback service
        if (serviceBound || serviceBindRequested) {
            // A binding still connecting, or one whose service disconnected, is unbound too.
            // serviceBindRequested is reset so the next onStart binds again.
            unbindService(playbackServiceConnection);
            // Both connections are unbound in the same step, mirroring onStart.
            unbindService(cacheServiceConnection);
            // Reset so the next onStart binds again.
            serviceBound = false;
            serviceBindRequested = false;
        }

        // Unregister broadcast receivers
        if (audioServiceReceiver != null) {
            // Each receiver is unregistered and nulled, so onStart creates new ones.
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // Clear UI elements
        trackTitleView = null;
        // With progressBar null, progressUpdater stops posting itself; the next updatePlayerUi
        // finds the bar again.
        progressBar = null;
        // Spinner cleared now; a rebuilt menu will not show it unless requested again.
        hideRefreshAction();
    }

    /**
     * Inflates the menu, shows or removes share, keeps refresh only when needRefresh, and applies
     * any pending spinner request.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Create the options menu
        final MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // Handle share related items
        if (shareMenuEnabled) {
            // Share is forced onto the toolbar with its own icon.
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                item.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // Handle expandable playlist indicator
        if (needRefresh) {
            // Kept for the spinner; refreshPending is applied now that the item exists.
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshPending) {
                showRefreshAction();
            }
        } else {
            // Without refresh, the item is dropped and its reference cleared so the spinner calls
            // do nothing.
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        // Base class gets the inflater and menu; the boolean argument is false.
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Checks the submenu items matching the stored shuffle and repeat modes.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Check the current shuffle mode
        MenuItem menuItem = menu.findItem(R.id.shuffle_mode);
        if (menuItem != null) {
            SubMenu subMenu = menuItem.getSubMenu();
            if (subMenu != null) {
                Playlist.ShuffleMode mode = getShuffleMode();
                // SEQUENTIAL checks the off item; every other mode checks on.
                int checkedId = mode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                MenuItem checkedItem = subMenu.findItem(checkedId);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }

        // Check the current repeat mode
        menuItem = menu.findItem(R.id.repeat_mode);
        if (menuItem != null) {
            SubMenu subMenu = menuItem.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode mode = getRepeatMode();
                // Off is preselected so an unlisted mode still checks an item.
                int checkedId = R.id.repeat_mode_off;
                switch (mode) {
                    case OFF:
                        checkedId = R.id.repeat_mode_off;
                        break;

                    case ONE_TRACK:
                        checkedId = R.id.repeat_mode_single;
                        break;

                    case ALL_TRACKS:
                        checkedId = R.id.repeat_mode_all;
                        break;
                }
                MenuItem checkedItem = subMenu.findItem(checkedId);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Handles menu choices; unhandled ones go to the base class.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        boolean handled = false;
        switch (item.getItemId()) {
            case R.id.shuffle_mode_on:
                // Shuffle items leave handled false, so the base class still sees them after the
                // mode is set.
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

            case R.id.repeat_mode_all:
                // Repeat items act only when a playlist exists.
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;

            case R.id.goto_current_track:
                {
                    // Goto current track only shows the no_current_track toast.
                    Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                    handled = true;
                }
                break;

            case R.id.refresh:
                {
                    // Refresh saves the list position first, then expands the playlist again.
                    savePlaybackState();
                    expandPlaylist();
                    handled = true;
                }
                break;

            case R.id.share:
                // Share what we are listening too
                String nowPlayingText = "";
                // With a prepared service, the text comes from its title and its current item's
                // uri.
                if (audioService != null && audioService.isPrepared()) {
                    // Get current title
                    String title = audioService.getTitle();
                    // The no_track placeholder is never shared as a title.
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        nowPlayingText = getString(R.string.listening_to, title);
                    }

                    // A shareable current item adds its uri after a space.
                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.isShareable()) {
                        if (nowPlayingText.length() > 0) {
                            nowPlayingText += " ";
                        }
                        nowPlayingText += audioItem.uri;
                    }
                } else {
                    // Otherwise the playlist's current item provides the text, if it has one.
                    if (playlist != null && playlist.currentIndex() != -1) {
                        AudioItem audioItem = playlist.getCurrentItem();
                        nowPlayingText = buildListeningText(audioItem);
                    }
                }

                // Get a default msg
                if (nowPlayingText.length() == 0) {
                    // Fallback when nothing else produced text: listening_to with the app label.
                    nowPlayingText = getString(R.string.listening_to, AppInfo.getLabel(this, appLabelRes));
                }

                // Start the sharing intent
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
                startActivity(shareIntent);

                handled = true;
                break;

            case R.id.stop:
                // Stop is sent only with a bound service but is always reported as handled.
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getActionStop(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
                handled = true;
                break;
        }

        // Handle default
        if (handled) {
            return true;
        }
        if (super.onOptionsItemSelected(item)) {
            return true;
        }
        return false;
    }

    /**
     * Defers to the base class only.
     */
    @Override
    public void onBackPressed() {
        // Call super implementation
        super.onBackPressed();
    }

    /**
     * Finishes a storage permission request: codes 1 to 3 set the matching sound for the saved
     * track when granted; pending values are cleared in all cases.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        switch (requestCode) {
            case 1: {
                // Granted only when a result exists and the first entry is PERMISSION_GRANTED.
                if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Uses the index saved by requestStorageThenSetSound.
                    setRingtoneOfType(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }

            case 2: {
                if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneOfType(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }

            case 3: {
                if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneOfType(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }

            default:
                // Unknown codes go to the base class; the pending values are still cleared below.
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }

        // Clear the pending request,
        // even if user declined the permission
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Uses the toolbar swatch to colour the player bar background, then reapplies control tints.
     */
    @Override
    protected void onToolbarSwatchReady(int defaultToolbarColor, int preferredToolbarColor) {
        // Remember the toolbar color
        if (defaultToolbarColor != -1) {
            // Set the button bar color
            toolbarColor = defaultToolbarColor;
            // Found by the id the stub kept when inflated with NO_ID.
            LinearLayout layout = (LinearLayout)findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(toolbarColor);
            }
        }

        // Update icon colors
        applyThemeColors(preferredToolbarColor);
    }

    /**
     * Connection to the playback service.
     */
    private ServiceConnection playbackServiceConnection = new ServiceConnection() {
        // On connect: store the service, sync the player bar, start blinking if paused, reconcile
        // playlists, run pending autoplay and refresh the mode icons.
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // Get the service reference
            ServiceBinder binder = (ServiceBinder)service;
            // Service reference from the binder; it may be null, which the checks below handle.
            audioService = (AudioService)(binder.reference.get());
            // Set before updatePlayerUi and playTrackAt so they see a bound service.
            serviceBound = true;

            // Update the player controls to match the service
            updatePlayerUi();
            // A paused service playing this playlist starts the time blinking.
            if (audioService != null && isPlayingThisPlaylist()) {
                if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                    if (blinkTimer != null) {
                        blinkTimer.start();
                    }
                }
            }

            // Check if this playlist is the one playing, connect it if so
            if (playlist != null && audioService != null) {
                // An empty service gets this playlist; a matching one is adopted so both share one
                // instance.
                Playlist servicePlaylist = audioService.getPlaylist();
                // Null or zero-size playlists both count as empty.
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    // No playlist in service yet, give it this one to use
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoStart(false);
                } else if (playlist.isSamePlaylist(servicePlaylist)) {
                    // Same playlist, make the playlist identical
                    playlist = servicePlaylist;
                    audioService.startIndex = 0;
                    audioService.setAutoStart(false);

                    // Notify the adapter
                    PlaylistAdapter adapter = (PlaylistAdapter)playlistView.getAdapter();
                    // The adapter is switched to the adopted instance.
                    if (adapter != null) {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }

                // Check if we are to do any action after connecting
                if (autoPlayTrack >= 0) {
                    // Start playback after connecting
                    playTrackAt(autoPlayTrack);
                    // Track request consumed, and the first-track request dropped with it.
                    autoPlayTrack = -1;
                    autoPlayFirst = false;

                } else if (autoPlayFirst) {
                    // First-track request runs only when no specific track was requested.
                    playTrackAt(0);
                    autoPlayFirst = false;
                }
            }

            // Update the button visuals
            updateShuffleIcon(getShuffleMode());
            // Icons read the modes from preferences, not from the service.
            updateRepeatIcon(getRepeatMode());
        }

        // Marks the service gone; audioService and serviceBindRequested stay set, so onStop still
        // unbinds.
        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            serviceBound = false;
        }
    };

    /**
     * Cache service connection: stores the service, selects and merges the cache files, then
     * starts CacheSyncTask.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // Get the service reference
            ServiceBinder binder = (ServiceBinder)service;
            // Service reference from the binder.
            audioCacheService = (AudioCacheService)(binder.reference.get());
            cacheBound = true;

            // switchCache and mergeCache run in this order before the sync task reads cache state.
            audioCacheService.switchCache("audio_cache.dat");
            audioCacheService.mergeCache("Audio368319_cache.dat");

            // The task reads the activity's fields, so the activity is set before execute.
            cacheTask = new CacheSyncTask();
            cacheTask.activity = Audio368319.this;
            cacheTask.execute();
        }

        // Clears the bound flag and the connection handle.
        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            cacheBound = false;
            cacheConnectionHandle = null;
        }
    };

    /**
     * Applies playback service broadcasts to the player bar; broadcasts are ignored unless the
     * service plays this playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Get the intent's property
            String action = intent.getAction();

            // Ignore broadcasts for other playlists
            if (!isPlayingThisPlaylist()) {
                // Checked first, so broadcasts about another screen's playlist change nothing
                // here.
                return;
            }

            // State names go through valueOf, so the STATE extra must name an
            // AudioService.PlaybackState value.
            if ("com.mivorio.dev733682.app835404.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.mivorio.dev733682.app835404.extra.STATE");
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
                switch (state) {
                    // Playing refreshes the whole bar, showing pause and stopping the blink.
                    case Playing:
                        updatePlayerUi();
                        updatePlayPauseButtons(true);
                        stopBlink();
                        break;

                    // Paused shows play and blinks the time.
                    case Paused:
                        updatePlayPauseButtons(false);

                        // Show current time blinking
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                        break;


                    // Preparing shows the service title, shows pause and resets the time to zero.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getTitle());
                        }
                        updatePlayPauseButtons(true);
                        stopBlink();
                        if (progressBar != null) {
                            progressBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;

                    // Stopped resets progress and time, shows play and stops blinking.
                    case Stopped:
                        if (progressBar == null) {
                            progressBar = (SeekBar)findViewById(R.id.seekbar);
                        }
                        if (progressBar != null) {
                            progressBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        stopBlink();
                        // Title is blanked unless it already shows no_track.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                }

                // Update playlist rows
                RecyclerView.Adapter adapter = playlistView.getAdapter();
                // Rows are refreshed after every state change so the playing row is marked.
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev733682.app835404.broadcast.POSITION_CHANGED".equals(action)) {
                // Get the new progress
                if (progressBar != null) {
                    // Position updates apply only while the seek bar is known; a missing extra
                    // counts as 0.
                    int position = intent.getIntExtra("com.mivorio.dev733682.app835404.extra.SEEK_POSITION", 0);
                    progressBar.setProgress(position);
                    setCurrentTimeText(TimeFormat.format(position));
                }
            } else if ("com.mivorio.dev733682.app835404.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // Get the new text for the ui
                String nowPlayingText = intent.getStringExtra("com.mivorio.dev733682.app835404.extra.NOW_PLAYING_TEXT");

                // Non-empty text is dropped to "" while stopped unless the title shows no_track;
                // empty text becomes no_track.
                if (nowPlayingText != null && nowPlayingText.length() != 0) {
                    // Handle the text change
                    if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) {
                        // E.g. stopped with title "Song": the new text is replaced by "", and
                        // setTrackTitle blanks the title.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            nowPlayingText = "";
                        }
                    }
                } else {
                    // Handle the text change
                    nowPlayingText = getString(R.string.no_track);
                }

                // Apply the change
                setTrackTitle(nowPlayingText);
            } else if ("com.mivorio.dev733682.app835404.broadcast.TRACK_CHANGED".equals(action)) {
                // Nothing to do

            } else if ("com.mivorio.dev733682.app835404.broadcast.ERROR".equals(action)) {
                // The playback service had a lower level error
                String errorMessage = intent.getStringExtra("com.mivorio.dev733682.app835404.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Get the intent's property
            String action = intent.getAction();
            if ("com.mivorio.dev733682.app835404.SetRingtoneService.RINGTONE_SET".equals(action)) {
                // Ringtone was successfully set on the device
            } else if ("com.mivorio.dev733682.app835404.SetRingtoneService.ERROR".equals(action)) {
                // The set ringtone service had an error
            }
        }
    }

    /**
     * Applies playlist manager results: loaded and expanded playlists replace the current one,
     * not-loaded starts an expansion, and errors only affect the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Get the intent's property
            String action = intent.getAction();
            if ("com.mivorio.dev733682.app835404.Audio368319.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Playlist was loaded, use it to update the
                // playlist instance used by this activity

                // Save current playlist settings
                boolean currentPlaylist = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode currentRepeatMode = getRepeatMode();
                Playlist.ShuffleMode currentShuffleMode = getShuffleMode();

                // Load the playlist from the file
                Playlist loadedPlaylist = Audio368319_PlaylistManager.getCurrentPlaylist();
                // The manager's static playlist is the result; null leaves everything as it was.
                if (loadedPlaylist != null) {
                    // Replace the current playlist with the loaded one
                    playlist = loadedPlaylist;

                    // Restore the player settings
                    playlist.repeatMode = currentRepeatMode;
                    // Modes come from preferences, overriding those in the loaded file.
                    playlist.shuffleMode = currentShuffleMode;

                    // Replace the audio service's playlist as well
                    syncServicePlaylist(playlist);

                    // Refresh the playlist view
                    refreshPlaylistView();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    // Save loaded playlist to avoid expand step
                    savePlaylist();

                    // Restore the audio service to this playlist
                    if (currentPlaylist) {
                        // currentPlaylist is only true with a non-null audioService, so this call
                        // is reached only with a service.
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }

                    // Update visuals
                    updatePlayerUi();
                    // Blinking resumes when the service is paused on this playlist.
                    if (audioService != null && isPlayingThisPlaylist()) {
                        if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                            // Show current time blinking
                            if (blinkTimer != null) {
                                blinkTimer.start();
                            }
                        }
                    }
                }
            } else if ("com.mivorio.dev733682.app835404.Audio368319.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // Playlist file was not found, we need to expand the playlist
                expandPlaylist();
            } else if ("com.mivorio.dev733682.app835404.Audio368319.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Save current playlist settings
                boolean currentPlaylist = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                // Same capture as the loaded case, taken before the replacement.
                Playlist.RepeatMode currentRepeatMode = getRepeatMode();
                Playlist.ShuffleMode currentShuffleMode = getShuffleMode();

                // Playlist was expanded, use it to update the
                // playlist instance used by this activity
                Playlist loadedPlaylist = Audio368319_PlaylistManager.getCurrentPlaylist();
                // Expanded playlist replaces the current one with the same steps as a load, but is
                // not saved here.
                if (loadedPlaylist != null) {
                    // Replace the current playlist with the loaded one
                    playlist = loadedPlaylist;

                    // Restore player state
                    playlist.repeatMode = currentRepeatMode;
                    playlist.shuffleMode = currentShuffleMode;

                    // Let the audio service use the new playlist
                    syncServicePlaylist(playlist);

                    // Refresh the playlist view
                    refreshPlaylistView();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    // Restore the audio service to this playlist
                    if (currentPlaylist) {
                        // The service is pointed at the new instance if it was on this playlist or
                        // had none.
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }

                // Hide the spinning refresh action
                hideRefreshAction();
            } else if ("com.mivorio.dev733682.app835404.Audio368319.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // Do nothing
            } else if ("com.mivorio.dev733682.app835404.Audio368319.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The playlist service had an error
                String status = intent.getStringExtra("com.mivorio.dev733682.app835404.PlaylistManager.extra.STATUS");
                if (status != null) {
                    // Status text goes through valueOf; only ERROR_EXPANDING changes anything, by
                    // hiding the spinner.
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    switch (playlistStatus) {
                        case ERROR_SAVING:
                            break;

                        case ERROR_LOADING:
                            break;

                        // An expansion error also ends the spinner.
                        case ERROR_EXPANDING:
                            hideRefreshAction();
                            break;
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Reconciles cache entries with the playlist on a background thread; onPostExecute refreshes
     * the rows if any entry changed.
     */
    final class CacheSyncTask extends AsyncTask<Object, Object, Object> {
        /**
         * Set before execute; all playlist and service access goes through it.
         */
        Audio368319 activity;

        @Override
        protected Object doInBackground(Object... params) {
            // Read once; the loops use activity.playlist directly.
            Playlist currentPlaylist = activity.playlist;
            // Becomes true when any cache entry changes, which triggers the row refresh.
            boolean dirty = false;

            // Only sync when the playlist and the cache service are both available
            if (currentPlaylist != null && activity.audioCacheService != null) {
                // Validate the cache
                boolean keep = CachePolicy.keepCachedFiles();
                // Policy flags: keep decides whether cached files count, queued whether queued
                // items are downloaded again.
                boolean queued = CachePolicy.downloadQueued();
                // With a playback service the pass also records playing, streaming and paused
                // states.
                if (activity.audioService != null) {
                    // Handle the audio service (play back is in progress)
                    // Get current playback state
                    boolean isPlayingThisPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // When another playlist is playing, items are compared against
                    // AudioItem.empty().
                    AudioItem nowPlaying = (isPlayingThisPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty());
                    int count = activity.playlist.size();
                    // Loop stops early once the task is cancelled.
                    for (int i = 0; i < count && !isCancelled(); ++i) {
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null) {
                            String uri = audioItem.uri;
                            // currentItem marks the track the service is now playing.
                            boolean currentItem = audioItem.isSameAs(nowPlaying);

                            // Check if we have a cached version
                            if (activity.audioCacheService.contains(uri)) {
                                // Get the item's cache state
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
                                // Persistent entries stay persistent only while keep holds and the
                                // file exists.
                                if (cacheItem.persistent) {
                                    // Item already is persistent
                                    // Check if it is still available
                                    boolean isDownloaded = keep && activity.cachedFileExists(cacheItem.path);
                                    if (!isDownloaded) {
                                        activity.audioCacheService.setPersistent(uri, false);
                                        dirty = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    // Downloaded but not persistent: a present file makes it
                                    // persistent, otherwise the state falls back to NONE.
                                    boolean isDownloaded = keep && activity.cachedFileExists(cacheItem.path);
                                    if (isDownloaded) {
                                        // Item was downloaded but is not yet persistent
                                        activity.audioCacheService.setPersistent(uri, true);
                                    } else {
                                        // Item file is not available
                                        activity.audioCacheService.setState(uri, CacheItem.CacheState.NONE);
                                    }
                                    // Either change counts as dirty.
                                    dirty = true;
                                }

                                // Handle queued downloads
                                CacheItem.CacheState state = cacheItem.state;
                                // Queued entries are downloaded again when policy allows and the
                                // track is remote and not live.
                                if (queued && state == CacheItem.CacheState.QUEUED) {
                                    if (audioItem.isRemote() && !audioItem.source.isLive()) {
                                        activity.audioCacheService.download(audioItem.uri);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                                        && (!isPlayingThisPlaylist || !currentItem)) {
                                    // Handle tracks that are no longer playing
                                    activity.audioCacheService.setState(uri, CacheItem.CacheState.STOPPED);
                                    // PLAYING or STREAMING entries for tracks no longer playing
                                    // become STOPPED.
                                    dirty = true;
                                }
                            }

                            // Mark the state of the current track
                            if (isPlayingThisPlaylist && currentItem) {
                                // Current track's state follows the service: STREAMING or PLAYING
                                // while playing, PAUSED while paused.
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        // isStreaming chooses STREAMING over PLAYING.
                                        activity.audioCacheService.setState(uri, CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.audioCacheService.setState(uri, CacheItem.CacheState.PLAYING);
                                    }
                                    dirty = true;
                                } else if (activity.audioService.isPaused()) {
                                    // Paused tracks are marked PAUSED.
                                    activity.audioCacheService.setState(uri, CacheItem.CacheState.PAUSED);
                                    dirty = true;
                                }
                            }
                        }
                    }
                } else {
                    // No service used in this screen
                    int count = activity.playlist.size();
                    // Without a service only the persistence rules run; continue skips entries
                    // that need no change.
                    for (int i = 0; i < count && !isCancelled(); ++i) {
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null) {
                            String uri = audioItem.uri;

                            // Check for a cached version
                            if (activity.audioCacheService.contains(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
                                // Same persistence rules as above.
                                if (cacheItem.persistent) {
                                    boolean isDownloaded = keep && activity.cachedFileExists(cacheItem.path);
                                    if (!isDownloaded) {
                                        activity.audioCacheService.setPersistent(uri, false);
                                    } else {
                                        // Item already downloaded, nothing to do
                                        continue;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    // Downloaded entries become persistent or reset to NONE.
                                    boolean isDownloaded = keep && activity.cachedFileExists(cacheItem.path);
                                    if (isDownloaded) {
                                        activity.audioCacheService.setPersistent(uri, true);
                                    } else {
                                        activity.audioCacheService.setState(uri, CacheItem.CacheState.NONE);
                                    }
                                } else {
                                    // Nothing to do
                                    continue;
                                }
                                // Reached only after a change, since the unchanged paths continue.
                                dirty = true;
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                // Playlist is ready but the cache service is not
            }

            // Boxed so onPostExecute can cast its Object result back.
            return new Boolean(dirty);
        }

        @Override
        protected void onPostExecute(Object dirty) {
            // A cancelled task skips the refresh.
            if (!isCancelled()) {
                // Update the playlist display
                if ((Boolean)dirty) {
                    // Notify the adapter
                    if (activity.playlistView != null) {
                        RecyclerView.Adapter adapter = activity.playlistView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            }
        }

        @Override
        protected void onCancelled() {

        }
    }

    /**
     * Each tick flips the current time between visible and invisible.
     */
    private BlinkController blinkTimer = new BlinkController(new Runnable() {
        @Override
        public void run() {
            // No time view means the tick does nothing, and blinkVisible does not flip.
            if (currentTimeView != null) {
                if (blinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                // Flipped after applying, so ticks alternate.
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Refreshes the seek bar and time text from the service, posting itself again every second
     * while playing.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            // Update the current time
            if (audioService != null && progressBar != null) {
                int position = audioService.getPosition();
                // -1 means the position is not known; the text shows 0:00.
                if (position != -1) {
                    progressBar.setProgress(position);
                    setCurrentTimeText(TimeFormat.format(position));
                } else {
                    progressBar.setProgress(position);
                    setCurrentTimeText("0:00");
                }

                // If playing, schedule the next update
                if (audioService.isPlaying()) {
                    // The loop ends when playback stops, or once audioService or progressBar is
                    // null.
                    progressBar.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };
}
