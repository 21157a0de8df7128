/*
 * Exercises AudioService playback through Robolectric's ShadowMediaPlayer. Every data source
 * reports a 5000 ms duration, and each created player's shadow is collected in creation order. A
 * local receiver records every state, now-playing, track and error broadcast as "ACTION value".
 * Commands go straight to onStartCommand, and the main looper is drained afterwards so that
 * broadcasts and callbacks arrive before the assertions. The tests cover play, pause and stop;
 * next and previous under the shuffle and repeat modes; track completion; error handling; and an
 * autoplay intent that must load its own playlist first.
 */
package com.mivorio.dev733682.app835404;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
	private static final String EXTRA = "com.mivorio.dev733682.app835404.extra.";
	/**
	 * Asset folder holding the sample tracks, used for the local items.
	 */
	private static final String FOLDER = "Audio368319/playlist_835404_733682_368319";

	private final Application app = RuntimeEnvironment.getApplication();
	private final List<String> events = new ArrayList<String>();
	private final List<ShadowMediaPlayer> players = new ArrayList<ShadowMediaPlayer>();
	private AudioService service;

	@Before
	public void setUp() {
		// Every data source is given a 5000 ms duration and no preparation delay, so players
		// become ready without waiting.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(5000, 0));
		// players grows by one for each MediaPlayer the service creates, so index n holds the n-th
		// player made in the test.
		ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
		service = Robolectric.buildService(AudioService.class).create().get();
		IntentFilter filter = new IntentFilter();
		for (String action : new String[] {"STATE_CHANGED", "NOW_PLAYING_TEXT_CHANGED", "TRACK_CHANGED", "ERROR"}) {
			filter.addAction("com.mivorio.dev733682.app835404.broadcast." + action);
		}
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				// Keeps the first non-null of the state, now-playing text and error message
				// extras.
				String value = intent.getStringExtra(EXTRA + "STATE");
				value = value != null ? value : intent.getStringExtra(EXTRA + "NOW_PLAYING_TEXT");
				value = value != null ? value : intent.getStringExtra(EXTRA + "ERROR_MESSAGE");
				// The action is cut down to its last segment, so an entry reads like
				// "STATE_CHANGED Playing".
				events.add(intent.getAction().replaceAll(".*\\.", "") + " " + value);
			}
		}, filter);
	}

	/**
	 * Builds count remote items named 0.mp3 upward and sets both modes. It hands the playlist to
	 * the service and returns it, so tests can read currentIndex and the items.
	 */
	private Playlist remote(int count, Playlist.ShuffleMode shuffle, Playlist.RepeatMode repeat) {
		String[] files = new String[count];
		String[] types = new String[count];
		for (int i = 0; i < count; i++) {
			files[i] = "http://127.0.0.1:9/" + i + ".mp3";
			types[i] = "remote";
		}
		Playlist playlist = PlaylistManagerTest.playlist("remote", null, files, types);
		playlist.shuffleMode = shuffle;
		playlist.repeatMode = repeat;
		service.setPlaylist(playlist);
		return playlist;
	}

	/**
	 * Index -1 is sent with commands that take no track. Draining the looper afterwards delivers
	 * that command's broadcasts.
	 */
	private void send(String action, int index) {
		service.onStartCommand(new Intent("com.mivorio.dev733682.app835404.audio.action." + action).putExtra(EXTRA + "TRACK_INDEX", index), 0, 1);
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Drains the looper first, so the newest broadcast has been recorded before it is read.
	 */
	private String last() {
		shadowOf(Looper.getMainLooper()).idle();
		return events.get(events.size() - 1);
	}

	@Test
	public void playsLocalAndRemoteTracksAndPauses() {
		Playlist playlist = PlaylistManagerTest.playlist("mixed", FOLDER, new String[] {"tone_low.wav", "http://127.0.0.1:9/a.mp3"}, new String[] {"local", "remote"});
		service.setPlaylist(playlist);
		send("PLAY", 0);
		assertEquals("STATE_CHANGED Playing", last());
		assertTrue(events.contains("NOW_PLAYING_TEXT_CHANGED tone_low.wav"));
		// The local asset reports the configured 5000 ms duration and is not counted as streaming.
		assertEquals(5000, service.getDuration());
		assertEquals(false, service.isStreaming());

		// Playing the remote track creates a second player, whose data source is the URL and which
		// ends up started.
		send("PLAY", 1);
		assertEquals(DataSource.toDataSource("http://127.0.0.1:9/a.mp3"), players.get(1).getDataSource());
		assertEquals(ShadowMediaPlayer.State.STARTED, players.get(1).getState());
		assertEquals(true, service.isStreaming());
		// The service also writes its playback state into the playlist object it was given.
		assertEquals(AudioService.PlaybackState.Playing, playlist.playbackState);

		// Pausing and then resuming the same track reuses that player, which is why the count
		// stays at two.
		send("PAUSE", -1);
		assertEquals(ShadowMediaPlayer.State.PAUSED, players.get(1).getState());
		assertEquals("STATE_CHANGED Paused", last());
		send("PLAY", 1);
		assertEquals(ShadowMediaPlayer.State.STARTED, players.get(1).getState());
		assertEquals(2, players.size());

		send("STOP", -1);
		assertEquals("STATE_CHANGED Stopped", last());
		// Stopping resets the reported position to -1.
		assertEquals(-1, service.getPosition());
	}

	@Test
	public void nextAndPreviousFollowTheModes() {
		// Sequential play with repeat off stops at the last track. With repeat all, next wraps
		// from 2 to 0 and previous wraps from 0 back to 2, and the newest player is loaded with
		// 2.mp3.
		Playlist playlist = remote(3, Playlist.ShuffleMode.SEQUENTIAL, Playlist.RepeatMode.OFF);
		send("PLAY", 1);
		send("NEXT", -1);
		assertEquals(2, playlist.currentIndex());
		send("NEXT", -1);
		assertEquals("the list ends with repeat off", 2, playlist.currentIndex());
		service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
		send("NEXT", -1);
		assertEquals(0, playlist.currentIndex());
		send("PREVIOUS", -1);
		assertEquals(2, playlist.currentIndex());
		assertEquals(DataSource.toDataSource("http://127.0.0.1:9/2.mp3"), players.get(players.size() - 1).getDataSource());

		// Shuffled: every track once, the list keeps its order, previous walks back
		playlist = remote(5, Playlist.ShuffleMode.SHUFFLE, Playlist.RepeatMode.OFF);
		send("PLAY", 3);
		List<Integer> played = new ArrayList<Integer>();
		played.add(3);
		// played holds the starting index and four more, and a set of size five proves that no
		// index repeated. A fifth next must stay on the last played track, previous must return to
		// the one before it, and the items keep their list order.
		for (int i = 0; i < 4; i++) {
			send("NEXT", -1);
			played.add(playlist.currentIndex());
		}
		assertEquals(5, new HashSet<Integer>(played).size());
		send("NEXT", -1);
		assertEquals(played.get(4), (Integer) playlist.currentIndex());
		send("PREVIOUS", -1);
		assertEquals(played.get(3), (Integer) playlist.currentIndex());
		for (int i = 0; i < 5; i++) {
			assertEquals("http://127.0.0.1:9/" + i + ".mp3", playlist.getItem(i).uri);
		}
	}

	@Test
	public void trackEndAdvancesAsRepeatSays() {
		// With repeat one, the end of track 0 restarts track 0 on a new, started player.
		Playlist playlist = remote(2, Playlist.ShuffleMode.SEQUENTIAL, Playlist.RepeatMode.ONE_TRACK);
		send("PLAY", 0);
		players.get(0).invokeCompletionListener();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(0, playlist.currentIndex());
		assertEquals(ShadowMediaPlayer.State.STARTED, players.get(1).getState());

		// With repeat off, the end of track 0 moves on to track 1. The end of track 1, the last
		// one, stops playback and leaves the index there.
		playlist.repeatMode = Playlist.RepeatMode.OFF;
		players.get(1).invokeCompletionListener();
		assertEquals(1, playlist.currentIndex());
		assertEquals("STATE_CHANGED Playing", last());
		players.get(2).invokeCompletionListener();
		assertEquals("STATE_CHANGED Stopped", last());
		assertEquals(1, playlist.currentIndex());
	}

	@Test
	public void errorsStopAndBroadcast() {
		// A missing asset, and a URL whose data source throws, both produce the unable-to-play
		// error naming that track.
		Playlist playlist = PlaylistManagerTest.playlist("bad", FOLDER, new String[] {"missing.wav", "http://127.0.0.1:9/bad.mp3"}, new String[] {"local", "remote"});
		service.setPlaylist(playlist);
		send("PLAY", 0);
		assertEquals("ERROR " + app.getString(R.string.unable_to_play_track, "missing.wav"), last());

		ShadowMediaPlayer.addException(DataSource.toDataSource("http://127.0.0.1:9/bad.mp3"), new IOException("refused"));
		send("PLAY", 1);
		assertEquals("ERROR " + app.getString(R.string.unable_to_play_track, "http://127.0.0.1:9/bad.mp3"), last());

		remote(1, Playlist.ShuffleMode.SEQUENTIAL, Playlist.RepeatMode.OFF);
		send("PLAY", 0);
		// An error reported by a started player stops playback, broadcasts Stopped and ends with
		// an error broadcast.
		players.get(players.size() - 1).invokeErrorListener(1, 0);
		assertTrue(events.contains("STATE_CHANGED Stopped"));
		assertEquals(AudioService.PlaybackState.Stopped, service.getPlaybackState());
		assertTrue(last().startsWith("ERROR "));
	}

	@Test
	public void autoplayLoadsItsPlaylistFirst() throws Exception {
		// A playlist with another id is saved to the file while the service holds a different,
		// one-track playlist.
		Playlist saved = PlaylistManagerTest.playlist("com.example.Screen", null, new String[] {"http://127.0.0.1:9/a.mp3", "http://127.0.0.1:9/b.mp3"}, new String[] {"remote", "remote"});
		new Playlist.PlaylistLoader(saved).save(app, PlaylistManagerTest.FILE);
		remote(1, Playlist.ShuffleMode.SEQUENTIAL, Playlist.RepeatMode.OFF);

		// The play intent names the saved playlist and carries a PendingIntent that loads it. The
		// service must show the given title at once and start that load service before it plays.
		Intent load = Audio368319_PlaylistManager.createLoadIntent(app, PlaylistManagerTest.FILE);
		Intent play = new Intent(service.getActionPlay())
				.putExtra(EXTRA + "TRACK_INDEX", 1)
				.putExtra(EXTRA + "PLAYLIST_ID", "com.example.Screen")
				.putExtra(EXTRA + "PLAYLIST_MANAGER_PREFIX", Audio368319_PlaylistManager.getPrefix())
				.putExtra(EXTRA + "TITLE", "Track B")
				.putExtra(EXTRA + "PLAYLIST_LOAD_INTENT", PendingIntent.getService(app, 1, load, 0));
		service.onStartCommand(play, 0, 1);
		assertEquals("NOW_PLAYING_TEXT_CHANGED Track B", last());
		Intent sent = shadowOf(app).getNextStartedService();
		assertEquals(load.getAction(), sent.getAction());

		// Running the load request by hand must swap in the saved playlist, select track 1 and
		// start playing b.mp3 on the newest player.
		Robolectric.buildService(Audio368319_PlaylistManager.class).create().get().onHandleIntent(sent);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("com.example.Screen", service.getPlaylist().id);
		assertEquals(1, service.getPlaylist().currentIndex());
		assertEquals(AudioService.PlaybackState.Playing, service.getPlaybackState());
		assertEquals(DataSource.toDataSource("http://127.0.0.1:9/b.mp3"), players.get(players.size() - 1).getDataSource());
	}
}
