/*
 * Keeps one MediaPlayer at a time for the current Playlist and drives it from start commands,
 * handed-over playlists and the player's callbacks, all on the main thread. A PLAY for a playlist
 * not yet held sends the caller's PendingIntent and waits until setLoadedPlaylist delivers a
 * playlist with that id. Each state, title, track, position and error change is broadcast locally,
 * and the playlist's playbackState is kept equal to the service's.
 */
package com.mivorio.dev733682.app835404;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Plays the tracks of a playlist with MediaPlayer: local tracks from the app's assets, remote
 * files and live streams by URL. Started with the PLAY, PAUSE, STOP, PREVIOUS and NEXT actions
 * and bound by the screens; every change goes out as a local broadcast.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {
	public enum PlaybackState {
		Stopped, Preparing, Playing, Paused
	}

	private static final String BASE = "com.mivorio.dev733682.app835404.";
	public static final String ACTION_START = BASE + "audio.action.START";
	public static final String ACTION_PLAY = BASE + "audio.action.PLAY";
	public static final String ACTION_PAUSE = BASE + "audio.action.PAUSE";
	public static final String ACTION_STOP = BASE + "audio.action.STOP";
	public static final String ACTION_PREVIOUS = BASE + "audio.action.PREVIOUS";
	public static final String ACTION_NEXT = BASE + "audio.action.NEXT";
	public static final String EXTRA_TRACK_INDEX = BASE + "extra.TRACK_INDEX";
	public static final String EXTRA_PLAYER_TYPE = BASE + "extra.PLAYER_TYPE";
	public static final String EXTRA_PLAYLIST_ID = BASE + "extra.PLAYLIST_ID";
	public static final String EXTRA_TITLE = BASE + "extra.TITLE";
	public static final String EXTRA_PLAYLIST_LOAD_INTENT = BASE + "extra.PLAYLIST_LOAD_INTENT";
	public static final String EXTRA_STATE = BASE + "extra.STATE";
	public static final String EXTRA_NOW_PLAYING_TEXT = BASE + "extra.NOW_PLAYING_TEXT";
	public static final String EXTRA_SEEK_POSITION = BASE + "extra.SEEK_POSITION";
	public static final String EXTRA_ERROR_MESSAGE = BASE + "extra.ERROR_MESSAGE";
	public static final String BROADCAST_STATE_CHANGED = BASE + "broadcast.STATE_CHANGED";
	public static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = BASE + "broadcast.NOW_PLAYING_TEXT_CHANGED";
	public static final String BROADCAST_POSITION_CHANGED = BASE + "broadcast.POSITION_CHANGED";
	public static final String BROADCAST_TRACK_CHANGED = BASE + "broadcast.TRACK_CHANGED";
	public static final String BROADCAST_ERROR = BASE + "broadcast.ERROR";

	/**
	 * The created instance, for the playlist managers' static calls; they run on their worker
	 * threads and hand over on the main thread.
	 */
	private static volatile AudioService running;

	/**
	 * The track an awaited playlist starts with (see setAutoStart).
	 */
	public int startIndex;
	/**
	 * A pending PLAY needs both this flag and awaitedPlaylistId before isAwaiting accepts a
	 * playlist.
	 */
	private boolean autoStart;
	private String awaitedPlaylistId;
	/**
	 * The caller's PendingIntent, sent to have the playlist loaded. It is kept after a handover
	 * and is cleared only by setAutoStart(false).
	 */
	private PendingIntent awaitedLoadIntent;

	private Playlist playlist;
	private MediaPlayer player;
	/**
	 * True only between onPrepared and the next releasePlayer, and it gates every call that
	 * queries or seeks the player.
	 */
	private boolean prepared;
	private AudioItem currentItem;
	private String title = "";
	private PlaybackState state = PlaybackState.Stopped;
	/**
	 * Taken from PLAY and echoed in every state broadcast; a PLAY without the extra keeps the last
	 * value.
	 */
	private int playerType;
	private LocalBroadcastManager broadcastManager;
	private Handler handler;

	/**
	 * Sends the position every second while Playing. Once the state changes, the check fails and
	 * it stops re-posting itself, and setState also removes any pending run, so at most one is
	 * queued.
	 */
	private final Runnable positionUpdater = new Runnable() {
		@Override
		public void run() {
			if (state == PlaybackState.Playing) {
				broadcastPosition(getPosition());
				handler.postDelayed(this, 1000);
			}
		}
	};

	/**
	 * A manager loaded a playlist: the service takes it when it awaits that playlist's id.
	 */
	public static void setLoadedPlaylist(final Playlist loaded) {
		// Posted to the main looper so the handover runs on the thread that owns the player and
		// handler, whatever thread the manager calls from.
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				AudioService service = running;
				if (service != null && loaded != null && service.isAwaiting(loaded.id)) {
					// The wait is cleared before play, so a second delivery with the same id is
					// ignored.
					service.awaitedPlaylistId = null;
					service.autoStart = false;
					service.setPlaylist(loaded);
					// startIndex may be -1 or out of range; play then falls back to the playlist's
					// current track.
					service.play(service.startIndex);
				}
			}
		});
	}

	/**
	 * A manager expanded a playlist: the service takes the expanded one as it takes a loaded one.
	 */
	public static void setExpandedPlaylist(final Playlist expanded) {
		// The same acceptance rule applies: an expanded playlist is taken only while its id is
		// awaited.
		setLoadedPlaylist(expanded);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
		handler = new Handler();
		running = this;
	}

	@Override
	public void onDestroy() {
		handler.removeCallbacks(positionUpdater);
		releasePlayer();
		// A newer instance may already have replaced this one in running, so only this instance's
		// own reference is cleared.
		if (running == this) {
			running = null;
		}
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return new ServiceBinder<AudioService>(this);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		String action = intent != null ? intent.getAction() : null;
		if (ACTION_PLAY.equals(action)) {
			playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);
			// -1 when absent, which play turns into the current track.
			int index = intent.getIntExtra(EXTRA_TRACK_INDEX, -1);
			String playlistId = intent.getStringExtra(EXTRA_PLAYLIST_ID);
			PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);
			// The service waits only if both id and load intent are given and the held playlist
			// has another id; a PLAY for the held playlist plays at once.
			if (playlistId != null && loadIntent != null && (playlist == null || !playlistId.equals(playlist.id))) {
				// Play once the manager has loaded the playlist; show the track's title meanwhile
				stopPlayer();
				awaitedPlaylistId = playlistId;
				awaitedLoadIntent = loadIntent;
				startIndex = index;
				autoStart = true;
				setTitle(intent.getStringExtra(EXTRA_TITLE));
				sendLoadIntent();
			} else {
				play(index);
			}
		} else if (ACTION_PAUSE.equals(action)) {
			// Only a Playing track pauses; a PAUSE that arrives while Preparing is dropped.
			if (state == PlaybackState.Playing) {
				player.pause();
				setState(PlaybackState.Paused);
			}
		} else if (ACTION_STOP.equals(action)) {
			stopPlayer();
		} else if (ACTION_PREVIOUS.equals(action)) {
			if (playlist != null) {
				// startTrack then plays whatever track playPrevious made current, or sets Stopped
				// if that track is not playable.
				playlist.playPrevious();
				startTrack();
			}
		} else if (ACTION_NEXT.equals(action)) {
			// When advance returns false, NEXT does nothing and the current track keeps playing.
			if (playlist != null && playlist.advance(Playlist.AdvanceReason.MANUAL)) {
				startTrack();
			}
		}
		return START_NOT_STICKY;
	}

	public String getActionPlay() {
		return ACTION_PLAY;
	}

	public String getActionPause() {
		return ACTION_PAUSE;
	}

	public String getActionStop() {
		return ACTION_STOP;
	}

	public String getActionPrevious() {
		return ACTION_PREVIOUS;
	}

	public String getActionNext() {
		return ACTION_NEXT;
	}

	public Playlist getPlaylist() {
		return playlist;
	}

	public void setPlaylist(Playlist playlist) {
		this.playlist = playlist;
		if (playlist != null) {
			// Copies the service's state into the newly held playlist; setState keeps the two in
			// step from then on.
			playlist.playbackState = state;
		}
	}

	/**
	 * True while an autoplay PLAY awaits its playlist; false also drops that wait.
	 */
	public void setAutoStart(boolean autoStart) {
		this.autoStart = autoStart;
		if (!autoStart) {
			awaitedPlaylistId = null;
			awaitedLoadIntent = null;
		}
	}

	public AudioItem getCurrentItem() {
		return currentItem;
	}

	public PlaybackState getPlaybackState() {
		return state;
	}

	public boolean isPrepared() {
		return prepared;
	}

	/**
	 * Anything but paused: a requested track may start.
	 */
	public boolean isActive() {
		return state != PlaybackState.Paused;
	}

	public boolean isPlaying() {
		return state == PlaybackState.Playing;
	}

	public boolean isPaused() {
		return state == PlaybackState.Paused;
	}

	public boolean isStreaming() {
		return currentItem != null && currentItem.isRemote();
	}

	public int getDuration() {
		// -1 before onPrepared and after release.
		return prepared ? player.getDuration() : -1;
	}

	public int getPosition() {
		return prepared ? player.getCurrentPosition() : -1;
	}

	public String getTitle() {
		return title;
	}

	public void seekTo(int position) {
		if (prepared) {
			player.seekTo(position);
			// The requested position is broadcast at once, without waiting for the seek to finish.
			broadcastPosition(position);
		}
	}

	public void setRepeatMode(Playlist.RepeatMode mode) {
		if (playlist != null) {
			playlist.repeatMode = mode;
		}
	}

	public Playlist.RepeatMode getDefaultRepeat() {
		return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
	}

	public Playlist.ShuffleMode getDefaultShuffle() {
		return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
	}

	private boolean isAwaiting(String playlistId) {
		return autoStart && awaitedPlaylistId != null && awaitedPlaylistId.equals(playlistId);
	}

	private void sendLoadIntent() {
		try {
			// A cancelled PendingIntent drops the wait and reports the exception text as an error.
			awaitedLoadIntent.send();
		} catch (PendingIntent.CanceledException e) {
			setAutoStart(false);
			fail(e.toString());
		}
	}

	/**
	 * Resumes the paused track when it is the one asked for, else starts the track at the index
	 * (the playlist's current one when the index is not valid).
	 */
	private void play(int index) {
		if (playlist == null) {
			return;
		}
		// Example: index -1 with current index 3 plays track 3, and a negative current index
		// becomes 0.
		if (!playlist.isValidIndex(index)) {
			index = Math.max(playlist.currentIndex(), 0);
		}
		// Resumes only if paused, on the same index and with the same item by source and uri; any
		// other PLAY restarts the track from the beginning, even the one already playing.
		if (state == PlaybackState.Paused && index == playlist.currentIndex() && AudioItem.isSame(currentItem, playlist.getItem(index))) {
			player.start();
			setState(PlaybackState.Playing);
			return;
		}
		playlist.setCurrentIndex(index);
		startTrack();
	}

	private void startTrack() {
		// The old player is released first, so at most one MediaPlayer exists at a time.
		releasePlayer();
		AudioItem item = playlist.getCurrentItem();
		// An unplayable item sets Stopped without a TRACK_CHANGED broadcast and leaves currentItem
		// unchanged.
		if (item == null || !playlist.isPlayableAt(playlist.currentIndex())) {
			setState(PlaybackState.Stopped);
			return;
		}
		// currentItem and title change before the data source is set, so a failure below reports
		// this track's title.
		currentItem = item;
		setTitle(item.title != null && item.title.length() > 0 ? item.title : item.uri);
		broadcastManager.sendBroadcast(broadcast(BROADCAST_TRACK_CHANGED));
		player = new MediaPlayer();
		player.setOnPreparedListener(this);
		player.setOnCompletionListener(this);
		player.setOnErrorListener(this);
		try {
			if (item.isLocal()) {
				String folder = playlist.folder;
				// Example: folder "songs" and uri "a.mp3" open the asset "songs/a.mp3"; with no
				// folder, the uri itself is the asset path.
				String path = folder != null && folder.length() > 0 ? folder + "/" + item.uri : item.uri;
				AssetFileDescriptor descriptor = getAssets().openFd(path);
				try {
					player.setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(), descriptor.getLength());
				} finally {
					descriptor.close();
				}
			} else {
				player.setDataSource(item.uri);
			}
			// Preparing is broadcast before prepareAsync, and onPrepared starts playback later.
			setState(PlaybackState.Preparing);
			player.prepareAsync();
		} catch (IOException | RuntimeException e) {
			releasePlayer();
			setState(PlaybackState.Stopped);
			fail(getString(R.string.unable_to_play_track, title));
		}
	}

	@Override
	public void onPrepared(MediaPlayer mp) {
		// prepared is set before Playing is broadcast, so getPosition and getDuration already
		// return real values when that broadcast goes out.
		prepared = true;
		mp.start();
		setState(PlaybackState.Playing);
	}

	/**
	 * The next track follows the repeat and shuffle modes; past the end of the list it stops.
	 */
	@Override
	public void onCompletion(MediaPlayer mp) {
		// advance decides with TRACK_ENDED; a false result releases the player and broadcasts
		// Stopped.
		if (playlist != null && playlist.advance(Playlist.AdvanceReason.TRACK_ENDED)) {
			startTrack();
		} else {
			stopPlayer();
		}
	}

	@Override
	public boolean onError(MediaPlayer mp, int what, int extra) {
		releasePlayer();
		setState(PlaybackState.Stopped);
		fail(getString(R.string.unable_to_play_track, title));
		// Returning true marks the error as handled, so MediaPlayer does not also call
		// onCompletion.
		return true;
	}

	private void stopPlayer() {
		releasePlayer();
		setState(PlaybackState.Stopped);
	}

	private void releasePlayer() {
		if (player != null) {
			player.release();
			player = null;
		}
		prepared = false;
	}

	private void setState(PlaybackState newState) {
		state = newState;
		if (playlist != null) {
			playlist.playbackState = newState;
		}
		Intent intent = broadcast(BROADCAST_STATE_CHANGED);
		intent.putExtra(EXTRA_STATE, newState.name());
		intent.putExtra(EXTRA_PLAYER_TYPE, playerType);
		broadcastManager.sendBroadcast(intent);
		// Each call cancels the pending position update, and a new Playing state schedules the
		// first one 1000 ms later.
		handler.removeCallbacks(positionUpdater);
		if (newState == PlaybackState.Playing) {
			handler.postDelayed(positionUpdater, 1000);
		}
	}

	private void setTitle(String newTitle) {
		// Null becomes "", so getTitle never returns null.
		title = newTitle != null ? newTitle : "";
		Intent intent = broadcast(BROADCAST_NOW_PLAYING_TEXT_CHANGED);
		intent.putExtra(EXTRA_NOW_PLAYING_TEXT, title);
		broadcastManager.sendBroadcast(intent);
	}

	private void broadcastPosition(int position) {
		Intent intent = broadcast(BROADCAST_POSITION_CHANGED);
		intent.putExtra(EXTRA_SEEK_POSITION, position);
		broadcastManager.sendBroadcast(intent);
	}

	private void fail(String message) {
		Intent intent = broadcast(BROADCAST_ERROR);
		intent.putExtra(EXTRA_ERROR_MESSAGE, message);
		broadcastManager.sendBroadcast(intent);
	}

	private static Intent broadcast(String action) {
		Intent intent = new Intent(action);
		// Every broadcast carries CATEGORY_DEFAULT, so a receiver's filter must declare that
		// category to match.
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		return intent;
	}
}
