/*
 * A subclass supplies the activity class, its title and track-title resources, the file its
 * playlist manager saves to, and that manager's action prefix without a trailing dot. launch()
 * binds AudioService and AudioCacheService through host, builds the activity, and runs what setup
 * started, so each test begins with a filled RecyclerView. Every user step (a row click, a context
 * choice, an option or a button) is followed by run(), which processes the services started so far
 * and idles, so service state and views can be asserted right after. Shadow players report a
 * 90-second duration and are collected as they are created, which lets tests fire track
 * completion. close() tears down the activity, the services and the cache map, so relaunch() and
 * recreate() can start over inside one test.
 */
package com.mivorio.dev733682.app835404;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.os.Environment;
import android.os.Process;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAppOpsManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.shadow.api.Shadow;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The jobs of a player screen, run through the screen as the app joins it: Robolectric launches
 * it, the playback and cache services run as the host would run them, and the test clicks its
 * views and menus. Each screen's test names the screen and its resources.
 */
public abstract class ScreenTest {
	/**
	 * Positions in the launched list; the opening test compares titles 0 through LIVE with the
	 * titles array.
	 */
	private static final int LOCAL = 0;
	static final int REMOTE = 2;
	private static final int LIVE = 3;

	final Application app = RuntimeEnvironment.getApplication();
	private final Class<? extends AppCompatActivity> screen;
	private final int titleRes;
	private final int titlesRes;
	private final String playlistFile;
	private final String managerPrefix;
	final ServiceRunner host = new ServiceRunner();
	/**
	 * Every shadow player in creation order; the tests treat the last one as the player of the
	 * current track.
	 */
	private final List<ShadowMediaPlayer> players = new ArrayList<ShadowMediaPlayer>();
	/**
	 * Replaced on every launch, so close() always acts on the screen currently shown.
	 */
	private ActivityController<? extends AppCompatActivity> controller;
	AppCompatActivity activity;
	AudioService audio;
	AudioCacheService cache;
	RecyclerView list;

	ScreenTest(Class<? extends AppCompatActivity> screen, int titleRes, int titlesRes, String playlistFile, String managerPrefix) {
		this.screen = screen;
		this.titleRes = titleRes;
		this.titlesRes = titlesRes;
		this.playlistFile = playlistFile;
		this.managerPrefix = managerPrefix;
	}

	@Before
	public void launch() throws Exception {
		// Every source reports a duration of 90000 ms, which the player bar shows as 1:30.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(90000, 0));
		ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
		// Both services are held by host, which close() shuts down.
		audio = host.bind(AudioService.class, new Intent(AudioService.ACTION_START, null, app, AudioService.class));
		cache = host.bind(AudioCacheService.class, new Intent(app, AudioCacheService.class));
		controller = Robolectric.buildActivity(screen).setup();
		activity = controller.get();
		// run() lets the intents started during setup take effect before the recycler is looked up
		// and read.
		run();
		list = activity.findViewById(R.id.recycler);
	}

	@After
	public void close() {
		// The activity goes through pause, stop and destroy before the services are closed.
		controller.pause().stop().destroy();
		host.close();
		// the cache service keeps its maps for the process, which outlives a test
		AudioCacheService.putCacheMap("audio_cache.dat", null);
	}

	void run() throws Exception {
		// Runs the services started so far, then idles, so replies reach the views before the next
		// assertion.
		host.runStarted();
		ServiceRunner.idle();
	}

	private View row(int index) {
		// Rows are bound only once the list is laid out, so the list is measured and laid out at
		// 480 by 4000 px before the view holder is looked up.
		list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
		list.layout(0, 0, 480, 4000);
		return list.findViewHolderForAdapterPosition(index).itemView;
	}

	AudioItem item(int index) {
		return (AudioItem) ((PlaylistAdapter) list.getAdapter()).getItem(index);
	}

	private ContextMenu menu(int index) {
		// Builds a fresh context menu from the row, as a long press would, without showing it.
		ContextMenuBuilder menu = new ContextMenuBuilder(activity);
		row(index).createContextMenu(menu);
		return menu;
	}

	/**
	 * The group id of each item in the row's menu, in order; the tests tell menu items apart by
	 * group.
	 */
	private List<Integer> groups(int index) {
		ContextMenu menu = menu(index);
		List<Integer> groups = new ArrayList<Integer>();
		for (int i = 0; i < menu.size(); i++) {
			groups.add(menu.getItem(i).getGroupId());
		}
		return groups;
	}

