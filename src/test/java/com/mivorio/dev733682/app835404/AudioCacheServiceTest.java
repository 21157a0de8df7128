/*
 * Drives AudioCacheService in two ways: directly through onStartCommand, and through the
 * AudioCacheApi that its binder hands out. A local HttpServer serves a small body at /track.mp3. A
 * ServiceRunner collects the service's local broadcasts and runs the services it starts, so each
 * step is followed by idle and runStarted calls before anything is asserted. The tests cover
 * downloading, the already-cached answer, deletion, a failed download, switching and merging saved
 * cache maps, and recording a download in the cache that was current when it began.
 */
package com.mivorio.dev733682.app835404;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * Listens for every broadcast the service sends, so that last(action) can return the most
	 * recent intent of each kind.
	 */
	private final ServiceRunner runner = new ServiceRunner(AudioCacheService.BROADCAST_DOWNLOADING, AudioCacheService.BROADCAST_DOWNLOADED,
			AudioCacheService.BROADCAST_ALREADY_IN_CACHE, AudioCacheService.BROADCAST_DELETED, AudioCacheService.BROADCAST_SAVED,
			AudioCacheService.BROADCAST_LOADED, AudioCacheService.BROADCAST_ERROR);
	private final byte[] body = "RIFF-audio-bytes".getBytes();
	private HttpServer server;
	private String uri;
	private ServiceController<AudioCacheService> controller;
	private AudioCacheService service;
	private AudioCacheApi api;

	@Before
	public void startService() throws Exception {
		server = ServiceRunner.serve("/track.mp3", "audio/mpeg", body);
		uri = ServiceRunner.url(server, "/track.mp3");
		controller = Robolectric.buildService(AudioCacheService.class).create();
		service = controller.get();
		// The binder's weak reference is read at once, while the controller still keeps the
		// service reachable. This gives the AudioCacheApi used by every test.
		api = (AudioCacheApi) ((ServiceBinder<?>) controller.get().onBind(new Intent())).reference.get();
	}

	@After
	public void stop() {
		// Destroys the service, closes the runner and stops the server, so that each test starts
		// with a fresh service and port.
		controller.destroy();
		runner.close();
		server.stop(0);
	}

	/**
	 * Sends one action with one string extra straight to onStartCommand. It then drains the main
	 * looper and runs any services that the command started.
	 */
	private void command(String action, String extra, String value) throws Exception {
		Intent intent = new Intent(action, null, app, AudioCacheService.class);
		intent.putExtra(extra, value);
		service.onStartCommand(intent, 0, 1);
		ServiceRunner.idle();
		runner.runStarted();
	}

	/**
	 * Parses the cache map that the service saved in app-private storage, read as a JSON object
	 * keyed by URI.
	 */
	private JSONObject saved(String cacheName) throws Exception {
		return new JSONObject(new String(Files.readAllBytes(app.getFileStreamPath(cacheName).toPath())));
	}

	/**
	 * Polls up to 100 times at 50 ms intervals, about five seconds, for a broadcast sent from
	 * another thread. On timeout it returns quietly and leaves the failure to the assertion that
	 * follows.
	 */
	private void waitFor(String action) throws Exception {
		for (int i = 0; i < 100 && runner.last(action) == null; i++) {
			Thread.sleep(50);
			ServiceRunner.idle();
		}
	}

	@Test
	public void downloadFetchesIntoTheCacheShowsProgressAndSavesTheMap() throws Exception {
		// Switching first gives the download a named cache file to save into.
		api.switchCache("download.dat");
		runner.runStarted();

		service.onStartCommand(new Intent(AudioCacheService.ACTION_DOWNLOAD, null, app, AudioCacheService.class)
				.putExtra(AudioCacheService.EXTRA_FROM_URI, uri), 0, 1);
		// The service enters the foreground as soon as it accepts the download, before the
		// downloader has run.
		assertNotNull(shadowOf(service).getLastForegroundNotification());
		// Running the started downloader performs the actual fetch from the local server.
		runner.runStarted();

		assertNotNull(runner.last(AudioCacheService.BROADCAST_DOWNLOADING));
		File file = new File(runner.last(AudioCacheService.BROADCAST_DOWNLOADED).getStringExtra(AudioCacheService.EXTRA_TO_PATH));
		// The file must land in the cache map's directory and hold exactly the bytes that were
		// served.
		assertEquals(new File(new AudioCacheMap(null).getDirectory()), file.getParentFile());
		assertEquals(new String(body), new String(Files.readAllBytes(file.toPath())));
		assertTrue(api.isCached(uri));
		assertEquals(CacheItem.CacheState.DOWNLOADED, api.getCacheItem(uri).state);
		// Once the download finishes, foreground is dropped. The saved entry is persistent, and
		// the SAVED broadcast names the cache file.
		assertTrue(shadowOf(service).isForegroundStopped());
		assertTrue(saved("download.dat").getJSONObject(uri).getBoolean("persistent"));
		assertEquals("download.dat", runner.last(AudioCacheService.BROADCAST_SAVED).getStringExtra(AudioCacheService.EXTRA_FILENAME));
	}

	@Test
	public void aCachedFileIsAnsweredAlreadyInCacheAndDeleteRemovesIt() throws Exception {
		command(AudioCacheService.ACTION_DOWNLOAD, AudioCacheService.EXTRA_FROM_URI, uri);
		File file = new File(api.getPath(uri));

		// A second download of a cached URI answers ALREADY_IN_CACHE with the same path and starts
		// no downloader.
		command(AudioCacheService.ACTION_DOWNLOAD, AudioCacheService.EXTRA_FROM_URI, uri);
		assertEquals(file.getPath(), runner.last(AudioCacheService.BROADCAST_ALREADY_IN_CACHE).getStringExtra(AudioCacheService.EXTRA_TO_PATH));
		assertNull(shadowOf(app).getNextStartedService());
		assertTrue(shadowOf(service).isForegroundStopped());

		command(AudioCacheService.ACTION_DELETE, AudioCacheService.EXTRA_FROM_URI, uri);
		// Deletion completes off the main thread, so the test waits for its broadcast.
		waitFor(AudioCacheService.BROADCAST_DELETED);
		assertFalse(file.exists());
		assertFalse(api.isCached(uri));
		// The entry stays in the map after deletion, back in the READY state.
		assertEquals(CacheItem.CacheState.READY, api.getCacheItem(uri).state);
	}

	@Test
	public void aFailedDownloadMarksTheEntryAndReportsTheError() throws Exception {
		// The server only serves /track.mp3, so this path answers 404, and the error message must
		// contain that code.
		command(AudioCacheService.ACTION_DOWNLOAD, AudioCacheService.EXTRA_FROM_URI, ServiceRunner.url(server, "/missing.mp3"));

		assertEquals(CacheItem.CacheState.ERROR, api.getCacheItem(ServiceRunner.url(server, "/missing.mp3")).state);
		assertTrue(runner.last(AudioCacheService.BROADCAST_ERROR).getStringExtra(AudioCacheService.EXTRA_ERROR_MESSAGE).contains("404"));
		assertTrue(shadowOf(service).isForegroundStopped());
	}

	@Test
	public void switchLoadsTheSavedMapAndMergeFoldsInAnotherCacheOnce() throws Exception {
		// Two map files are prepared beforehand: shared.dat with a persistent entry and legacy.dat
		// with a queued one.
		AudioCacheMap shared = new AudioCacheMap(null);
		shared.setPersistent("http://a/1.mp3", true);
		shared.write(app, "shared.dat");
		AudioCacheMap legacy = new AudioCacheMap(null);
		legacy.setState("http://a/2.mp3", CacheItem.CacheState.QUEUED);
		legacy.write(app, "legacy.dat");

		api.switchCache("shared.dat");
		runner.runStarted();
		// Switching loads shared.dat, which is reported by a LOADED broadcast naming that file.
		assertEquals("shared.dat", runner.last(AudioCacheService.BROADCAST_LOADED).getStringExtra(AudioCacheService.EXTRA_FILENAME));
		assertTrue(api.isCached("http://a/1.mp3"));

		// Merging adds legacy's entry and keeps the current one. legacy.dat is then deleted
		// asynchronously, so its removal is polled for.
		api.mergeCache("legacy.dat");
		runner.runStarted();
		waitFor(AudioCacheService.BROADCAST_LOADED);
		assertEquals(CacheItem.CacheState.QUEUED, api.getCacheItem("http://a/2.mp3").state);
		assertTrue(api.isCached("http://a/1.mp3"));
		for (int i = 0; i < 100 && app.getFileStreamPath("legacy.dat").exists(); i++) {
			Thread.sleep(50);
		}
		assertFalse(app.getFileStreamPath("legacy.dat").exists());

		// A second merge of the now-deleted file must start no service, so each legacy file is
		// folded in only once.
		api.mergeCache("legacy.dat");
		assertNull(shadowOf(app).getNextStartedService());

		// Saving with a null filename writes the current cache, shared.dat, which must now include
		// the merged entry.
		command(AudioCacheService.ACTION_SAVE_CACHE, AudioCacheService.EXTRA_FILENAME, null);
		assertTrue(saved("shared.dat").has("http://a/2.mp3"));
	}

	@Test
	public void aDownloadTaggedWithAnotherCacheIsRecordedThereByTheUpdater() throws Exception {
		// The download is accepted while first.dat is the current cache.
		api.switchCache("first.dat");
		runner.runStarted();
		service.onStartCommand(new Intent(AudioCacheService.ACTION_DOWNLOAD, null, app, AudioCacheService.class)
				.putExtra(AudioCacheService.EXTRA_FROM_URI, uri), 0, 1);
		// The downloader intent is captured but not run until after the cache has been switched.
		Intent download = shadowOf(app).getNextStartedService();

		// Switching to second.dat before the download runs means the result must still be recorded
		// in first.dat, as persistent and DOWNLOADED.
		api.switchCache("second.dat");
		runner.start(FileDownloader.class, download);
		runner.runStarted();

		assertTrue(saved("first.dat").getJSONObject(uri).getBoolean("persistent"));
		assertEquals("DOWNLOADED", saved("first.dat").getJSONObject(uri).getString("state"));
		// The cache that is current when the download finishes, second.dat, must not gain the
		// entry.
		assertFalse(api.contains(uri));
		assertEquals(uri, runner.last(AudioCacheService.BROADCAST_DOWNLOADED).getStringExtra(AudioCacheService.EXTRA_FROM_URI));
		assertTrue(shadowOf(service).isForegroundStopped());
	}
}
