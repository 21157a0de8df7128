/*
 * Tests the playlist managers Audio368319, Audio368324 and Audio368326 by calling onHandleIntent
 * directly, each time with an action intent made of a prefix, "action." and a name. Every local
 * broadcast the managers send is recorded in broadcasts. The file FILE is written with
 * Playlist.PlaylistLoader or as raw text, then loaded, and the result is checked through each
 * manager's static current playlist and status. For expansion, the Manager subclasses answer the
 * resource ids 1 to 4 from the static arrays, and feeds come from a loopback HttpServer.
 * lastBroadcast() reduces the newest broadcast to its action suffix and STATUS extra, the form
 * most assertions compare.
 */
package com.mivorio.dev733682.app835404;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
	static final String FILE = "Audio368319_playlist.json";
	/**
	 * Action prefix of the 19 manager, used as it stands in its intents and in tests that compare
	 * its prefix with the others.
	 */
	private static final String M19 = "com.mivorio.dev733682.app835404.Audio368319.PlaylistManager.";
	/**
	 * Extras use this one prefix for all three managers, while actions carry a prefix per manager.
	 */
	private static final String EXTRA = "com.mivorio.dev733682.app835404.PlaylistManager.extra.";
	/**
	 * Ep 1 has a description and Ep 2 does not; expanding this feed is expected to put both
	 * enclosure URLs, in order, where the feed entry was.
	 */
	private static final String FEED = "<rss><channel><title>Show</title>"
			+ "<item><title>Ep 1</title><description>First</description><enclosure url=\"http://127.0.0.1:9/e1.mp3\"/></item>"
			+ "<item><title>Ep 2</title><enclosure url=\"http://127.0.0.1:9/e2.mp3\"/></item></channel></rss>";

	/** The resource arrays the EXPAND intents name, set by each test. */
	static String[][] arrays;

	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * Every broadcast received since setUp, in arrival order. It is never cleared, so tests
	 * compare the newest entry or count how many were added.
	 */
	private final List<Intent> broadcasts = new ArrayList<Intent>();
	/**
	 * Null unless the test serves feeds.
	 */
	private HttpServer server;

	/** Answers the expansion's array ids from {@link #arrays}. */
	static Resources withArrays(Resources res) {
		return new Resources(res.getAssets(), res.getDisplayMetrics(), res.getConfiguration()) {
			@Override
			public String[] getStringArray(int id) {
				// Ids 1 to 4 map to arrays[0] to arrays[3], matching expand(), which passes i + 1
				// for FILES, TITLES, DESCRIPTIONS and TRACK_TYPES.
				return arrays[id - 1];
			}
		};
	}

	/**
	 * Each subclass hands out the array-backed Resources, so an expansion running in it reads the
	 * lists from arrays.
	 */
	public static class Manager19 extends Audio368319_PlaylistManager {
		@Override
		public Resources getResources() {
			return withArrays(super.getResources());
		}
	}

	public static class Manager24 extends Audio368324_PlaylistManager {
		@Override
		public Resources getResources() {
			return withArrays(super.getResources());
		}
	}

	public static class Manager26 extends Audio368326_PlaylistManager {
		@Override
		public Resources getResources() {
			return withArrays(super.getResources());
		}
	}

	/** Serves the given paths on 127.0.0.1 (404 for the rest) until stopped. */
	static HttpServer serve(final Map<String, byte[]> files) throws IOException {
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/", exchange -> {
			byte[] body = files.get(exchange.getRequestURI().getPath());
			// A length of -1 tells HttpServer there is no response body, which is the case for a
			// 404.
			exchange.sendResponseHeaders(body != null ? 200 : 404, body != null ? body.length : -1);
			if (body != null) {
				exchange.getResponseBody().write(body);
			}
			// Closed for both outcomes, so each request ends after its one response.
			exchange.close();
		});
		server.start();
		return server;
	}

	/**
	 * Uses the file names as uris, titles and descriptions, with the given types per track.
	 * storageKey becomes the playlist's folder, as the load test reads back. The title is always
	 * Title.
	 */
	static Playlist playlist(String id, String folder, String[] files, String[] types) {
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(id, "Title");
		builder.storageKey = folder;
		return builder.addTracks(files, files, files, types).build();
	}

	@Before
	public void setUp() {
		IntentFilter filter = new IntentFilter();
		// Five broadcast actions under each of the three manager prefixes: fifteen actions, so one
		// receiver sees every manager.
		for (String action : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"}) {
			for (String manager : new String[] {"19", "24", "26"}) {
				filter.addAction("com.mivorio.dev733682.app835404.Audio3683" + manager + ".PlaylistManager.broadcast." + action);
			}
		}
		// An intent that carries CATEGORY_DEFAULT matches only if the filter lists that category.
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				broadcasts.add(intent);
			}
		}, filter);
	}

	@After
	public void tearDown() {
		if (server != null) {
			server.stop(0);
		}
	}

	private Intent intent(String prefix, String action) {
		// Every request names FILE, so in these tests all three managers read and write the same
		// file.
		return new Intent(prefix + "action." + action).putExtra(EXTRA + "FILENAME", FILE);
	}

	/**
	 * The four ids, 1 to 4, stand for the four lists in this order, and withArrays answers each id
	 * from arrays[id - 1].
	 */
	private Intent expand(String prefix) {
		Intent expand = intent(prefix, "EXPAND");
		String[] ids = {"FILES", "TITLES", "DESCRIPTIONS", "TRACK_TYPES"};
		for (int i = 0; i < ids.length; i++) {
			expand.putExtra(EXTRA + ids[i] + "_RES_ID", i + 1);
		}
		return expand;
	}

	/**
	 * Replaces the private file's content with raw text, bypassing the loader, to give the
	 * managers a file it did not write.
	 */
	private void writeFile(String text) throws IOException {
		try (OutputStream out = app.openFileOutput(FILE, Context.MODE_PRIVATE)) {
			out.write(text.getBytes(StandardCharsets.UTF_8));
		}
	}

	private String lastBroadcast() {
		// Idles the main looper first so queued local broadcasts are delivered before the list is
		// read.
		shadowOf(Looper.getMainLooper()).idle();
		Intent last = broadcasts.get(broadcasts.size() - 1);
		// Keeps only the text after the last dot: a broadcast.PLAYLIST_NOT_LOADED intent with
		// STATUS STALE gives "PLAYLIST_NOT_LOADED STALE", and a missing STATUS prints as null.
		return last.getAction().replaceAll(".*\\.", "") + " " + last.getStringExtra(EXTRA + "STATUS");
	}

	private Audio368319_PlaylistManager manager() {
		// A fresh, created service on every call, which the tests drive through onHandleIntent.
		return Robolectric.buildService(Audio368319_PlaylistManager.class).create().get();
	}

	@Test
	public void loadAnswersFreshStaleUnreadableOrNotFound() throws Exception {
		// The track types local and remote decide isRemote(), which is checked on item 1 below.
		Playlist saved = playlist("screen", "folder", new String[] {"a.wav", "http://127.0.0.1:9/b.mp3"}, new String[] {"local", "remote"});
		new Playlist.PlaylistLoader(saved).save(app, FILE);

		manager().onHandleIntent(intent(M19, "LOAD"));
		// A freshly saved file loads with no STATUS extra on the broadcast and leaves the status
		// FRESH.
		assertEquals("PLAYLIST_LOADED null", lastBroadcast());
		assertEquals(PlaylistStatus.FRESH, Audio368319_PlaylistManager.getStatus(app));
		Playlist loaded = Audio368319_PlaylistManager.getCurrentPlaylist();
		assertEquals("screen", loaded.id);
		assertEquals("folder", loaded.folder);
		assertEquals(2, loaded.size());
		assertEquals("http://127.0.0.1:9/b.mp3", loaded.getItem(1).uri);
		assertEquals(true, loaded.getItem(1).isRemote());

		// A file saved two days ago is stale under the default one-day maximum age
		JSONObject json = new JSONObject(new String(java.nio.file.Files.readAllBytes(app.getFileStreamPath(FILE).toPath()), StandardCharsets.UTF_8));
		// Only the timestamp is rewritten: 2 * 86400000 ms before now; the rest is the file just
		// saved.
		json.put("timestamp", System.currentTimeMillis() - 2 * 86400000L);
		writeFile(json.toString());
		manager().onHandleIntent(intent(M19, "LOAD"));
		assertEquals("PLAYLIST_NOT_LOADED STALE", lastBroadcast());

		writeFile("not a playlist");
		manager().onHandleIntent(intent(M19, "LOAD"));
		// Unparsable text gives ERROR_LOADING rather than NOT_FOUND, and getStatus reports it too.
		assertEquals("PLAYLIST_NOT_LOADED ERROR_LOADING", lastBroadcast());
		assertEquals(PlaylistStatus.ERROR_LOADING, Audio368319_PlaylistManager.getStatus(app));

		app.deleteFile(FILE);
		manager().onHandleIntent(intent(M19, "LOAD"));
		assertEquals("PLAYLIST_NOT_LOADED NOT_FOUND", lastBroadcast());
	}

	@Test
	public void expandReplacesFeedsByEpisodesAndSaves() throws Exception {
		// Only /feed.xml is served, so /gone.xml gets a 404.
		server = serve(Map.of("/feed.xml", FEED.getBytes(StandardCharsets.UTF_8)));
		String base = "http://127.0.0.1:" + server.getAddress().getPort();
		// One entry of each kind: a local file, a feed that parses, a feed that is missing, and a
		// live stream.
		String[] files = {"a.wav", base + "/feed.xml", base + "/gone.xml", "http://127.0.0.1:9/live"};
		// Rows in resource-id order: files, titles, descriptions, types.
		arrays = new String[][] {files, {"A", "Feed", "Gone", "Live"}, {"", "", "", ""}, {"local", "podcast", "podcast", "live"}};
		Playlist.PlaylistBuilder screen = new Playlist.PlaylistBuilder(app);
		screen.storageKey = "folder";
		screen.playlistId = "screen";
		// The current playlist supplies only the folder and the id, and the saved result is
		// expected to keep both.
		Audio368319_PlaylistManager.setCurrentPlaylist(screen.build());

		Intent expand = expand(M19).putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
		Robolectric.buildService(Manager19.class).create().get().onHandleIntent(expand);
		// SAVE_AFTER_EXPANDING leaves the status SAVED, and FILE is then read back by a separate
		// loader.
		assertEquals(PlaylistStatus.SAVED, Audio368319_PlaylistManager.getStatus(app));

		Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
		loader.load(app, FILE);
		Playlist expanded = loader.createPlaylist(app);
		assertEquals("folder", expanded.folder);
		assertEquals("screen", expanded.id);
		// The feed gives way to its two episodes in place, the 404 feed drops out, and the local
		// and live entries keep their order: four inputs become a.wav, e1, e2, live.
		String[] expected = {"a.wav", "http://127.0.0.1:9/e1.mp3", "http://127.0.0.1:9/e2.mp3", "http://127.0.0.1:9/live"};
		assertEquals(expected.length, expanded.size());
		for (int i = 0; i < expected.length; i++) {
			assertEquals(expected[i], expanded.getItem(i).uri);
		}
		// The episode's title and description come from its feed item.
		assertEquals("Ep 1", expanded.getItem(1).title);
		assertEquals("First", expanded.getItem(1).description);
		assertEquals(true, expanded.getItem(3).source.isLive());
	}

	@Test
	public void eachManagerHandsTheExpandedPlaylistToTheServiceAwaitingIt() throws Exception {
		// Two remote tracks, so each expanded playlist has two items while the current playlist
		// holds only one entry.
		arrays = new String[][] {{"http://127.0.0.1:9/a.mp3", "http://127.0.0.1:9/b.mp3"}, {"A", "B"}, {"", ""}, {"remote", "remote"}};
		Class<?>[] managers = {Manager19.class, Manager24.class, Manager26.class};
		String[] prefixes = {M19, Audio368324_PlaylistManager.getActionPrefix(), Audio368326_PlaylistManager.getActionPrefix()};
		for (int i = 0; i < prefixes.length; i++) {
			// A fresh AudioService for each manager is told to play screen0, screen1 or screen2
			// through a PendingIntent that LOADs via that manager. Request code i keeps the three
			// PendingIntents apart.
			AudioService service = Robolectric.buildService(AudioService.class).create().get();
			service.onStartCommand(new Intent(AudioService.ACTION_PLAY).putExtra(AudioService.EXTRA_PLAYLIST_ID, "screen" + i)
					.putExtra(AudioService.EXTRA_PLAYLIST_LOAD_INTENT, PendingIntent.getService(app, i, intent(prefixes[i], "LOAD").setClass(app, managers[i]), 0)), 0, 1);
			Playlist base = playlist("screen" + i, null, new String[] {"http://127.0.0.1:9/feed.xml"}, new String[] {"remote"});
			Audio368319_PlaylistManager.setCurrentPlaylist(base);
			Audio368324_PlaylistManager.setCurrentPlaylist(base);
			// All three managers get the same one-entry base carrying the expected id, whichever
			// of them performs the expansion.
			Audio368326_PlaylistManager.setCurrentPlaylist(base);
			ServiceRunner host = new ServiceRunner();
			// The EXPAND intent runs in manager i as a started service, and the runner is then
			// closed.
			host.start(managers[i].asSubclass(Service.class), expand(prefixes[i]));
			host.close();

			// The service now holds the expanded playlist: id screen i and the two tracks from
			// arrays instead of the single feed entry.
			assertEquals("screen" + i, service.getPlaylist().id);
			assertEquals(2, service.getPlaylist().size());
			// This round's service is destroyed before the next one is built.
			service.onDestroy();
		}
	}

	@Test
	public void cancelStopsLaterRequests() {
		Audio368319_PlaylistManager manager = manager();
		// CANCEL goes through onStartCommand rather than onHandleIntent; the LOAD that follows is
		// answered with ERROR and CANCELLED_LOADING.
		manager.onStartCommand(new Intent(M19 + "action.CANCEL"), 0, 1);
		manager.onHandleIntent(intent(M19, "LOAD"));
		assertEquals("ERROR CANCELLED_LOADING", lastBroadcast());

		// A cancelled expansion is reported once, as cancelled
		Audio368324_PlaylistManager.setCurrentPlaylist(playlist("other", null, new String[] {"a.wav"}, new String[] {"local"}));
		Audio368324_PlaylistManager m24 = Robolectric.buildService(Audio368324_PlaylistManager.class).create().get();
		m24.onStartCommand(new Intent(Audio368324_PlaylistManager.getActionPrefix() + "action.CANCEL"), 0, 1);
		// Counted first, so the check below shows that the cancelled expansion produced exactly
		// one broadcast.
		int before = broadcasts.size();
		m24.onHandleIntent(expand(Audio368324_PlaylistManager.getActionPrefix()));
		assertEquals("ERROR CANCELLED_EXPANDING", lastBroadcast());
		assertEquals(before + 1, broadcasts.size());
	}

	@Test
	public void otherManagersSaveAndLoad() throws Exception {
		// Both managers use FILE, so what m24 saves, m26 loads.
		Playlist playlist = playlist("other", "folder", new String[] {"a.wav"}, new String[] {"local"});
		Audio368324_PlaylistManager.setCurrentPlaylist(playlist);
		Audio368324_PlaylistManager m24 = Robolectric.buildService(Audio368324_PlaylistManager.class).create().get();
		m24.onHandleIntent(intent(Audio368324_PlaylistManager.getActionPrefix(), "SAVE"));
		// Manager 24 reports its status through readStatus rather than getStatus.
		assertEquals(PlaylistStatus.SAVED, Audio368324_PlaylistManager.readStatus(app));
		Audio368326_PlaylistManager m26 = Robolectric.buildService(Audio368326_PlaylistManager.class).create().get();
		m26.onHandleIntent(intent(Audio368326_PlaylistManager.getActionPrefix(), "LOAD"));
		assertEquals("PLAYLIST_LOADED null", lastBroadcast());
		assertEquals("folder", Audio368326_PlaylistManager.getCurrentPlaylist().folder);
		// Even with MAX_AGE_MILLISECS set to -1, the just-saved file loads as FRESH.
		m24.onHandleIntent(intent(Audio368324_PlaylistManager.getActionPrefix(), "LOAD").putExtra(EXTRA + "MAX_AGE_MILLISECS", -1L));
		assertEquals(PlaylistStatus.FRESH, Audio368324_PlaylistManager.readStatus(app));
		assertEquals("Title", Audio368326_PlaylistManager.getCurrentPlaylist().title);

		// Both managers answer a corrupt file the same way, with PLAYLIST_NOT_LOADED and
		// ERROR_LOADING.
		writeFile("not a playlist");
		m24.onHandleIntent(intent(Audio368324_PlaylistManager.getActionPrefix(), "LOAD"));
		assertEquals("PLAYLIST_NOT_LOADED ERROR_LOADING", lastBroadcast());
		m26.onHandleIntent(intent(Audio368326_PlaylistManager.getActionPrefix(), "LOAD"));
		assertEquals("PLAYLIST_NOT_LOADED ERROR_LOADING", lastBroadcast());
	}
}