	/**
	 * Takes the last item whose group matches, requires onContextItemSelected to return true, then
	 * runs the work it started.
	 */
	void choose(int index, int group) throws Exception {
		ContextMenu menu = menu(index);
		MenuItem chosen = null;
		for (int i = 0; i < menu.size(); i++) {
			if (menu.getItem(i).getGroupId() == group) {
				chosen = menu.getItem(i);
			}
		}
		assertTrue(activity.onContextItemSelected(chosen));
		run();
	}

	private void option(int id) throws Exception {
		// A RoboMenuItem carrying only the id stands in for picking that option.
		activity.onOptionsItemSelected(new RoboMenuItem(id));
		run();
	}

	private void click(int id) throws Exception {
		activity.findViewById(id).performClick();
		run();
	}

	private String text(int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	private boolean shown(int id) {
		return activity.findViewById(id).getVisibility() == View.VISIBLE;
	}

	String toast() {
		return ShadowToast.getTextOfLatestToast();
	}

	private boolean spinning(View view) {
		// Only a view of exactly the ProgressBar class counts, and its visibility is not checked,
		// so presence alone marks the refresh spinner as shown.
		if (view.getClass() == ProgressBar.class) {
			return true;
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				if (spinning(((ViewGroup) view).getChildAt(i))) {
					return true;
				}
			}
		}
		return false;
	}

	/** Relaunches the screen on these tracks, saved (after the save of its stop) where its manager loads them from. */
	void relaunch(String[] uris, String[] types) throws Exception {
		close();
		run();
		// The playlist id is the screen's class name and the folder is null, so the relaunched
		// screen finds its own playlist in playlistFile.
		new Playlist.PlaylistLoader(PlaylistManagerTest.playlist(screen.getName(), null, uris, types)).save(app, playlistFile);
		launch();
	}

