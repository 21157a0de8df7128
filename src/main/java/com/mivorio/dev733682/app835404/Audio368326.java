/*
 * Shows one fixed audio playlist with player controls, binds to an audio playback service and a
 * cache service, and follows their state through local broadcasts. The playlist is either built at
 * once from resource arrays or loaded and expanded by the playlist manager service; each list the
 * manager reports back replaces the activity's list and is handed on to the playback service.
 * Shuffle and repeat choices are stored in shared preferences and applied to both the activity's
 * list and the service's list. Track info runs in a fixed order: a context-menu pick sets
 * trackInfoItem and shows a progress dialog, onPrepareDialog starts a metadata task, and its
 * callback fills the trackInfo fields and shows the info dialog. Setting a ringtone first checks
 * write-settings access, then storage permission, and only then starts the ringtone service.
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

import com.mivorio.dev733682.app835404.AudioService.PlaybackState;
import com.mivorio.dev733682.app835404.CacheItem.CacheState;
import com.mivorio.dev733682.app835404.Playlist.AdvanceReason;
import com.mivorio.dev733682.app835404.Playlist.ExpansionMode;
import com.mivorio.dev733682.app835404.Playlist.RepeatMode;
import com.mivorio.dev733682.app835404.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

public class Audio368326 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ItemContextMenuListener {

	/**
	 * Static, so one helper is shared by every instance of this activity; it is used only to
	 * answer isParentReachable.
	 */
	private static MivorioActivity.NavigationHelper activityHelper = new MivorioActivity.NavigationHelper();
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	/**
	 * -1 means the label resource has not been looked up yet; onCreate fills it once, and the
	 * share actions use it as a fallback text.
	 */
	int appLabelRes = -1;

	private int toolbarColor;
	private static boolean enabled = true;

	/**
	 * Together with permissionTrackIndex this holds a pending ringtone request across the
	 * permission dialog, the settings screen and the permission result. -1 means nothing is
	 * pending, and every outcome of those steps resets both fields to -1.
	 */
	private int permissionRequestCode = -1;
	/**
	 * Playlist index of the track waiting to become a ringtone, notification or alarm sound once
	 * permissions allow it.
	 */
	private int permissionTrackIndex = -1;

	/**
	 * STREAM is only the starting value; onStart replaces it with the stored preference each time
	 * the activity becomes visible.
	 */
	private PlaybackMode playbackMode = PlaybackMode.STREAM;
	/**
	 * The activity's own list. onServiceConnected may swap it for the service's instance when both
	 * describe the same playlist, and the playlist manager receiver replaces it with each freshly
	 * loaded or expanded list.
	 */
	private Playlist playlist;

	private SetRingtoneReceiver setRingtoneReceiver;

	private AudioCacheApi cacheApi;

	/**
	 * A new task is made on every cache service connection, and onStop cancels it and drops the
	 * reference.
	 */
	private CacheSyncTask cacheSyncTask;

	/**
	 * The control views below are found lazily and kept; onStop nulls trackTitleView and seekBar
	 * so the next use finds them again in the current layout.
	 */
	private ImageButton playButton;
	private ImageButton pauseButton;
	private TextView trackTitleView;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private SeekBar seekBar;

	private MenuItem refreshItem;
	/**
	 * One toast object is reused, so a quick run of messages replaces the text on screen instead
	 * of queueing separate toasts.
	 */
	private Toast toast = null;

	/**
	 * Both colors start equal; applyThemeColor recomputes them from the toolbar theme or the
	 * swatch color, and the indicators use the dimmed one for inactive modes.
	 */
	private int iconColor = 0xdfffffff;
	private int dimmedIconColor = 0xdfffffff;

	private boolean cacheBound;

	private AudioServiceReceiver audioReceiver;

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
		metadataTask = null;
		trackInfoItem = null;
		trackInfoScrollY = 0;
	}

	/**
	 * Drops the track info dialog so that the next showDialog builds its view afresh.
	 */
	void clearTrackInfoView() {
		removeDialog(TRACK_INFO_DIALOG);
	}

	/**
	 * Metadata callbacks may arrive off the main thread, so the dialog work is posted to handler.
	 * metadataTask and trackInfoItem are cleared first, so a later onSaveInstanceState no longer
	 * records a pending fetch for this item.
	 */
	void showTrackInfo(final AudioItem item, final StreamInfo streamInfo) {
		metadataTask = null;
		trackInfoItem = null;
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					// The progress dialog is removed, not only dismissed, so the next info request
					// builds a fresh one.
					Audio368326.this.removeDialog(GETTING_TRACK_INFO_DIALOG);
					String trackInfoText = "";
					// StreamInfo.none() is compared by identity and means no server data, so only
					// the item's own title and description are shown.
					if (streamInfo != null && streamInfo != StreamInfo.none()) {
						String eol = System.getProperty("line.separator");

						// With a station name the title gets two line breaks between the item
						// title and the station, e.g. "Radio One" and station "Night Mix" give
						// "Radio One", a blank line, then "Night Mix".
						if (streamInfo.getStationName().length() > 0) {
							trackInfoTitle = item.title + eol + eol + streamInfo.getStationName();
						}
						else {
							trackInfoTitle = item.title;
						}
						// Five lines joined by the platform line separator: online or offline,
						// current and unique listeners, peak, maximum and bitrate; online is any
						// non-zero value.
						trackInfoText = getString(streamInfo.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + eol +
							getString(R.string.metadata_current_listeners, streamInfo.currentListeners, streamInfo.uniqueListeners) + eol +
							getString(R.string.metadata_peak_listeners, streamInfo.peakListeners) + eol +
							getString(R.string.metadata_max_listeners, streamInfo.maxListeners) + eol +
							getString(R.string.metadata_bitrate, streamInfo.bitrate);
					}
					else {
						trackInfoTitle = item.title;
					}
					// Stream results carry no album, artist or year, so those sections are hidden;
					// the stream statistics text stays empty when no stream info came back.
					trackInfoAlbum = "";
					trackInfoArtist = "";
					trackInfoYear = "";
					trackInfoShoutcast = trackInfoText;
					trackInfoDescription = item.description;
					// Scroll is reset and showingTrackInfo set before showDialog, because
					// onPrepareDialog only fills the view while showingTrackInfo is true and
					// scrolls to trackInfoScrollY.
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(TRACK_INFO_DIALOG);

					isDifferentFromLastBad(item.uri);
				}
			});
		}
	}

	/**
	 * SEQUENTIAL and any other value set the shuffle icon and dim it; SHUFFLE only tints the
	 * button, keeping the drawable it already shows.
	 */
	private void updateShuffleIndicator(ShuffleMode shuffleMode) {
		ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null) {
			switch (shuffleMode) {
			case SEQUENTIAL:
				shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				shuffleButton.setColorFilter(dimmedIconColor, PorterDuff.Mode.SRC_IN);
				break;

			case SHUFFLE:
				shuffleButton.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
				break;

			default:
				shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				shuffleButton.setColorFilter(dimmedIconColor, PorterDuff.Mode.SRC_IN);
				break;
			}
		}
	}

	/**
	 * The mode goes to the activity's list and to the service's list. The service list is
	 * reshuffled only when it does not hold the same tracks as the activity's list, so after
	 * onServiceConnected has made both fields one instance it is not shuffled a second time; with
	 * no activity list the service list is always reshuffled.
	 */
	private void setShuffleMode(ShuffleMode shuffleMode, String toastMessage) {
		if (playlist != null) {
			playlist.shuffleMode = shuffleMode;
			if (shuffleMode == ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}
		Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = shuffleMode;
			if (shuffleMode == ShuffleMode.SHUFFLE && (playlist != null ? !servicePlaylist.hasSameTracks(playlist) : true)) {
				servicePlaylist.shuffle();
			}
		}
		updateShuffleIndicator(shuffleMode);

		// Stored under PLAYLIST_MODE as the enum name, which getShuffleMode reads back; commit
		// writes synchronously before the toast.
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor edit = prefs.edit();
			if (edit != null) {
				edit.putString("PLAYLIST_MODE", shuffleMode.name());
				edit.commit();
			}
		}
		// Menu callers pass null, so switching from the options menu shows no toast.
		if (toastMessage != null && toastMessage.length() > 0) {
			showToast(toastMessage);
		}
	}

	/**
	 * ONE_TRACK gets the repeat-one icon; ONE_TRACK and ALL_TRACKS are shown in full icon color,
	 * OFF and any other value dimmed.
	 */
	private void updateRepeatIndicator(RepeatMode repeatMode) {
		ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeatIndicator != null) {
			switch (repeatMode) {
				case OFF:
					repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatIndicator.setColorFilter(dimmedIconColor, PorterDuff.Mode.SRC_IN);
					break;

				case ONE_TRACK:
					repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					repeatIndicator.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
					break;

				case ALL_TRACKS:
					repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatIndicator.setColorFilter(ThemeUtils.getThemeColor(this, R.attr.colorPrimary));
					repeatIndicator.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
					break;

				default:
					repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatIndicator.setColorFilter(dimmedIconColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	/**
	 * The service is told first so its next track advance already uses the new mode; then the
	 * local list, the indicator and the REPEAT_MODE preference follow.
	 */
	private void setRepeatMode(RepeatMode repeatMode, String toastMessage) {
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}
		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}
		updateRepeatIndicator(repeatMode);

		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor edit = prefs.edit();
			if (edit != null) {
				edit.putString("REPEAT_MODE", repeatMode.name());
				edit.commit();
			}
		}
		if (toastMessage != null && toastMessage.length() > 0) {
			showToast(toastMessage);
		}
	}

	/**
	 * The same listener serves both buttons, so each listener passed in must treat BUTTON_POSITIVE
	 * apart from every other value; back or touch outside reaches only cancelListener.
	 */
	private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
		new android.support.v7.app.AlertDialog.Builder(this)
			.setMessage(message)
			.setPositiveButton(android.R.string.ok, listener)
			.setNegativeButton(android.R.string.cancel, listener)
			.setOnCancelListener(cancelListener)
			.create().show();
	}

	/**
	 * Exactly one of play and pause is visible. Pause shows only when playing is true and the
	 * service is playing this activity's list; e.g. playing=true while the service holds another
	 * list still shows play.
	 */
	private void updatePlayPauseButtons(boolean playing) {
		boolean isPlaying = playing && isPlayingCurrentPlaylist();
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setVisibility(isPlaying ? View.GONE : View.VISIBLE);
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setVisibility(isPlaying ? View.VISIBLE : View.GONE);
		}
	}

	/**
	 * The binder hands over the service through its reference field; audioService stays null if
	 * that yields nothing, and each later step checks for null.
	 */
	private ServiceConnection audioConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			ServiceBinder binder = (ServiceBinder) service;
			audioService = (AudioService) binder.reference.get();
			serviceBound = true;
			updateSeekBar();

			// A service already paused on this list restarts the time-display blink that signals
			// pause.
			if (audioService != null && isPlayingCurrentPlaylist() && audioService.getPlaybackState() == PlaybackState.Paused) {
				if (blinkController != null) {
					blinkController.start();
				}
			}
			if (playlist != null && audioService != null) {
				Playlist servicePlaylist = audioService.getPlaylist();
				// If the service holds a non-empty list that is the same playlist, the activity
				// adopts the service's instance so both share one current index and playback
				// state, and the adapter switches to it. If the service has no list or an empty
				// one, the activity's list is handed over. A different non-empty list is left
				// alone.
				if (servicePlaylist != null && servicePlaylist.size() != 0) {
					if (playlist.isSamePlaylist(servicePlaylist)) {
						playlist = servicePlaylist;
						audioService.startIndex = 0;
						audioService.setAutoStart(false);

						PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(servicePlaylist);
						}
					}
				}
				else {
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					audioService.setAutoStart(false);
				}
				// A track requested through the launching intent wins over a pending restore; each
				// is consumed once so a reconnect does not start playback again.
				if (autoPlayTrack >= 0) {
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					autoRestorePending = false;
				}
				else if (autoRestorePending) {
					playTrack(0);
					autoRestorePending = false;
				}
			}
			updateShuffleIndicator(getShuffleMode());
			updateRepeatIndicator(getRepeatMode());
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			// Only the flag is cleared; audioService keeps its last value until onDestroy.
			serviceBound = false;
		}
	};

	/**
	 * serviceBound turns true on connection; serviceBinding is true from bindService until onStop,
	 * so onStart and playTrack do not bind a second time while a bind is underway.
	 */
	private boolean serviceBound = false;
	private boolean serviceBinding = false;

	/**
	 * The cache is switched to the shared file before the activity-specific file is merged in, and
	 * only then does the sync task reconcile cache entries with the list.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			ServiceBinder binder = (ServiceBinder) service;
			cacheService = (AudioCacheService) binder.reference.get();
			cacheBound = true;
			cacheService.switchCache("audio_cache.dat");
			cacheService.mergeCache("Audio368326_cache.dat");

			cacheSyncTask = new CacheSyncTask();
			cacheSyncTask.activity = Audio368326.this;
			cacheSyncTask.execute();
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			cacheBound = false;
			// Only cacheApi is cleared here; cacheService keeps its value.
			cacheApi = null;
		}
	};

	/**
	 * Filled from the display in onCreate; -1 means no display was available.
	 */
	private int lastRotation = -1;

	/**
	 * Runs in the background and reconciles each cache entry of the activity's playlist with its
	 * file on disk and with the service's playback state. It reads and writes through the
	 * activity's fields directly and returns a Boolean that says whether any entry changed.
	 */
	final class CacheSyncTask extends AsyncTask<Object, Void, Object> {
		Audio368326 activity;

		@Override
		protected Object doInBackground(Object[] objects) {
			// Without a list or a bound cache service nothing can be compared, so false is
			// returned and the list is not redrawn.
			if (activity.playlist == null || activity.cacheService == null) {
				return new Boolean(false);
			}

			boolean modified = false;
			// Both cache policies are read once, so one run applies the same rules to every item.
			boolean cacheAllowed = CachePolicy.keepCachedFiles();
			boolean queueAllowed = CachePolicy.downloadQueued();

			if (activity.audioService != null) {
				// The service's current item only counts when the service plays this same
				// playlist; otherwise a placeholder item stands in for it.
				boolean areSame = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
				AudioItem currentItem = areSame ? activity.audioService.getCurrentItem() : AudioItem.empty();
				int count = activity.playlist.size();
				// The loop checks for cancellation before each item; a cancelled run still
				// returns, but onPostExecute then ignores the result.
				for (int index = 0; index < count && ! isCancelled(); ++ index) {
					AudioItem item = activity.playlist.getItem(index);
					if (item != null) {
						String uri = item.uri;
						boolean isCurrent = item.isSameAs(currentItem);
						if (activity.cacheService.isCached(uri)) {
							CacheItem cacheItem = activity.cacheService.getCacheItem(uri);
							// A persistent entry keeps that mark only while caching is allowed and
							// its stored path is non-empty and points at an existing file;
							// otherwise persistence is dropped.
							if (cacheItem.persistent) {
								boolean ready = cacheAllowed && activity.cacheService != null &&
									cacheItem.path != null && cacheItem.path.length() > 0 &&
									(new File(activity.cacheService.getCacheFilePath(cacheItem.path)).exists());
								if (!ready) {
									activity.cacheService.setPersistent(uri, false);
									modified = true;
								}
							}
							else if (cacheItem.state == CacheState.DOWNLOADED) {
								boolean ready = cacheAllowed && activity.cacheService != null &&
									cacheItem.path != null && cacheItem.path.length() > 0 &&
									(new File(activity.cacheService.getCacheFilePath(cacheItem.path)).exists());
								if (ready) {
									activity.cacheService.setPersistent(uri, true);
								}
								else {
									activity.cacheService.setState(uri, CacheState.NONE);
								}
								modified = true;
							}
							// A queued remote item that is not a live stream starts downloading
							// when the policy allows queued downloads.
							CacheState cacheState = cacheItem.state;
							if (queueAllowed && cacheState == CacheState.QUEUED) {
								if (item.isRemote() && !item.source.isLive()) {
									activity.cacheService.download(item.uri);
								}
							}
							else if (cacheState == CacheState.PLAYING || cacheState == CacheState.STREAMING) {
								if (!areSame || !isCurrent) {
									activity.cacheService.setState(uri, CacheState.STOPPED);
									modified = true;
								}
							}
						}
						// The service's current item gets STREAMING or PLAYING while it plays and
						// PAUSED while paused; a stopped service leaves the entry as it was.
						if (areSame && isCurrent) {
							if (activity.audioService.isPlaying()) {
								activity.cacheService.setState(uri, activity.audioService.isStreaming() ? CacheState.STREAMING : CacheState.PLAYING);
								modified = true;
							}
							else if (activity.audioService.isPaused()) {
								activity.cacheService.setState(uri, CacheState.PAUSED);
								modified = true;
							}
						}
					}
				}
			}
			else {
				int count = activity.playlist.size();
				for (int index = 0; index < count && ! isCancelled(); ++ index) {
					AudioItem item = activity.playlist.getItem(index);
					if (item != null) {
						String uri = item.uri;
						if (activity.cacheService.isCached(uri)) {
							CacheItem cacheItem = activity.cacheService.getCacheItem(uri);

							if (cacheItem.persistent) {
								boolean ready = cacheAllowed && activity.cacheService != null &&
									cacheItem.path != null && cacheItem.path.length() > 0 &&
									(new File(activity.cacheService.getCacheFilePath(cacheItem.path)).exists());
								if (!ready) {
									activity.cacheService.setPersistent(uri, false);
									modified = true;
								}
								// Persistent entries skip the finished-download check below.
								continue;
							}
							if (cacheItem.state != CacheState.DOWNLOADED) {
								continue;
							}

							boolean ready = cacheAllowed && activity.cacheService != null &&
								cacheItem.path != null && cacheItem.path.length() > 0 &&
								(new File(activity.cacheService.getCacheFilePath(cacheItem.path)).exists());
							if (ready) {
								activity.cacheService.setPersistent(uri, true);
							}
							else {
								activity.cacheService.setState(uri, CacheState.NONE);
							}
							modified = true;
						}
					}
				}
			}
			return new Boolean(modified);
		}

		@Override
		protected void onPostExecute(Object result) {
			// Runs on the main thread; the adapter redraws only for a run that was not cancelled
			// and changed something.
			if (! isCancelled()) {
				if ((Boolean) result && activity.recyclerView != null) {
					RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			}
		}

		@Override
		protected void onCancelled() {
		}
	}

	/**
	 * A named preferences file shared by every instance for shuffle and repeat; the list scroll
	 * position uses getPreferences, a separate per-activity file.
	 */
	private SharedPreferences getPrefs() {
		return getSharedPreferences("com.mivorio.dev733682.app835404.AudioActivity", MODE_PRIVATE);
	}

	/**
	 * The stored enum name defaults to OFF; an unknown stored name makes valueOf throw. The
	 * fallbacks to the list or the service default run only when prefs is null.
	 */
	private RepeatMode getRepeatMode() {
		SharedPreferences prefs = getPrefs();
		RepeatMode repeatMode = prefs != null ? RepeatMode.valueOf(prefs.getString("REPEAT_MODE", RepeatMode.OFF.name())) : null;
		if (repeatMode == null) {
			if (playlist != null) {
				return playlist.repeatMode;
			}
			return audioService != null ? audioService.getDefaultRepeat() : RepeatMode.OFF;
		}
		return repeatMode;
	}

	/**
	 * Same pattern as getRepeatMode under PLAYLIST_MODE, defaulting to SEQUENTIAL.
	 */
	private ShuffleMode getShuffleMode() {
		SharedPreferences prefs = getPrefs();
		ShuffleMode shuffleMode = prefs != null ? ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", ShuffleMode.SEQUENTIAL.name())) : null;
		if (shuffleMode == null) {
			if (playlist != null) {
				return playlist.shuffleMode;
			}
			return audioService != null ? audioService.getDefaultShuffle() : ShuffleMode.SEQUENTIAL;
		}
		return shuffleMode;
	}

	/**
	 * Null or empty messages show nothing; the toast is made once with empty text and then reused.
	 */
	private void showToast(String message) {
		if (message == null || message.length() <= 0) {
			return;
		}
		if (toast == null) {
			toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
		}
		if (toast != null) {
			toast.setText(message);
			toast.show();
		}
	}

	/**
	 * False whenever the service or the list is missing, so callers may use audioService after a
	 * true result.
	 */
	private boolean isPlayingCurrentPlaylist() {
		return audioService != null && playlist != null ? playlist.isSamePlaylist(audioService.getPlaylist()) : false;
	}

	/**
	 * Records the pending request, then asks the user. OK opens the system screen for this
	 * package's write-settings access and the answer comes back to onActivityResult under
	 * PERMISSION_REQUEST_WRITE_SETTINGS; Cancel or back clears the pending request.
	 */
	private void requestWriteSettingsPermission(final int type, final int index) {
		permissionRequestCode = type;
		permissionTrackIndex = index;

		showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
				case DialogInterface.BUTTON_POSITIVE:
					Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
					intent.setData(Uri.parse("package:com.mivorio.dev733682.app835404"));
					startActivityForResult(intent, PERMISSION_REQUEST_WRITE_SETTINGS);
					break;
				default:
					permissionRequestCode = -1;
					permissionTrackIndex = -1;
					break;
				}
			}
		}, new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				permissionRequestCode = -1;
				permissionTrackIndex = -1;
			}
		});
	}

	/**
	 * Before API 23 no runtime check exists, so writing settings is treated as allowed.
	 */
	private boolean canWriteSettings() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			return Settings.System.canWrite(this);
		}
		return true;
	}

	/**
	 * True when no TelephonyManager is available; false only when the phone type is
	 * PHONE_TYPE_NONE.
	 */
	private boolean hasPhone() {
		TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	/**
	 * -1 asks for the toolbar theme's color; if the theme attribute is missing, iconColor keeps
	 * its previous value. The dimmed color is then derived from iconColor when a theme exists, and
	 * every control is tinted, with shuffle and repeat chosen by their current stored modes.
	 */
	private void applyThemeColor(int itemColor) {
		if (itemColor == -1) {
			int theme = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
			if (theme != 0) {
				itemColor = ThemeUtils.getToolbarColor(ThemeUtils.getThemeStyle(this, theme));
				iconColor = itemColor;
			}
		}
		else {
			iconColor = itemColor;
		}

		dimmedIconColor = iconColor;
		int theme = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
		if (theme != 0) {
			dimmedIconColor = ThemeUtils.getInactiveTint(ThemeUtils.getThemeStyle(this, theme), iconColor);
		}

		ImageView play = (ImageView) findViewById(R.id.play);
		if (play != null) {
			play.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView pause = (ImageView) findViewById(R.id.pause);
		if (pause != null) {
			pause.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
		}

		TextView trackTitleView = (TextView) findViewById(R.id.track_title);
		if (trackTitleView != null) {
			trackTitleView.setTextColor(iconColor);
		}

		TextView timeCurrent = (TextView) findViewById(R.id.time_current);
		if (timeCurrent != null) {
			timeCurrent.setTextColor(iconColor);
		}

		ImageView prev = (ImageView) findViewById(R.id.prev);
		if (prev != null) {
			prev.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView next = (ImageView) findViewById(R.id.next);
		if (next != null) {
			next.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView shuffleIndicator = (ImageView) findViewById(R.id.indicator_shuffle);
		if (shuffleIndicator != null) {
			shuffleIndicator.setColorFilter(getShuffleMode() == ShuffleMode.SHUFFLE ? iconColor : dimmedIconColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeatIndicator != null) {
			repeatIndicator.setColorFilter(getRepeatMode() != RepeatMode.OFF ? iconColor : dimmedIconColor, PorterDuff.Mode.SRC_IN);
		}

		TextView timeTotal = (TextView) findViewById(R.id.time_total);
		if (timeTotal != null) {
			timeTotal.setTextColor(iconColor);
		}
	}

	/**
	 * A primaryColor of -1 leaves the controls' background as it is; itemColor passes straight
	 * through, so -1 falls back to the theme color.
	 */
	@Override
	protected void onToolbarSwatchReady(int primaryColor, int itemColor) {
		if (primaryColor != -1) {
			toolbarColor = primaryColor;

			LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
			if (controls != null) {
				controls.setBackgroundColor(toolbarColor);
			}
		}
		applyThemeColor(itemColor);
	}

	/**
	 * Maps the ringtone type to its label text; any type other than alarm, ringtone or
	 * notification throws IllegalArgumentException.
	 */
	private String getSetRingtoneLabel(int ringtoneType) {
		int labelId;
		if (ringtoneType != RingtoneManager.TYPE_ALARM) {
			switch (ringtoneType) {
			case RingtoneManager.TYPE_RINGTONE:
				labelId = R.string.ringtone;
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				labelId = R.string.notification_sound;
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + ringtoneType);
			}
		}
		else {
			labelId = R.string.alarm_sound;
		}
		return getString(labelId);
	}

	/**
	 * Needs mounted external storage, a valid index and a non-live item; a ringtone additionally
	 * needs a phone. When all hold, the item, the asset folder and the type go to
	 * SetRingtoneService, and every failing check shows its own long toast.
	 */
	private void startSetRingtone(int position, int ringtoneType) {
		String state = Environment.getExternalStorageState();
		if (!Environment.MEDIA_MOUNTED.equals(state)) {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSetRingtoneLabel(ringtoneType)), Toast.LENGTH_LONG).show();
		}
		else if (playlist != null) {
			AudioItem item = null;
			if (playlist.isValidIndex(position)) {
				item = playlist.getItem(position);
			}
			if (item != null) {
				if (item.source.isLive()) {
					Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSetRingtoneLabel(ringtoneType)), Toast.LENGTH_LONG).show();
				}
				else if (!hasPhone() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
					Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
				}
				else {
					Intent intent = new Intent(this, SetRingtoneService.class);
					intent.putExtra("com.mivorio.dev733682.app835404.SetRingtoneService.AUDIO_ITEM", item);
					intent.putExtra("com.mivorio.dev733682.app835404.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
					intent.putExtra("com.mivorio.dev733682.app835404.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
					startService(intent);
				}
			}
			else {
				Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
			}
		}
		else {
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Stores the request, then checks storage permission. Without it, a rationale dialog comes
	 * first when the platform asks for one and the request follows on OK; otherwise the request
	 * goes out at once. Either way the answer arrives in onRequestPermissionsResult with this
	 * code.
	 */
	private void setRingtoneWithPermission(int requestCode, final int index) {
		permissionRequestCode = requestCode;
		permissionTrackIndex = index;
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
						case DialogInterface.BUTTON_POSITIVE:
							ActivityCompat.requestPermissions(Audio368326.this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, permissionRequestCode);
							break;
						default:
							permissionRequestCode = -1;
							permissionTrackIndex = -1;
							break;
						}
					}
				}, new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						permissionRequestCode = -1;
						permissionTrackIndex = -1;
					}
				}

				);
			}
			else {
				ActivityCompat.requestPermissions(this, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
			}
		}
		else {
			// Permission already held: the request code picks the ringtone type, the work starts
			// at once, and the pending fields are cleared; an unknown code only clears them.
			switch (requestCode) {
			case PERMISSION_REQUEST_SET_RINGTONE:
				startSetRingtone(permissionTrackIndex, RingtoneManager.TYPE_RINGTONE);
				break;

			case PERMISSION_REQUEST_SET_NOTIFICATION:
				startSetRingtone(permissionTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
				break;

			case PERMISSION_REQUEST_SET_ALARM:
				startSetRingtone(permissionTrackIndex, RingtoneManager.TYPE_ALARM);
				break;
			}
			permissionRequestCode = -1;
			permissionTrackIndex = -1;
		}
	}

	@Override
	public void onClick(View view) {
		if (view == null) {
			return;
		}
		final int id = view.getId();

		// Play hands the activity's list to the service and starts its play action at the list's
		// current index, or 0 when there is no list; nothing happens before the service is bound.
		if (id == R.id.play) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.startIndex = 0;
				Intent intent = new Intent(audioService.getActionPlay(), null, this, audioService.getClass());
				intent.putExtra("com.mivorio.dev733682.app835404.extra.TRACK_INDEX", playlist != null ? playlist.currentIndex() : 0);
				intent.putExtra("com.mivorio.dev733682.app835404.extra.PLAYER_TYPE", 0);
				startService(intent);
			}
		}
		else if (id == R.id.pause) {
			if (audioService != null) {
				Intent pauseIntent = new Intent(audioService.getActionPause(), null, this, audioService.getClass());
				startService(pauseIntent);
			}
		}
		else if (id == R.id.stop) {
			if (audioService != null) {
				Intent stopIntent = new Intent(audioService.getActionStop(), null, this, audioService.getClass());
				startService(stopIntent);
			}
		}
		else if (id == R.id.prev) {
			// When the service plays this list it moves to the previous track itself; otherwise
			// only the local list's current index moves and the rows are redrawn, without starting
			// playback.
			if (isPlayingCurrentPlaylist()) {
				Intent prevIntent = new Intent(audioService.getActionPrevious(), null, this, audioService.getClass());
				startService(prevIntent);
			}
			else if (playlist != null) {
				playlist.playPrevious();
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
			else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else if (id == R.id.next) {
			// Same split as previous: the service skips forward, or the local list advances with a
			// MANUAL reason.
			if (isPlayingCurrentPlaylist()) {
				Intent nextIntent = new Intent(audioService.getActionNext(), null, this, audioService.getClass());
				startService(nextIntent);
			}
			else if (playlist != null) {
				playlist.advance(AdvanceReason.MANUAL);
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
			else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else if (id == R.id.indicator_shuffle) {
			// SEQUENTIAL switches to SHUFFLE; any other mode switches back to SEQUENTIAL.
			if (getShuffleMode() == ShuffleMode.SEQUENTIAL) {
				setShuffleMode(ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
			}
			else {
				setShuffleMode(ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
			}
		}
		else if (id == R.id.indicator_repeat) {
			// Each tap moves one step around the cycle OFF, ONE_TRACK, ALL_TRACKS, OFF, with a
			// toast naming the new mode.
			RepeatMode repeatMode = getRepeatMode();
			switch (repeatMode) {
			case OFF:
				setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
				break;

			case ONE_TRACK:
				setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
				break;

			case ALL_TRACKS:
				setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
				break;
			}
		}
	}

	private void setCurrentTimeText(String timeString) {
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(timeString);
		}
	}

	private void setTotalTimeText(String timeString) {
		if (totalTimeView == null) {
			totalTimeView = (TextView) findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(timeString);
		}
	}

	private void setTrackTitle(String title) {
		// statusText is kept even when the view is missing, because it is saved with the instance
		// state and compared with the no-track text to decide whether a title may be replaced.
		statusText = title;
		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(title);
		}
	}

	private void resetSeekBar() {
		if (seekBar == null) {
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		}
		if (seekBar != null) {
			seekBar.setProgress(0);
		}
		setCurrentTimeText("0:00");
	}

	/**
	 * The list's current index is set first so the adapter's item and the service agree. Nothing
	 * is sent when the adapter has no item at that index or the service is not bound.
	 * trackTitleView is nulled so the next updateSeekBar rewrites the title; when not yet bound,
	 * the same play intent is used to bind.
	 */
	private void playTrack(int trackIndex) {
		if (playlist != null) {
			playlist.setCurrentIndex(trackIndex);
		}
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		AudioItem item = adapter != null ? (AudioItem) adapter.getItem(trackIndex) : null;
		if (item != null) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.startIndex = 0;
				audioService.setAutoStart(false);
				Intent intent = new Intent(audioService.getActionPlay(), null, this, audioService.getClass());
				intent.putExtra("com.mivorio.dev733682.app835404.extra.TRACK_INDEX", trackIndex);
				startService(intent);
				trackTitleView = null;
				if (!serviceBound) {
					serviceBinding = true;
					bindService(intent, audioConnection, BIND_AUTO_CREATE);
				}
				else {
					updateSeekBar();
				}
			}
		}
	}

	/**
	 * Negative positions, such as a row no longer in the adapter, are ignored.
	 */
	@Override
	public final void onTrackClick(int position) {
		if (position >= 0) {
			playTrack(position);
		}
	}

	/**
	 * Creates the adapter once and later only swaps its list, then scrolls to the saved first row.
	 * A pending auto-play or restore is carried out only when the service is active or is paused
	 * on a different list; the requested track is consumed either way, and with nothing pending
	 * the method returns before clearing autoRestorePending.
	 */
	private void refreshPlaylistView() {
		if (recyclerView == null) {
			return;
		}

		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio368326));
		}
		else {
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}

		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null) {
			int index = prefs.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(index);
			}

		}
		if (playlist != null && audioService != null) {
			if (autoPlayTrack >= 0) {
				boolean sameTracks = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isActive() || (audioService.isPaused() && ! sameTracks)) {
					playTrack(autoPlayTrack);
				}
				autoPlayTrack = -1;
			}
			else if (autoRestorePending) {
				boolean sameTracks = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isActive() || (audioService.isPaused() && ! sameTracks)) {
					playTrack(0);
				}
			}
			else {
				return;
			}
			autoRestorePending = false;
		}
	}

	/**
	 * Registers an empty list template with the manager, carrying the storage key, current modes
	 * and this class name as id, then asks the manager service to expand it from the track
	 * resource arrays and save the result. The answer arrives as a PLAYLIST_EXPANDED broadcast,
	 * which also stops the spinner started here.
	 */
	private void expandPlaylist() {
		Intent loadIntent = new Intent("com.mivorio.dev733682.app835404.Audio368326.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio368326_PlaylistManager.class);
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
		builder.storageKey = "Audio368326/playlist_835404_733682_368326";
		builder.expansionMode = ExpansionMode.AUTOMATIC;
		builder.shuffleMode = getShuffleMode();
		builder.repeatMode = getRepeatMode();
		builder.playlistId = getClass().getName();
		Audio368326_PlaylistManager.setCurrentPlaylist(builder.build());
		loadIntent.putExtra("com.mivorio.dev733682.app835404.PlaylistManager.extra.FILES_RES_ID", R.array.Audio368326_track_files);
		loadIntent.putExtra("com.mivorio.dev733682.app835404.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio368326_track_titles);
		loadIntent.putExtra("com.mivorio.dev733682.app835404.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio368326_track_descriptions);
		loadIntent.putExtra("com.mivorio.dev733682.app835404.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio368326_track_types);
		loadIntent.putExtra("com.mivorio.dev733682.app835404.PlaylistManager.extra.FILENAME", "Audio368326_playlist.json");
		loadIntent.putExtra("com.mivorio.dev733682.app835404.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

		startService(loadIntent);

		startRefreshAnimation();
	}

	private PlaylistManagerReceiver playlistReceiver;

	/**
	 * seekBar is looked up on every call. If the service is not playing this list, the controls
	 * return to the idle state and the list is redrawn. Otherwise the bar's maximum is the
	 * duration, a position of -1 shows as 0:00, and a playing service starts the one-second
	 * progress ticks; the change listener only seeks for user drags on this list.
	 */
	private void updateSeekBar() {
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null) {
			if (audioService == null || ! isPlayingCurrentPlaylist()) {
				seekBar.setEnabled(false);
				seekBar.setProgress(0);
				updatePlayPauseButtons(false);
				setCurrentTimeText("0:00");
				setTotalTimeText("0:00");
				setTrackTitle(getString(R.string.no_track));
				stopBlink();

				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
			else {
				seekBar.setEnabled(true);
				if (audioService.isPrepared()) {
					seekBar.setMax(audioService.getDuration());
					// The title is fetched from the service only when none is shown yet or it
					// still reads no-track, so now-playing text from broadcasts is not
					// overwritten.
					if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
						String trackTitle = audioService.getTitle();
						setTrackTitle(trackTitle);
					}
					int pos = audioService.getPosition();
					if (pos != -1) {
						seekBar.setProgress(pos);
						setCurrentTimeText(TimeFormat.format(pos));
					}
					else {
						seekBar.setProgress(0);
						setCurrentTimeText("0:00");
					}
					int duration = audioService.getDuration();
					setTotalTimeText(duration != -1 ? TimeFormat.format(duration) : "0:00");
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000);
					}
				}
				else {
					seekBar.setProgress(0);
				}

				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
						if (fromUser && audioService != null) {
							if (isPlayingCurrentPlaylist()) {
								audioService.seekTo(progress);
							}
							setCurrentTimeText(TimeFormat.format(progress));
						}
					}

					@Override
					public void onStartTrackingTouch(SeekBar seekBar) {
					}

					@Override
					public void onStopTrackingTouch(SeekBar seekBar) {
					}
				});

				updatePlayPauseButtons(audioService.isPlaying());
			}
		}
	}

	/**
	 * Each tick shows or hides the current-time text and flips blinkVisible, which makes the time
	 * blink while paused.
	 */
	private BlinkController blinkController = new BlinkController(new Runnable() {
		public void run()
		{
			if (currentTimeView != null) {
				currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
				blinkVisible = ! blinkVisible;
			}
		}
	});
	private boolean blinkVisible = false;

	/**
	 * The blink stops and the time is made visible again only when currentTimeView has been looked
	 * up; otherwise nothing changes.
	 */
	private void stopBlink() {
		if (blinkController != null && currentTimeView != null) {
			blinkController.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Created with the activity on the main thread, so runnables posted from metadata callbacks
	 * touch views on that thread.
	 */
	private final Handler handler = new Handler();

	/**
	 * Updates the bar and time once and reposts itself every 1000 ms only while the service
	 * reports playing, so the ticks stop on their own after pause or stop.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int pos = audioService.getPosition();
					if (pos != -1) {
						seekBar.setProgress(pos);
						setCurrentTimeText(TimeFormat.format(pos));
					}
					else {
						seekBar.setProgress(pos);
						setCurrentTimeText("0:00");
					}

					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000);
					}
				}
			}
		}
	};

	/**
	 * The list is registered with the manager before the save intent goes out, because the manager
	 * saves its current list; the PLAYLIST_SAVED reply triggers nothing here.
	 */
	private void savePlaylist() {
		Intent saveIntent = new Intent("com.mivorio.dev733682.app835404.Audio368326.PlaylistManager.action.SAVE", null, this, Audio368326_PlaylistManager.class);
		saveIntent.putExtra("com.mivorio.dev733682.app835404.PlaylistManager.extra.FILENAME", "Audio368326_playlist.json");
		Audio368326_PlaylistManager.setCurrentPlaylist(playlist);
		startService(saveIntent);
	}

	// Carries the service's current track and player state over to a newly loaded playlist.
	private void syncServicePlaylist(Playlist newPlaylist) {
		if (audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				// When the service holds a different instance, a different playlist returns early
				// and leaves the service list alone. For the same playlist the current index is
				// kept if its item is still the service's current item; otherwise the item is
				// found in the new list, first as an item and then by URI, e.g. a current track at
				// index 4 that now sits at 7 gives 7. An index not found is not applied.
				if (!servicePlaylist.isSameInstance(playlist)) {
					if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
						return;
					}
					int index = servicePlaylist.currentIndex();
					if (index == -1 || !AudioItem.isSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null) {
							index = newPlaylist.indexOf(currentItem);
							if (index == -1) {
								index = newPlaylist.indexOf(currentItem.uri);
							}
						}
						else {
							index = -1;
						}
					}
					if (newPlaylist.isValidIndex(index)) {
						newPlaylist.setCurrentIndex(index);
					}
				}
				// The playback state is copied whenever the service has a list, even when the list
				// is this activity's own instance.
				newPlaylist.playbackState = audioService.getPlaybackState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.startIndex = 0;
		}
	}

	/**
	 * Non-null while a fetch for this item is pending; onSaveInstanceState stores it, and onCreate
	 * uses its presence to pick a zero maximum age when loading the playlist.
	 */
	AudioItem trackInfoItem;

	/**
	 * Scroll offset of the info dialog, read from its scroll view on save and reapplied after the
	 * dialog's next layout.
	 */
	int trackInfoScrollY;

	/**
	 * These texts feed the info dialog's sections; each empty or null one hides its heading, line
	 * and text. All of them survive recreation through the instance state.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * The running fetch, cancelled from the progress dialog's cancel and in onDestroy.
	 */
	MetadataTask metadataTask;
	private String statusText;
	/**
	 * Last live URI whose info fetch failed. It is written from the metadata callback
	 * and read on the main thread.
	 */
	volatile String lastBadHtml;

	/**
	 * Receivers registered here only get broadcasts sent inside this app's process.
	 */
	private LocalBroadcastManager broadcastManager;

	/**
	 * True when the track type and file arrays contain expandable entries; it selects the load or
	 * expand path, the save in onStop and the reload in onRestart.
	 */
	private boolean playlistExpandable;

	/**
	 * These flags decide which context-menu and options-menu entries appear, and the matching
	 * context actions check them again before acting.
	 */
	private boolean ringtoneAllowed = true;
	private boolean notificationAllowed = true;
	private boolean alarmAllowed = true;
	private boolean shareAllowed = true;
	private boolean showShareOption = true;

	/**
	 * Set in onRetainCustomNonConfigurationInstance during a configuration change and cleared on
	 * the next onPause.
	 */
	private boolean configChanging;
	private boolean autoRestorePending;
	private View trackInfoView;

	/**
	 * Stores the first fully visible row, using 0 when none is fully visible, plus the list's
	 * playback state and current track; nothing is stored before the layout manager exists.
	 */
	private void savePlaylistPosition() {
		if (layoutManager != null) {
			int position = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (position == -1) {
				position = 0;
			}

			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor edit = prefs.edit();
				if (edit != null) {
					edit.putInt("listIndex", position);
					if (playlist != null) {
						edit.putString("playerState", playlist.playbackState.name());
						edit.putInt("currentTrack", playlist.currentIndex());
					}
					edit.commit();
				}
			}
		}
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio368326_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	/**
	 * The parent counts as reachable only when the shared helper finds it for this activity under
	 * the "material" key.
	 */
	@Override
	protected boolean isParentReachable() {
		return activityHelper.canReachParent(this, "material");
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		broadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Audio368326_activity_title);

		ViewStub musicControlsStub = (ViewStub) findViewById(R.id.music_controls);
		if (musicControlsStub != null) {
			musicControlsStub.setLayoutResource(R.layout.music_controls);
			// NO_ID lets the inflated controls keep the id from their own layout instead of taking
			// one from the stub.
			musicControlsStub.setInflatedId(View.NO_ID);
			View layout = musicControlsStub.inflate();
			if (layout == null) {
				musicControlsStub.setVisibility(View.GONE);
			}
		}

		// Buttons are found and wired to this activity's onClick; any button missing from the
		// layout is skipped.
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(this);
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}
		ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
		if (prevButton != null) {
			prevButton.setOnClickListener(this);
		}
		ImageButton nextButton = (ImageButton) findViewById(R.id.next);
		if (nextButton != null) {
			nextButton.setOnClickListener(this);
		}
		ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null) {
			shuffleButton.setOnClickListener(this);
		}
		ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
		if (repeatButton != null) {
			repeatButton.setOnClickListener(this);
		}

		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if (appLabelRes == -1) {
			appLabelRes = AppInfo.getLabelRes(this);
		}

		boolean gettingTrackInfo = false;
		// A track-info fetch that was in progress comes back as trackInfoItem, and gettingTrackInfo
		// records that.
		if (savedInstanceState != null) {
			// The track-info fields and flags come back from the saved state, so an open info
			// dialog or a pending fetch continues after recreation.
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			trackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			if (trackInfoItem != null) {
				gettingTrackInfo = true;
			}
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) {
				setTrackTitle(statusText);
			}
			// A spinner requested before the menu existed and the refresh entry's presence are
			// carried over so onCreateOptionsMenu can restore them.
			progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		Intent intent = getIntent();
		if (intent != null) {
			// -1 when the launching intent names no track, so no auto-play takes place.
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
		}

		autoRestorePending = false;

		// If the manager is already loading or expanding, no new request is sent; the result
		// arrives as a broadcast once onStart has registered the receiver. Only a fresh start
		// works out whether the list can be expanded.
		if (Audio368326_PlaylistManager.isLoadingOrExpanding(this)) {
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.hasExpandableTracks(this, R.array.Audio368326_track_types, R.array.Audio368326_track_files);
				needRefresh = playlistExpandable;
			}
			if (Audio368326_PlaylistManager.isExpanding(this)) {
				startRefreshAnimation();
			}
		}
		else {
			playlistExpandable = Playlist.hasExpandableTracks(this, R.array.Audio368326_track_types, R.array.Audio368326_track_files);
			if (playlistExpandable) {
				needRefresh = true;
				// A dialog open or a fetch pending gives a maximum age of 0; otherwise
				// 1000*60*60*24 = 86,400,000 ms, i.e. one day.
				long maxAge = (showingTrackInfo || gettingTrackInfo) ? 0L : 1000*60*60*24;
				loadPlaylist(maxAge);
			}
			else {
				// A list without expandable tracks is built synchronously from the resource arrays
				// and shown at once.
				Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
				builder.storageKey = "Audio368326/playlist_835404_733682_368326";
				builder = builder.withResources(this, R.array.Audio368326_track_files, R.array.Audio368326_track_titles, R.array.Audio368326_track_descriptions, R.array.Audio368326_track_types);
				builder.expansionMode = ExpansionMode.AUTOMATIC;
				builder.shuffleMode = getShuffleMode();
				builder.repeatMode = getRepeatMode();
				builder.playlistId = getClass().getName();
				playlist = builder.build();

				refreshPlaylistView();
			}
		}

		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

		Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			lastRotation = display.getRotation();
		}

		// -1 makes applyThemeColor take the toolbar theme's color until a swatch arrives.
		applyThemeColor(-1);
	}

	/**
	 * The manager answers with PLAYLIST_LOADED or PLAYLIST_NOT_LOADED; the latter makes the
	 * receiver expand the playlist.
	 */
	private void loadPlaylist(long maxAgeMillis) {
		Intent requestIntent = new Intent("com.mivorio.dev733682.app835404.Audio368326.PlaylistManager.action.LOAD", null, this, Audio368326_PlaylistManager.class);
		requestIntent.putExtra("com.mivorio.dev733682.app835404.PlaylistManager.extra.FILENAME", "Audio368326_playlist.json");
		requestIntent.putExtra("com.mivorio.dev733682.app835404.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		startService(requestIntent);
	}

	/**
	 * True while the info dialog is meant to be open; onPrepareDialog fills the view only then,
	 * and the dialog's OK and cancel clear it.
	 */
	boolean showingTrackInfo;
	/**
	 * Remembers a spinner request made while refreshItem did not exist yet.
	 */
	private boolean progressPending;
	private boolean needRefresh;

	/**
	 * Each entry's item id is the track index and its group is the action, so
	 * onContextItemSelected reads both back from the chosen entry. The info entry is offered only
	 * when the item exists.
	 */
	@Override
	public final void onTrackContextMenu(ContextMenu menu, int index) {
		if (playlist != null && playlist.isValidIndex(index)) {
			final AudioItem item = playlist.getItem(index);
			if (item != null) {
				menu.setHeaderTitle(item.title);
				menu.add(MENU_GROUP_INFO, index, 0, R.string.audio_context_menu_track_info);
			}
			else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			// Ringtones are offered only on devices with a phone.
			if (ringtoneAllowed && hasPhone()) {
				menu.add(MENU_GROUP_RINGTONE, index, 0, R.string.audio_context_menu_ringtone);
			}
			if (notificationAllowed) {
				menu.add(MENU_GROUP_NOTIFICATION, index, 0, R.string.audio_context_menu_notification_sound);
			}
			if (alarmAllowed) {
				menu.add(MENU_GROUP_ALARM, index, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (shareAllowed) {
				menu.add(MENU_GROUP_SHARE, index, 0, R.string.audio_context_menu_share);
			}

			// Cache and playback actions, each only where onContextItemSelected acts on it
			if (item != null) {
				// Only remote items that are not live streams can be cached or downloaded.
				boolean cacheable = item.isRemote() && !item.source.isLive();
				if (cacheable) {
					menu.add(MENU_GROUP_CACHE, index, 0, R.string.audio_context_menu_cache_and_play);
					menu.add(MENU_GROUP_DOWNLOAD, index, 0, R.string.audio_context_menu_download);
				}
				// Cancel is offered only while the entry is queued or downloading.
				if (cacheService != null) {
					CacheState state = cacheService.getCacheItem(item.uri).state;
					if (state == CacheState.QUEUED || state == CacheState.DOWNLOADING) {
						menu.add(MENU_GROUP_CANCEL_QUEUED, index, 0, R.string.audio_context_menu_cancel_download);
					}
				}
				menu.add(MENU_GROUP_PLAY, index, 0, R.string.audio_context_menu_play);
				// Pause and stop only make sense when the service plays this list and the track
				// can play there.
				boolean playable = isPlayingCurrentPlaylist() && playlist.isPlayableAt(index);
				if (playable) {
					menu.add(MENU_GROUP_PAUSE, index, 0, R.string.audio_context_menu_pause);
					menu.add(MENU_GROUP_STOP, index, 0, R.string.audio_context_menu_stop);
				}
				// Restart resets stored progress through the cache service, so a bound cache
				// service is enough to offer it.
				if (playable || cacheService != null) {
					menu.add(MENU_GROUP_RESTART, index, 0, R.string.audio_context_menu_restart);
				}
				// With a cache service bound, removal is offered for cached items; without one,
				// for any cacheable item.
				if (cacheService != null ? cacheService.isCached(item.uri) : cacheable) {
					menu.add(MENU_GROUP_REMOVE_FROM_CACHE, index, 0, R.string.audio_context_menu_remove_from_cache);
				}
			}
		}
	}

	/**
	 * The item id is the track index; -1 is left to the base class, as are unknown groups. Handled
	 * groups return true even when their checks let nothing happen.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem menuItem) {
		final int index = menuItem.getItemId();
		if (index == MENU_ID_CONTEXT) {
			return super.onContextItemSelected(menuItem);
		}
		PendingIntent playTrackIntent;
		switch (menuItem.getGroupId()) {
		case MENU_GROUP_INFO:
			if (playlist != null) {
				AudioItem item = playlist.getItem(index);
				if (item != null) {
					// trackInfoItem must be set before showDialog, because onPrepareDialog starts
					// the fetch for it.
					trackInfoItem = item;
					showDialog(GETTING_TRACK_INFO_DIALOG);
				}
			}
			break;

		case MENU_GROUP_CACHE:
			if (playlist != null) {
				AudioItem item = playlist.getItem(index);
				if (item != null && item.isRemote() && !item.source.isLive()) {
					// Cache-and-play builds a play intent for AudioService with the index,
					// playlist id, manager prefix, title and a pending intent that reloads the
					// playlist file. Each PendingIntent gets its own request code from
					// IdGenerator, so earlier ones are not reused with stale extras.
					int requestCode = IdGenerator.nextId();
					final Playlist listData = playlist;
					final String trackTitle = item.title;
					Intent intent = new Intent("com.mivorio.dev733682.app835404.audio.action.PLAY", null, this, AudioService.class);
					intent.putExtra("com.mivorio.dev733682.app835404.extra.TRACK_INDEX", index);
					intent.putExtra("com.mivorio.dev733682.app835404.extra.PLAYER_TYPE", 0);
					if (listData != null) {
						intent.putExtra("com.mivorio.dev733682.app835404.extra.PLAYLIST_ID", listData.id);
					}
					intent.putExtra("com.mivorio.dev733682.app835404.extra.PLAYLIST_MANAGER_PREFIX", Audio368326_PlaylistManager.getActionPrefix());
					if (trackTitle != null && ! trackTitle.isEmpty()) {
						intent.putExtra("com.mivorio.dev733682.app835404.extra.TITLE", trackTitle);
					}

					Intent playlistLoadIntent = Audio368326_PlaylistManager.createLoadIntent(this, "Audio368326_playlist.json");
					intent.putExtra("com.mivorio.dev733682.app835404.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.nextId(), playlistLoadIntent, 0));

					playTrackIntent = PendingIntent.getService(this, requestCode, intent, 0);
					if (playTrackIntent != null) {
						// A bound cache service starts the download with the play intent directly;
						// otherwise a DOWNLOAD intent with AUTOPLAY true carries the same pending
						// intent to the cache service.
						if (cacheService != null) {
							cacheService.startDownload(item.uri, false, true, playTrackIntent);
						}
						else {
							Intent cacheIntent = new Intent("com.mivorio.dev733682.app835404.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							cacheIntent.putExtra("com.mivorio.dev733682.app835404.extra.FROM_URI", item.uri);
							cacheIntent.putExtra("com.mivorio.dev733682.app835404.extra.AUTOPLAY", true);
							cacheIntent.putExtra("com.mivorio.dev733682.app835404.extra.AUTOPLAY_INTENT", playTrackIntent);
							startService(cacheIntent);
						}
					}
					else {
						Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
					}
				}
			}
			break;

		// Same download path as cache-and-play, but with no play intent and AUTOPLAY false.
		case MENU_GROUP_DOWNLOAD:
			if (playlist != null) {
				AudioItem item = playlist.getItem(index);
				if (item != null && item.isRemote() && !item.source.isLive()) {
					if (cacheService != null) {
						cacheService.download(item.uri);
					}
					else {
						Intent cacheIntent = new Intent("com.mivorio.dev733682.app835404.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
						cacheIntent.putExtra("com.mivorio.dev733682.app835404.extra.FROM_URI", item.uri);
						cacheIntent.putExtra("com.mivorio.dev733682.app835404.extra.AUTOPLAY", false);
						startService(cacheIntent);
					}
				}
			}
			break;

		// With write-settings access the flow goes straight to the storage permission step;
		// without it the user is sent to the settings screen and onActivityResult continues from
		// there.
		case MENU_GROUP_RINGTONE:
			if (ringtoneAllowed) {
				if (canWriteSettings()) {
					setRingtoneWithPermission(PERMISSION_REQUEST_SET_RINGTONE, index);
				}
				else {
					requestWriteSettingsPermission(PERMISSION_REQUEST_SET_RINGTONE, index);
				}
			}
			break;

		case MENU_GROUP_NOTIFICATION:
			if (notificationAllowed) {
				if (canWriteSettings()) {
					setRingtoneWithPermission(PERMISSION_REQUEST_SET_NOTIFICATION, index);
				}
				else {
					requestWriteSettingsPermission(PERMISSION_REQUEST_SET_NOTIFICATION, index);
				}
			}
			break;

		case MENU_GROUP_ALARM:
			if (alarmAllowed) {
				if (canWriteSettings()) {
					setRingtoneWithPermission(PERMISSION_REQUEST_SET_ALARM, index);
				}
				else {
					requestWriteSettingsPermission(PERMISSION_REQUEST_SET_ALARM, index);
				}
			}
			break;

		case MENU_GROUP_SHARE:
			if (shareAllowed) {
				Intent intent = null;
				if (playlist != null) {
					AudioItem item = playlist.getItem(index);
					if (item != null) {
						// Falls back to the app label if the listening text comes out empty.
						String text = buildListeningText(item);
						if (text.length() == 0) {
							text = getString(R.string.listening_to, AppInfo.getLabel(this, appLabelRes));
						}
						intent = new Intent(Intent.ACTION_SEND);
						intent.setType("text/plain");
						intent.putExtra(Intent.EXTRA_TEXT, text);
					}
					else {
						Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
					}
				}
				else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
				if (intent != null) {
					startActivity(intent);
				}
			}
			break;

		// Pause and stop act only when the service plays this list and the track is playable;
		// otherwise the pick is ignored but still reported as handled.
		case MENU_GROUP_PAUSE:
			if (audioService != null && playlist != null) {
				boolean consumed = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isPlayableAt(index);
				if (consumed) {
					audioService.startIndex = 0;
					audioService.setAutoStart(false);

					Intent pauseIntent = new Intent(audioService.getActionPause(), null, this, audioService.getClass());
					startService(pauseIntent);
				}
			}
			break;

		case MENU_GROUP_STOP:
			if (audioService != null && playlist != null) {
				boolean consumed = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isPlayableAt(index);
				if (consumed) {
					audioService.startIndex = 0;
					audioService.setAutoStart(false);

					Intent stopIntent = new Intent(audioService.getActionStop(), null, this, audioService.getClass());
					startService(stopIntent);
				}
			}
			break;

		// On this list the service seeks to 0 and the cached progress is reset; otherwise a bound
		// cache service still resets the stored progress. Either case redraws the rows and returns
		// true at once.
		case MENU_GROUP_RESTART:
			if (audioService != null && playlist != null) {
				boolean consumed = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isPlayableAt(index);
				if (consumed) {
					audioService.startIndex = 0;
					audioService.setAutoStart(false);
					audioService.seekTo(0);

					if (cacheService != null) {
						cacheService.updateProgress(playlist.uriAt(index), 0);
					}
					consumed = true;
				}
				else {
					if (cacheService != null) {
						cacheService.updateProgress(playlist.uriAt(index), 0);
						consumed = true;
					}
				}
				if (consumed) {
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
						return true;
					}
				}
			}
			break;

		// Deletes through the bound cache service, or sends a DELETE intent for the URI when it is
		// not bound.
		case MENU_GROUP_REMOVE_FROM_CACHE:
			if (playlist != null) {
				AudioItem item = playlist.getItem(index);
				if (item != null) {
					if (cacheService != null) {
						cacheService.deleteFile(item.uri);
					}
					else {
						Intent cacheIntent = new Intent("com.mivorio.dev733682.app835404.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
						cacheIntent.putExtra("com.mivorio.dev733682.app835404.extra.FROM_URI", item.uri);
						startService(cacheIntent);
					}
				}
			}
			break;

		case MENU_GROUP_CANCEL_QUEUED:
			if (playlist != null && cacheService != null) {
				AudioItem item = playlist.getItem(index);
				if (item != null) {
					cacheService.cancelDownload(item.uri);
				}
			}
			break;

		// Play and tap-to-play share one path through playTrack.
		case MENU_GROUP_PLAY:
		case MENU_GROUP_TAP_TO_PLAY:
			playTrack(index);
			break;

		default:
			return super.onContextItemSelected(menuItem);
		}
		return true;
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	/**
	 * Without a title the URI is used, or an empty text when there is none. Otherwise the title
	 * gets a bracket of the non-empty artist, album and year joined by ", ", e.g. title "Song",
	 * artist "A", album "B" give "Song (A, B)". Shareable items add a space and the URI, and the
	 * whole text is wrapped in the listening-to string.
	 */
	private String buildListeningText(AudioItem item) {
		String text = "";
		if (item != null) {
			String title = item.title;
			if (title == null || title.length() <= 0) {
				String uri = item.uri;
				if (uri != null && uri.length() > 0) {
					text = item.uri;
				}
			}
			else {
				boolean showArtist = false;
				boolean showAlbum = false;
				boolean showYear = false;

				String artist = item.artist;
				if (artist != null && artist.length() > 0) {
					showArtist = true;
				}
				String album = item.album;
				if (album != null && album.length() > 0) {
					showAlbum = true;
				}
				String year = item.year;
				if (year != null && year.length() > 0) {
					showYear = true;
				}
				if (showArtist || showAlbum || showYear) {
					title += " (";
					if (showArtist)
					{
						title += artist;
						if (showAlbum)
						{
							title += ", " + album;
						}
						if (showYear)
						{
							title += ", " + year;
						}
					}
					else if (showAlbum)
					{
						title += album;
						if (showYear)
						{
							title += ", " + year;
						}
					}
					else if (showYear)
					{
						title += year;
					}
					title += ")";
				}
				text = title;
				if (item.isShareable()) {
					if (text.length() > 0) {
						text += " ";
					}
					text += item.uri;
				}
			}
		}
		return getString(R.string.listening_to, text);
	}

	/**
	 * The info view is kept in trackInfoView so onPrepareDialog can fill it and
	 * onSaveInstanceState can read its scroll offset. OK and cancel both clear showingTrackInfo.
	 */
	@Override
	protected Dialog onCreateDialog(int which) {
		switch (which) {
		case TRACK_INFO_DIALOG:
			trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
			return new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.audio_context_menu_track_info)
				.setView(trackInfoView)
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						showingTrackInfo = false;
					}
				})
				.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						showingTrackInfo = false;
					}
				}).create();

		case GETTING_TRACK_INFO_DIALOG:
			ProgressDialog progressDialog = new ProgressDialog(this);

			progressDialog.setMessage(getString(R.string.getting_track_info));
			progressDialog.setIndeterminate(true);
			// Cancelling the progress dialog stops a running fetch, forgets the item and removes
			// the dialog; with no task the dialog is only dismissed.
			progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				public void onCancel(DialogInterface dialog) {
					if (metadataTask != null) {
						metadataTask.cancel(true);
						metadataTask = null;
						trackInfoItem = null;
						Audio368326.this.removeDialog(GETTING_TRACK_INFO_DIALOG);
					}
				}
			});
			return progressDialog;
		}
		return super.onCreateDialog(which);
	}

	@Override
	protected void onPrepareDialog(int which, final Dialog dialog) {
		super.onPrepareDialog(which, dialog);

		switch (which) {
		case TRACK_INFO_DIALOG:
			// Filled only while showingTrackInfo is true; the title falls back to the no-title
			// text when trackInfoTitle is null or empty.
			if (showingTrackInfo && trackInfoView != null) {
				{
					TextView title = (TextView) trackInfoView.findViewById(R.id.title_text);
					if (title != null) {
						title.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
					}
				}

				{
					View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
					View artistDivider = trackInfoView.findViewById(R.id.artist_line);
					TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
					if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
						if (artistHeading != null) {
							artistHeading.setVisibility(View.VISIBLE);
						}
						if (artistDivider != null) {
							artistDivider.setVisibility(View.VISIBLE);
						}
						if (artistText != null) {
							artistText.setText(trackInfoArtist);
							artistText.setVisibility(View.VISIBLE);
						}
					}
					else {
						if (artistHeading != null) {
							artistHeading.setVisibility(View.GONE);
						}
						if (artistDivider != null) {
							artistDivider.setVisibility(View.GONE);
						}
						if (artistText != null) {
							artistText.setVisibility(View.GONE);
						}
					}
				}

				{
					View albumHeading = trackInfoView.findViewById(R.id.album_heading);
					View albumDivider = trackInfoView.findViewById(R.id.album_line);
					TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
					if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
						if (albumHeading != null) {
							albumHeading.setVisibility(View.VISIBLE);
						}
						if (albumDivider != null) {
							albumDivider.setVisibility(View.VISIBLE);
						}
						if (albumText != null) {
							albumText.setText(trackInfoAlbum);
							albumText.setVisibility(View.VISIBLE);
						}
					}
					else {
						if (albumHeading != null) {
							albumHeading.setVisibility(View.GONE);
						}
						if (albumDivider != null) {
							albumDivider.setVisibility(View.GONE);
						}
						if (albumText != null) {
							albumText.setVisibility(View.GONE);
						}
					}
				}

				{
					View yearHeading = trackInfoView.findViewById(R.id.year_heading);
					View yearDivider = trackInfoView.findViewById(R.id.year_line);
					TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
					if (trackInfoYear != null && trackInfoYear.length() > 0) {
						if (yearHeading != null) {
							yearHeading.setVisibility(View.VISIBLE);
						}
						if (yearDivider != null) {
							yearDivider.setVisibility(View.VISIBLE);
						}
						if (yearText != null) {
							yearText.setText(trackInfoYear);
							yearText.setVisibility(View.VISIBLE);
						}
					}
					else {
						if (yearHeading != null) {
							yearHeading.setVisibility(View.GONE);
						}
						if (yearDivider != null) {
							yearDivider.setVisibility(View.GONE);
						}
						if (yearText != null) {
							yearText.setVisibility(View.GONE);
						}
					}
				}

				{
					View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
					View shoutcastDivider = trackInfoView.findViewById(R.id.shoutcast_line);
					TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
					if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
						if (shoutcastHeading != null) {
							shoutcastHeading.setVisibility(View.VISIBLE);
						}
						if (shoutcastDivider != null) {
							shoutcastDivider.setVisibility(View.VISIBLE);
						}
						if (shoutcastText != null) {
							shoutcastText.setText(trackInfoShoutcast);
							shoutcastText.setVisibility(View.VISIBLE);
						}
					}
					else {
						if (shoutcastHeading != null) {
							shoutcastHeading.setVisibility(View.GONE);
						}
						if (shoutcastDivider != null) {
							shoutcastDivider.setVisibility(View.GONE);
						}
						if (shoutcastText != null) {
							shoutcastText.setVisibility(View.GONE);
						}
					}
				}

				{
					View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
					View descriptionDivider = trackInfoView.findViewById(R.id.description_line);
					TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
					if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
						if (descriptionHeading != null) {
							descriptionHeading.setVisibility(View.VISIBLE);
						}
						if (descriptionDivider != null) {
							descriptionDivider.setVisibility(View.VISIBLE);
						}
						if (descriptionText != null) {
							descriptionText.setText(trackInfoDescription);
							descriptionText.setVisibility(View.VISIBLE);
							// The scroll is posted so it runs after the text has been laid out; it
							// only happens when a description is shown.
							final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
							if (scrollView != null) {
								scrollView.post(new Runnable() {
									@Override
									public void run() {
										scrollView.scrollTo(0, trackInfoScrollY);
									}
								});
							}
						}
					}
					else {
						if (descriptionHeading != null) {
							descriptionHeading.setVisibility(View.GONE);
						}
						if (descriptionDivider != null) {
							descriptionDivider.setVisibility(View.GONE);
						}
						if (descriptionText != null) {
							descriptionText.setVisibility(View.GONE);
						}
					}
				}
			}
			break;

		case GETTING_TRACK_INFO_DIALOG:
			{
				// A fetch is started each time this dialog is prepared with an item pending;
				// without an item the dialog is removed on the next pass of the handler.
				final AudioItem item = trackInfoItem;
				if (item != null) {
					if (item.source.isLive()) {
						// A live URI whose last fetch failed is not fetched again; the
						// empty info is shown straight away.
						if (isDifferentFromLastBad(item.uri)) {
							trackInfoItem = item;
							// The live-stream task reports stream statistics through the
							// StreamInfo callback; a tag result is not used for live items.
							RemoteTrackInfoTask task = new RemoteTrackInfoTask(new MetadataTaskListener() {
								@Override
								public void MetadataError(Exception e) {
									// A failed fetch marks this URI as bad. The mark is saved
									// with the instance state, so it lasts across recreation.
									lastBadHtml = item.uri;
									showTrackInfo(item, StreamInfo.none());
								}

								@Override
								public void MetadataReady(AudioMetadata metadata) {
								}

								@Override
								public void MetadataReady(StreamInfo streamInfo) {
									showTrackInfo(item, streamInfo);
								}
							});
							// Kept so the dialog's cancel and onDestroy can stop the task.
							metadataTask = task;
							task.execute(new String[] { item.uri });
						}
						else
						{
							showTrackInfo(item, StreamInfo.none());
						}
					}
					else {
						// Non-live items read tags; a stream-info result or an error ends in
						// showTrackInfo instead.
						trackInfoItem = item;
						MetadataTaskListener listener = new MetadataTaskListener() {
							@Override
							public void MetadataError(Exception e) {
								showTrackInfo(item, StreamInfo.none());
							}

							// The file's tags fill the fields, then the info dialog replaces the
							// progress dialog.
							@Override
							public void MetadataReady(AudioMetadata metadata) {
								// The fields are written in the callback before the post, and
								// refreshTrackInfo then clears the task and the item and resets
								// the scroll before the info dialog is shown.
								trackInfoTitle = metadata.getTitle();
								trackInfoAlbum = metadata.getAlbum();
								trackInfoArtist = metadata.getArtist();
								trackInfoYear = metadata.getYear();
								trackInfoShoutcast = "";
								trackInfoDescription = metadata.getDescription();
								if (handler != null) {
									handler.post(new Runnable() {
										@Override
										public void run() {
											removeDialog(GETTING_TRACK_INFO_DIALOG);
											refreshTrackInfo();
											showingTrackInfo = true;
											showDialog(TRACK_INFO_DIALOG);
										}
									});
								}
							}

							@Override
							public void MetadataReady(StreamInfo info) {
								showTrackInfo(item, info);
							}
						};

						// Local items are assets; a set folder is prefixed, e.g. folder "tracks"
						// and uri "a.mp3" open "tracks/a.mp3".
						if (item.isLocal()) {
							LocalMetadataTask task = new LocalMetadataTask(listener);
							metadataTask = task;
							try {
								String fileName = item.uri;
								if (playlist.folder != null && !"".equals(playlist.folder)) {
									fileName = playlist.folder + "/" + fileName;
								}

								AssetFileDescriptor afd = getAssets().openFd(fileName);
								task.execute(new AssetFileDescriptor[] { afd });
							}
							catch (IOException e) {
								e.printStackTrace();
								metadataTask = null;
								trackInfoItem = null;
								if (handler != null) {
									handler.post(new Runnable() {
										@Override
										public void run() {
											removeDialog(GETTING_TRACK_INFO_DIALOG);
											showTrackInfo(item, StreamInfo.none());
										}
									});
								}
							}
						}
						else {
							// Other items are read by URI in a background task.
							RemoteMetadataTask task = new RemoteMetadataTask(listener);
							metadataTask = task;
							task.execute(new String[] { item.uri });
						}
					}
				}
				else {
					if (handler != null) {
						handler.post(new Runnable() {
							@Override
							public void run() {
								removeDialog(GETTING_TRACK_INFO_DIALOG);
							}
						});
					}
				}
			}
			break;
		}
	}

	/**
	 * A null uri never counts as different; while lastBadHtml is null every non-null uri does.
	 */
	private boolean isDifferentFromLastBad(final String uri) {
		return uri != null && ! uri.equals(lastBadHtml);
	}

	/**
	 * Back from the write-settings screen: if access is now granted and a request is pending, the
	 * storage permission step continues; otherwise the pending request is cleared. Every result
	 * still reaches the base class.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
		case PERMISSION_REQUEST_WRITE_SETTINGS:
			if (canWriteSettings()) {
				if (permissionRequestCode != -1 && permissionTrackIndex != -1) {
					setRingtoneWithPermission(permissionRequestCode, permissionTrackIndex);
				}
			}
			else {
				permissionRequestCode = -1;
				permissionTrackIndex = -1;
			}
			break;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * One permission is requested, so only the first result is checked; the pending fields are
	 * cleared for every code, including denials.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
		case PERMISSION_REQUEST_SET_RINGTONE:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				startSetRingtone(permissionTrackIndex, RingtoneManager.TYPE_RINGTONE);
			}
			break;

		case PERMISSION_REQUEST_SET_NOTIFICATION:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				startSetRingtone(permissionTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
			}
			break;

		case PERMISSION_REQUEST_SET_ALARM:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				startSetRingtone(permissionTrackIndex, RingtoneManager.TYPE_ALARM);
			}
			break;

		default:
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			break;
		}
		permissionRequestCode = -1;
		permissionTrackIndex = -1;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);

		// When shown, share is pinned to the bar with its icon; otherwise it is removed from the
		// menu.
		if (showShareOption) {
			MenuItem menuItem = menu.findItem(R.id.share);
			if (menuItem != null) {
				menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				menuItem.setIcon(R.drawable.ic_share_black_24dp);
			}
		}
		else {
			menu.removeItem(R.id.share);
		}

		// The refresh entry stays only while a refresh is possible, and a spinner asked for before
		// the menu existed starts now.
		if (needRefresh) {
			refreshItem = menu.findItem(R.id.refresh);
			if (progressPending) {
				startRefreshAnimation();
			}
		}
		else {
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	/**
	 * Without the refresh entry the request is only remembered in progressPending for
	 * onCreateOptionsMenu.
	 */
	private void startRefreshAnimation() {
		if (refreshItem != null) {
			android.support.v4.view.MenuItemCompat.setActionView(refreshItem, R.layout.refresh_progress);
			progressPending = false;
		}
		else {
			progressPending = true;
		}
	}

	/**
	 * progressPending is cleared in every case, so a stopped refresh does not spin again when the
	 * menu is rebuilt.
	 */
	private void stopRefreshAnimation() {
		if (refreshItem != null) {
			android.support.v4.view.MenuItemCompat.setActionView(refreshItem, (View) null);
		}
		progressPending = false;
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	/**
	 * Radio entries are checked from the stored modes; any shuffle mode other than SEQUENTIAL
	 * checks the on entry.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem menuItem;
		SubMenu subMenu;

		menuItem = menu.findItem(R.id.shuffle_mode);
		if (menuItem != null) {
			subMenu = menuItem.getSubMenu();
			if (subMenu != null) {
				menuItem = subMenu.findItem(getShuffleMode() == ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
				if (menuItem != null) {
					menuItem.setChecked(true);
				}
			}
		}

		menuItem = menu.findItem(R.id.repeat_mode);
		if (menuItem != null) {
			subMenu = menuItem.getSubMenu();
			if (subMenu != null) {
				RepeatMode repeatMode = getRepeatMode();
				int menuId = R.id.repeat_mode_off;
				switch (repeatMode) {
				case ONE_TRACK:
					menuId = R.id.repeat_mode_single;
					break;

				case ALL_TRACKS:
					menuId = R.id.repeat_mode_all;
					break;

				default:
					break;
				}

				menuItem = subMenu.findItem(menuId);
				if (menuItem != null) {
					menuItem.setChecked(true);
				}
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem menuItem) {
		boolean consumed = true;
		switch (menuItem.getItemId())
		{
		// This entry only shows a toast saying there is no current track.
		case R.id.goto_current_track:
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			break;

		// Repeat entries need a list; without one the pick passes on to the base class.
		case R.id.repeat_mode_off:
			if (playlist != null) {
				setRepeatMode(RepeatMode.OFF, null);
				break;
			}
			consumed = false;
			break;

		case R.id.repeat_mode_single:
			if (playlist != null) {
				setRepeatMode(RepeatMode.ONE_TRACK, null);
				break;
			}
			consumed = false;
			break;

		case R.id.repeat_mode_all:
			if (playlist != null) {
				setRepeatMode(RepeatMode.ALL_TRACKS, null);
				break;
			}
			consumed = false;
			break;

		case R.id.shuffle_mode_off:
			setShuffleMode(ShuffleMode.SEQUENTIAL, null);
			consumed = false;
			break;

		case R.id.shuffle_mode_on:
			setShuffleMode(ShuffleMode.SHUFFLE, null);
			consumed = false;
			break;

		// The scroll position is saved before expanding so the rebuilt list can return to it.
		case R.id.refresh:
			{
				savePlaylistPosition();
				expandPlaylist();
			}
			break;

		case R.id.stop:
			if (audioService != null) {
				Intent stopIntent = new Intent(audioService.getActionStop(), null, this, audioService.getClass());
				startService(stopIntent);
			}
			break;

		// A prepared service supplies its title, unless it is the no-track text, plus the URI of a
		// shareable current item; otherwise the list's current item is described; an empty result
		// falls back to the app label.
		case R.id.share:
			{
				String text = "";
				if (audioService != null && audioService.isPrepared()) {
					String title = audioService.getTitle();
					if (title != null && title.length() > 0 && ! title.equals(getString(R.string.no_track))) {
						text = getString(R.string.listening_to, title);
					}

					AudioItem item = audioService.getCurrentItem();
					if (item != null && item.isShareable()) {
						if (text.length() > 0) {
							text += " ";
						}
						text += item.uri;
					}
				}
				else if (playlist != null && playlist.currentIndex() != -1) {
					text = buildListeningText(playlist.getCurrentItem());
				}

				if (text.length() == 0) {
					text = getString(R.string.listening_to, AppInfo.getLabel(this, appLabelRes));
				}
				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, text);
				startActivity(intent);
				break;
			}

		default:
			consumed = false;
			break;
		}
		if (!consumed) {
			return super.onOptionsItemSelected(menuItem);
		}
		return true;
	}

	@Override
	protected void onStart() {
		super.onStart();

		// The playback mode is reread from preferences on every start.
		playbackMode = PodcastPreferences.getPlaybackMode(this);

		// Both services are bound once per visible period; the flags stop a second bind until
		// onStop unbinds.
		if (! serviceBound && ! serviceBinding) {
			serviceBinding = true;

			Intent startIntent = new Intent("com.mivorio.dev733682.app835404.audio.action.START", null, this, AudioService.class);
			startIntent.putExtra("com.mivorio.dev733682.app835404.extra.PLAYER_TYPE", 0);
			// Binding with BIND_AUTO_CREATE creates the service if needed; binding does not
			// deliver the START intent to onStartCommand.
			bindService(startIntent, audioConnection, Context.BIND_AUTO_CREATE);
			bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
		}

		// Each receiver is registered once and dropped in onStop, so broadcasts are only handled
		// while the activity is visible.
		if (audioReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev733682.app835404.broadcast.STATE_CHANGED");
			filter.addAction("com.mivorio.dev733682.app835404.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.mivorio.dev733682.app835404.broadcast.POSITION_CHANGED");
			filter.addAction("com.mivorio.dev733682.app835404.broadcast.TRACK_CHANGED");
			filter.addAction("com.mivorio.dev733682.app835404.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioReceiver = new AudioServiceReceiver();
			if (audioReceiver != null) {
				broadcastManager.registerReceiver(audioReceiver, filter);
			}
		}

		if (setRingtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev733682.app835404.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.mivorio.dev733682.app835404.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null) {
				broadcastManager.registerReceiver(setRingtoneReceiver, filter);
			}
		}

		if (playlistReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev733682.app835404.Audio368326.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.mivorio.dev733682.app835404.Audio368326.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.mivorio.dev733682.app835404.Audio368326.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.mivorio.dev733682.app835404.Audio368326.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.mivorio.dev733682.app835404.Audio368326.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				broadcastManager.registerReceiver(playlistReceiver, filter);
			}
		}

		// Brings the controls in line with whatever the service already knows.
		updateSeekBar();
	}

	@Override
	protected void onRestart() {
		super.onRestart();

		// On returning, an expanded list is expanded again, and a saved one is reloaded with a
		// one-day maximum age of 86,400,000 ms.
		if (playlistExpandable) {
			AdManager.reload();
			PlaylistStatus status = Audio368326_PlaylistManager.getStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			}
			else if (status == PlaylistStatus.SAVED) {
				loadPlaylist(1000*60*60*24);
			}
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onPause() {
		super.onPause();

		// Position and playback state are saved on every pause, before the activity might be
		// killed.
		savePlaylistPosition();
		configChanging = false;
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);

		// GettingTrackInfo is written only while a fetch is pending, because onCreate uses its
		// presence as that signal.
		if (trackInfoItem != null) {
			savedInstanceState.putParcelable("GettingTrackInfo", trackInfoItem);
		}
		savedInstanceState.putString("LastBad7Html", lastBadHtml);
		savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll offset is read from the live dialog only when it is shown; otherwise the
		// older value is not written.
		if (showingTrackInfo && trackInfoView != null) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
		savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
		savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
		savedInstanceState.putString("TrackInfoYear", trackInfoYear);
		savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
		savedInstanceState.putBoolean("StartProgressWhenActionReady", progressPending);
		savedInstanceState.putBoolean("NeedRefreshAction", needRefresh);
		savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		savedInstanceState.putString("StatusText", statusText);
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// Marks a configuration change; the flag is cleared again on the next onPause.
		configChanging = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	protected void onStop() {
		super.onStop();

		// An expandable list is saved unless the manager is already saving or expanding.
		if (playlistExpandable && ! Audio368326_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}

		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		// Both connections are unbound together because onStart binds them together.
		if (serviceBound || serviceBinding) {
			unbindService(audioConnection);
			unbindService(cacheConnection);
			serviceBound = false;
			serviceBinding = false;
		}

		if (audioReceiver != null) {
			broadcastManager.unregisterReceiver(audioReceiver);
			audioReceiver = null;
		}

		if (setRingtoneReceiver != null) {
			broadcastManager.unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}

		if (playlistReceiver != null) {
			broadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}

		// Cached views are dropped so they are found again after the next start, and any spinner
		// stops.
		trackTitleView = null;
		seekBar = null;
		stopRefreshAnimation();
	}

	@Override
	protected void onDestroy() {
		// The fetch is cancelled so its callbacks do not run against a destroyed activity;
		// audioService is cleared last.
		if (metadataTask != null) {
			metadataTask.cancel(true);
			metadataTask = null;
		}
		trackInfoItem = null;
		audioService = null;
		super.onDestroy();
	}

	/**
	 * Context-menu group ids; each tells onContextItemSelected which action an entry stands for,
	 * while the entry's item id carries the track index.
	 */
	protected static final int MENU_GROUP_RINGTONE = 1;
	protected static final int MENU_GROUP_NOTIFICATION = 2;
	protected static final int MENU_GROUP_ALARM = 3;
	protected static final int MENU_GROUP_SHARE = 4;
	protected static final int MENU_GROUP_INFO = 6;
	protected static final int MENU_GROUP_CACHE = 11;
	protected static final int MENU_GROUP_DOWNLOAD = 12;
	protected static final int MENU_GROUP_CANCEL_QUEUED = 13;
	protected static final int MENU_GROUP_PLAY = 14;
	protected static final int MENU_GROUP_TAP_TO_PLAY = 15;
	protected static final int MENU_GROUP_PAUSE = 16;
	protected static final int MENU_GROUP_STOP = 17;
	protected static final int MENU_GROUP_RESTART = 18;
	protected static final int MENU_GROUP_REMOVE_FROM_CACHE = 19;
	/**
	 * Managed dialog ids passed to showDialog, onCreateDialog, onPrepareDialog and removeDialog.
	 */
	static final int TRACK_INFO_DIALOG = 2;
	static final int GETTING_TRACK_INFO_DIALOG = 3;
	/**
	 * Request code for the write-settings screen result; the three codes below are permission
	 * request codes that also choose the ringtone type.
	 */
	private static final int PERMISSION_REQUEST_WRITE_SETTINGS = 50;
	private static final int PERMISSION_REQUEST_SET_RINGTONE = 1;
	private static final int PERMISSION_REQUEST_SET_NOTIFICATION = 2;
	private static final int PERMISSION_REQUEST_SET_ALARM = 3;
	/**
	 * Item id left to the base class's own context entry.
	 */
	private static final int MENU_ID_CONTEXT = -1;
	private AudioCacheService cacheService;
	private AudioService audioService;
	/**
	 * -1 means no track was requested through the launching intent.
	 */
	private int autoPlayTrack = -1;

	/**
	 * Handles the manager's replies. A loaded or expanded list takes the stored modes, is synced
	 * with the service, shown, and handed to the service again when the service had no list or the
	 * same playlist before the swap. A loaded list is also saved and restarts the pause blink; an
	 * expanded one stops the spinner; a list that could not be loaded is expanded instead.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.mivorio.dev733682.app835404.Audio368326.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Worked out before playlist is replaced, because the comparison has to use the
				// previous list.
				boolean areSame = (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist)));

				RepeatMode repeatMode = getRepeatMode();
				ShuffleMode shuffleMode = getShuffleMode();

				Playlist newList = Audio368326_PlaylistManager.getCurrentPlaylist();
				if (newList != null) {
					playlist = newList;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					syncServicePlaylist(playlist);
					refreshPlaylistView();

					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());

					savePlaylist();

					if (areSame) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
					updateSeekBar();

					if (audioService != null && isPlayingCurrentPlaylist() && audioService.getPlaybackState() == PlaybackState.Paused) {
						if (blinkController != null) {
							blinkController.start();
						}
					}
				}
			}
			else if ("com.mivorio.dev733682.app835404.Audio368326.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				expandPlaylist();
			}
			else if ("com.mivorio.dev733682.app835404.Audio368326.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				boolean areSame = (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist)));
				RepeatMode repeatMode = getRepeatMode();
				ShuffleMode shuffleMode = getShuffleMode();

				Playlist newList = Audio368326_PlaylistManager.getCurrentPlaylist();
				if (newList != null) {
					playlist = newList;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					syncServicePlaylist(playlist);
					refreshPlaylistView();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());
					if (areSame) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
				}

				stopRefreshAnimation();
			}
			else if ("com.mivorio.dev733682.app835404.Audio368326.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			}
			else if ("com.mivorio.dev733682.app835404.Audio368326.PlaylistManager.broadcast.ERROR".equals(action)) {
				// The status must name a PlaylistStatus value; only an expanding error stops the
				// spinner.
				String statusCode = intent.getStringExtra("com.mivorio.dev733682.app835404.PlaylistManager.extra.STATUS");
				if (statusCode != null) {
					PlaylistStatus status = PlaylistStatus.valueOf(statusCode);
					switch (status)	{
					case ERROR_LOADING:
						break;

					case ERROR_EXPANDING:
						stopRefreshAnimation();
						break;

					case ERROR_SAVING:
						break;
					}
				}
			}
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.mivorio.dev733682.app835404.SetRingtoneService.RINGTONE_SET".equals(action)) {
			}
			else if ("com.mivorio.dev733682.app835404.SetRingtoneService.ERROR".equals(action)) {
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	/**
	 * Ignores every broadcast unless the service plays this activity's list. A state change
	 * updates the title, buttons, time and blink and then redraws the rows; position and
	 * now-playing broadcasts update the bar and title; an error message replaces the title.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (! isPlayingCurrentPlaylist()) {
				return;
			}

			if ("com.mivorio.dev733682.app835404.broadcast.STATE_CHANGED".equals(action)) {
				String stateText = intent.getStringExtra("com.mivorio.dev733682.app835404.extra.STATE");

				// The STATE extra must hold a PlaybackState name; valueOf throws otherwise.
				PlaybackState state = PlaybackState.valueOf(stateText);
				switch (state) {
				// Preparing shows the pause button at once and starts the time at 0:00 while the
				// track loads.
				case Preparing:
					if (audioService != null) {
						setTrackTitle(audioService.getTitle());
					}
					updatePlayPauseButtons(true);
					stopBlink();
					if (seekBar != null) {
						seekBar.setProgress(0);
					}
					setCurrentTimeText("0:00");
					break;

				// Stopped resets the bar and blanks the title unless it already reads no-track.
				case Stopped:
					resetSeekBar();
					updatePlayPauseButtons(false);
					stopBlink();
					if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
						setTrackTitle("");
					}
					break;

				// Playing runs updateSeekBar, which also starts the one-second progress ticks.
				case Playing:
					updateSeekBar();
					updatePlayPauseButtons(true);
					stopBlink();
					break;

				case Paused:
					updatePlayPauseButtons(false);
					if (blinkController != null) {
						blinkController.start();
					}
					break;

				default:
					break;
				}

				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
			else if ("com.mivorio.dev733682.app835404.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					// A missing position extra counts as 0.
					int position = intent.getIntExtra("com.mivorio.dev733682.app835404.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setCurrentTimeText(TimeFormat.format(position));
				}
			}
			else if ("com.mivorio.dev733682.app835404.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String nowPlayingText = intent.getStringExtra("com.mivorio.dev733682.app835404.extra.NOW_PLAYING_TEXT");
				// Empty text shows no-track; while the service is stopped and a title is shown,
				// any new text is replaced by an empty title.
				if (nowPlayingText == null || nowPlayingText.length() == 0) {
					nowPlayingText = getString(R.string.no_track);
				}
				else {
					if (audioService != null && audioService.getPlaybackState() == PlaybackState.Stopped && statusText != null && !statusText.equals(getString(R.string.no_track))) {
						nowPlayingText = "";
					}
				}
				setTrackTitle(nowPlayingText);
			}
			else if ("com.mivorio.dev733682.app835404.broadcast.TRACK_CHANGED".equals(action)) {
			}
			else if ("com.mivorio.dev733682.app835404.broadcast.ERROR".equals(action)) {
				String error = intent.getStringExtra("com.mivorio.dev733682.app835404.extra.ERROR_MESSAGE");
				if (error != null) {
					setTrackTitle(error);
				}
			}
		}
	}

}