	/** A loopback station whose /7.html answers, once the gate opens, with the code and a status. */
	static HttpServer station(int code, CountDownLatch gate, AtomicInteger asked) throws IOException {
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/7.html", exchange -> {
			// Counted before waiting, so a test can see that a request arrived while the gate
			// still holds it.
			asked.incrementAndGet();
			try {
				// No timeout; a gate with a count of zero answers at once.
				gate.await();
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
			// The body is always the same, and only the status code varies between stations.
			byte[] body = "<html><body>3,1,7,32,2,128,Song</body></html>".getBytes("UTF-8");
			exchange.sendResponseHeaders(code, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		server.start();
		return server;
	}

	/** Robolectric prepares a managed dialog only when it creates it, so a shown one is dropped. */
	void dismiss(Dialog dialog) {
		dialog.dismiss();
		activity.removeDialog(2);
	}

	Dialog awaitDialog(Class<?> type) throws Exception {
		// Tries up to 100 times, 50 ms apart (about 5 s), idling each round so background results
		// reach the main thread. It returns the latest dialog even if the wait ran out, so the
		// caller's own checks decide.
		for (int i = 0; i < 100 && !type.isInstance(ShadowDialog.getLatestDialog()); i++) {
			Thread.sleep(50);
			ServiceRunner.idle();
		}
		return ShadowDialog.getLatestDialog();
	}

	@Test
	public void opensWithItsPlaylistAndAnIdlePlayerBar() {
		assertEquals(app.getString(titleRes), activity.getSupportActionBar().getTitle().toString());
		assertTrue(list instanceof DetachingRecyclerView);
		String[] titles = app.getResources().getStringArray(titlesRes);
		// Only the first four titles are compared, positions 0 through LIVE.
		for (int i = 0; i <= LIVE; i++) {
			assertEquals(titles[i], item(i).title);
		}
		assertEquals(app.getString(R.string.no_track), text(R.id.track_title));
		assertTrue(shown(R.id.play));
		assertFalse(shown(R.id.pause));
		assertNotNull(activity.findViewById(R.id.contentAdLayout));
	}

	@Test
	public void playsPausesStepsAndStopsThroughTheService() throws Exception {
		row(LOCAL).performClick();
		run();
		assertEquals(AudioService.PlaybackState.Playing, audio.getPlaybackState());
		assertEquals(item(LOCAL).title, text(R.id.track_title));
		// The 90000 ms duration from the media info provider reads as 1:30.
		assertEquals("1:30", text(R.id.time_total));
		assertTrue(shown(R.id.pause));
		assertFalse(shown(R.id.play));

		click(R.id.pause);
		assertEquals(AudioService.PlaybackState.Paused, audio.getPlaybackState());
		assertTrue(shown(R.id.play));

		click(R.id.next);
		assertEquals(item(LOCAL + 1).title, audio.getCurrentItem().title);
		click(R.id.prev);
		assertEquals(item(LOCAL).title, audio.getCurrentItem().title);

		option(R.id.stop);
		assertEquals(AudioService.PlaybackState.Stopped, audio.getPlaybackState());
		assertTrue(shown(R.id.play));
	}

	@Test
	public void aTrackEndPlaysOnAsTheRepeatModeSays() throws Exception {
		// One click sets repeat to the current song, as repeatCyclesOffOneAllAndIsKept shows, so
		// completing LOCAL plays it again.
		click(R.id.indicator_repeat);
		row(LOCAL).performClick();
		run();
		players.get(players.size() - 1).invokeCompletionListener();
		run();
		assertEquals(item(LOCAL).title, audio.getCurrentItem().title);
		assertEquals(AudioService.PlaybackState.Playing, audio.getPlaybackState());

		option(R.id.repeat_mode_off);
		click(R.id.next);
		// With repeat off and LOCAL + 1 playing, a completion moves on to LOCAL + 2.
		players.get(players.size() - 1).invokeCompletionListener();
		run();
		assertEquals(item(LOCAL + 2).title, audio.getCurrentItem().title);
	}

	@Test
	public void theSeekBarSeeksTheTrack() throws Exception {
		row(LOCAL).performClick();
		run();
		SeekBar seekBar = activity.findViewById(R.id.seekbar);

		// fromUser true makes this a user seek to 30000 ms, which reads as 0:30.
		shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 30000, true);
		ServiceRunner.idle();

		assertEquals(30000, audio.getPosition());
		assertEquals("0:30", text(R.id.time_current));
	}

	@Test
	public void shuffleIsToggledTintedAndKept() throws Exception {
		ImageButton shuffle = activity.findViewById(R.id.indicator_shuffle);
		// The filter before any toggle; it must differ while shuffle is on and come back once
		// shuffle is off.
		Object inactive = shuffle.getColorFilter();

		click(R.id.indicator_shuffle);
		assertEquals(app.getString(R.string.audio_shuffle_is_on), toast());
		assertNotEquals(inactive, shuffle.getColorFilter());
		// The screen is closed and relaunched, and shuffle is read from the service's playlist
		// once a track plays.
		recreate();
		row(LOCAL).performClick();
		run();
		assertEquals(Playlist.ShuffleMode.SHUFFLE, audio.getPlaylist().shuffleMode);

		option(R.id.shuffle_mode_off);
		assertEquals(Playlist.ShuffleMode.SEQUENTIAL, audio.getPlaylist().shuffleMode);
		assertEquals(inactive, ((ImageButton) activity.findViewById(R.id.indicator_shuffle)).getColorFilter());
	}

	@Test
	public void repeatCyclesOffOneAllAndIsKept() throws Exception {
		click(R.id.indicator_repeat);
		assertEquals(app.getString(R.string.repeating_current_song), toast());
		click(R.id.indicator_repeat);
		assertEquals(app.getString(R.string.repeating_all_songs), toast());
		recreate();
		row(LOCAL).performClick();
		run();
		assertEquals(Playlist.RepeatMode.ALL_TRACKS, audio.getPlaylist().repeatMode);

		click(R.id.indicator_repeat);
		assertEquals(app.getString(R.string.repeat_is_off), toast());
		assertEquals(Playlist.RepeatMode.OFF, audio.getPlaylist().repeatMode);
	}

	void recreate() throws Exception {
		close();
		launch();
	}

	@Test
	public void trackInfoShowsALocalTracksTagsAndAnUntitledOne() throws Exception {
		// Every file-descriptor source maps to the key asset, so the tag below applies to the
		// local track whatever descriptor it is opened with.
		DataSource.setFileDescriptorTransform((fd, offset) -> "asset");
		ShadowMediaMetadataRetriever.addMetadata("asset", MediaMetadataRetriever.METADATA_KEY_ARTIST, "Tone Maker");

		choose(LOCAL, 6);
		Dialog dialog = awaitDialog(AlertDialog.class);

		// Only the artist was tagged, so the dialog shows the no-title text and hides the album
		// field.
		assertEquals(app.getString(R.string.track_has_no_title), ((TextView) dialog.findViewById(R.id.title_text)).getText().toString());
		assertEquals("Tone Maker", ((TextView) dialog.findViewById(R.id.artist_text)).getText().toString());
		assertEquals(View.GONE, dialog.findViewById(R.id.album_text).getVisibility());
	}

	@Test
	public void aStationsStatusIsLeftOutOfTheNextTracksInfo() throws Exception {
		// A gate with a count of zero lets the station answer at once with 200.
		HttpServer up = station(200, new CountDownLatch(0), new AtomicInteger());
		try {
			String remote = "http://127.0.0.1:9/track.mp3";
			// Position 0 becomes the live stream on the station, whose status page is /7.html on
			// the same port, and position 1 a remote track with its own tags.
			relaunch(new String[] {ServiceRunner.url(up, "/stream"), remote}, new String[] {"live", "remote"});
			ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(remote), MediaMetadataRetriever.METADATA_KEY_ARTIST, "Someone");

			choose(0, 6);
			Dialog dialog = awaitDialog(AlertDialog.class);
			assertEquals(View.VISIBLE, dialog.findViewById(R.id.shoutcast_text).getVisibility());
			dismiss(dialog);

			choose(1, 6);
			dialog = awaitDialog(AlertDialog.class);
			assertEquals("Someone", ((TextView) dialog.findViewById(R.id.artist_text)).getText().toString());
			// The status field is hidden again for the remote track, although it was shown for the
			// station just before.
			assertEquals(View.GONE, dialog.findViewById(R.id.shoutcast_text).getVisibility());
		} finally {
			up.stop(0);
		}
	}

	@Test
	public void trackInfoThatCannotBeReadIsAnswered() throws Exception {
		// Failures are registered for the remote URI both with an empty header map and without
		// one, so the lookup fails whichever form it uses.
		ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(item(REMOTE).uri, new java.util.HashMap<String, String>()),
				new IllegalArgumentException("unreadable"));
		ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(item(REMOTE).uri), new IllegalArgumentException("unreadable"));

		choose(REMOTE, 6);
		// Waits up to about 5 s for any toast, idling each round.
		for (int i = 0; i < 100 && toast() == null; i++) {
			Thread.sleep(50);
			ServiceRunner.idle();
		}

		assertEquals(app.getString(R.string.getting_track_info_error), toast());
	}

	@Test
	public void setsANotificationSoundThroughTheWriteSettingsAndStoragePermissionSteps() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		// Storage is mounted and its permission granted, but the write-settings op is refused, so
		// confirming the dialog leads to the system settings screen.
		writeSettings(AppOpsManager.MODE_ERRORED);

		choose(LOCAL, 2);
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ServiceRunner.idle();
		Intent settings = shadowOf(activity).getNextStartedActivityForResult().intent;
		assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());
		// The op is allowed before the result is delivered, so the step after RESULT_OK finds
		// permission and sets the sound.
		writeSettings(AppOpsManager.MODE_ALLOWED);
		shadowOf(activity).receiveResult(settings, Activity.RESULT_OK, null);
		run();

		assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_NOTIFICATION));
	}

	/**
	 * Sets the write-settings app op for this app's uid and package in the shadow AppOpsManager.
	 */
	private void writeSettings(int mode) {
		((ShadowAppOpsManager) Shadow.extract(app.getSystemService(AppOpsManager.class)))
				.setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(), mode);
	}

	@Test
	public void aRefusedPermissionOrALiveStreamSetsNoSound() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);

		choose(LOCAL, 3);
		activity.onRequestPermissionsResult(3, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, new int[] {PackageManager.PERMISSION_DENIED});
		// After the permission is denied, no service is started.
		assertNull(shadowOf(app).getNextStartedService());

		shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		choose(LIVE, 3);
		// A live stream is refused with a toast naming the alarm sound, and no alarm ringtone is
		// set.
		assertEquals(app.getString(R.string.unable_to_set_live_stream, app.getString(R.string.alarm_sound)), toast());
		assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_ALARM));
	}

	@Test
	public void sharesATrackOrWhatIsPlaying() throws Exception {
		choose(LOCAL, 4);
		Intent share = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, share.getAction());
		// Sharing a local track sends only the listening text; sharing the playing remote track
		// below adds its URI after a space.
		assertEquals(app.getString(R.string.listening_to, item(LOCAL).title), share.getStringExtra(Intent.EXTRA_TEXT));

		row(REMOTE).performClick();
		run();
		option(R.id.share);
		share = shadowOf(activity).getNextStartedActivity();
		assertEquals(app.getString(R.string.listening_to, item(REMOTE).title) + " " + item(REMOTE).uri, share.getStringExtra(Intent.EXTRA_TEXT));
	}

	@Test
	public void theExpandedPlaylistIsSavedReloadedAndRefreshedWithItsSpinner() throws Exception {
		// The first launch has already saved the playlist file.
		assertTrue(app.getFileStreamPath(playlistFile).exists());
		recreate();
		Intent expand = null;
		for (Intent started : host.started) {
			if (started.getAction() != null && started.getAction().endsWith("action.EXPAND")) {
				expand = started;
			}
		}
		// No EXPAND appears among the intents started after recreate; the saved file is used, and
		// its first title still matches.
		assertNull(expand);
		assertEquals(app.getResources().getStringArray(titlesRes)[LOCAL], item(LOCAL).title);

		activity.onOptionsItemSelected(new RoboMenuItem(R.id.refresh));
		// Idling without running the services leaves the refresh pending, so the spinner is
		// present; run() completes it and the spinner is gone.
		ServiceRunner.idle();
		assertTrue(spinning(activity.getWindow().getDecorView()));
		run();
		assertFalse(spinning(activity.getWindow().getDecorView()));

		activity.onOptionsItemSelected(new RoboMenuItem(R.id.refresh));
		ServiceRunner.idle();
		// A second refresh is ended by a hand-sent ERROR broadcast carrying ERROR_EXPANDING, built
		// from managerPrefix, and that too must remove the spinner.
		LocalBroadcastManager.getInstance(app).sendBroadcast(new Intent(managerPrefix + ".broadcast.ERROR").addCategory(Intent.CATEGORY_DEFAULT)
				.putExtra("com.mivorio.dev733682.app835404.PlaylistManager.extra.STATUS", PlaylistStatus.ERROR_EXPANDING.name()));
		ServiceRunner.idle();
		assertFalse(spinning(activity.getWindow().getDecorView()));
	}

	@Test
	public void goToCurrentTrackAnswersWithItsToast() throws Exception {
		option(R.id.goto_current_track);

		assertEquals(app.getString(R.string.no_current_track), toast());
	}

	@Test
	public void theContextMenuOffersTheCacheActionsWhereTheyAct() throws Exception {
		// The first six groups of a local row come in this fixed order.
		assertEquals(java.util.Arrays.asList(6, 1, 2, 3, 4, 14), groups(LOCAL).subList(0, 6));
		assertTrue(groups(REMOTE).containsAll(java.util.Arrays.asList(11, 12, 14)));
		assertFalse(groups(LIVE).contains(12));

		// On the remote row, group 12 starts FileDownloader for the row's URI and moves its cache
		// entry out of NONE.
		choose(REMOTE, 12);
		Intent download = null;
		for (Intent started : host.started) {
			if (started.getComponent().getClassName().equals(FileDownloader.class.getName())) {
				download = started;
			}
		}
		assertEquals(item(REMOTE).uri, download.getStringExtra(FileDownloader.EXTRA_FROM_URI));
		assertNotEquals(CacheItem.CacheState.NONE, cache.getCacheItem(item(REMOTE).uri).state);

		choose(LOCAL, 14);
		assertEquals(AudioService.PlaybackState.Playing, audio.getPlaybackState());
		// Once group 14 has started playback, the local row gains groups 16, 17 and 18, and
		// choosing 16 and then 17 pauses and then stops.
		assertTrue(groups(LOCAL).containsAll(java.util.Arrays.asList(16, 17, 18)));
		choose(LOCAL, 16);
		assertEquals(AudioService.PlaybackState.Paused, audio.getPlaybackState());
		choose(LOCAL, 17);
		assertEquals(AudioService.PlaybackState.Stopped, audio.getPlaybackState());
	}
}
