/*
 * Tests the three metadata tasks. Each is an AsyncTask that reports to one shared listener, which
 * stores what it is handed (a StreamInfo, an AudioMetadata or an exception) in result. Tags for
 * local and remote tracks come from Robolectric's ShadowMediaMetadataRetriever, preloaded by tag()
 * or addException for a DataSource. Live station status comes from a loopback HttpServer answering
 * /7.html. await() pumps the main looper until the task is FINISHED, so each test reads the
 * outcome synchronously. The release latch lets a test hold the server's reply back while it
 * cancels.
 */
package com.mivorio.dev733682.app835404;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;
import android.os.ParcelFileDescriptor;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class MetadataTaskTest {
	/**
	 * Counted down by the cancel test and again in stopServer; a second countDown on a count of
	 * one has no effect.
	 */
	private final CountDownLatch release = new CountDownLatch(1);
	private HttpServer server;
	/**
	 * The last value the listener delivered; it stays null when nothing is delivered, which is
	 * what the cancel test checks.
	 */
	private volatile Object result;

	private final MetadataTaskListener listener = new MetadataTaskListener() {
		public void MetadataReady(StreamInfo stream) {
			result = stream;
		}

		public void MetadataReady(AudioMetadata metadata) {
			result = metadata;
		}

		public void MetadataError(Exception e) {
			result = e;
		}
	};

	@After
	public void stopServer() {
		// Opens the latch before stopping the server, so a handler still waiting in release.await
		// is let go.
		release.countDown();
		if (server != null) {
			server.stop(0);
		}
	}

	/** Serves the page at /7.html, after the release latch when hold is set; returns a stream URL. */
	private String serve(final String page, final boolean hold) throws Exception {
		// Port 0 asks for any free loopback port. The returned URL uses that port with path
		// /stream while only /7.html is served, and the status test shows the task reaching
		// /7.html from it.
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/7.html", exchange -> {
			try {
				if (hold) {
					// Waits at most five seconds, then answers anyway.
					release.await(5, TimeUnit.SECONDS);
				}
				byte[] body = page.getBytes(StandardCharsets.UTF_8);
				// The content length is the UTF-8 byte count of the page, not its character count.
				exchange.sendResponseHeaders(200, body.length);
				exchange.getResponseBody().write(body);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			} finally {
				// Closing in finally ends every exchange, including an interrupted one that sent
				// no headers.
				exchange.close();
			}
		});
		server.start();
		return "http://127.0.0.1:" + server.getAddress().getPort() + "/stream";
	}

	/**
	 * Polls for up to 5000 ms. Each round idles the main looper so the task's completion callbacks
	 * can run, then sleeps 10 ms to give the background thread time. On timeout it returns
	 * whatever result holds, so a stuck task fails an assertion instead of blocking the run.
	 */
	private Object await(MetadataTask<?, ?> task) throws InterruptedException {
		long end = System.currentTimeMillis() + 5000;
		while (task.getStatus() != AsyncTask.Status.FINISHED && System.currentTimeMillis() < end) {
			shadowOf(getMainLooper()).idle();
			Thread.sleep(10);
		}
		return result;
	}

	/**
	 * Registers title, artist, album, year and genre for one data source; only title and genre
	 * vary, and the local test reads the genre back as the description.
	 */
	private static void tag(DataSource source, String title, String genre) {
		ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_TITLE, title);
		ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Artist");
		ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Album");
		ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "2001");
		ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_GENRE, genre);
	}

	@Test
	public void localAssetGivesItsTags() throws Exception {
		File file = File.createTempFile("track", ".wav");
		// The descriptor spans bytes 0 to 44 of an empty temp file. The tags are keyed on a
		// DataSource built from the same descriptor, offset and length, so the shadow retriever
		// can match the task's source.
		AssetFileDescriptor asset = new AssetFileDescriptor(
				ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY), 0, 44);
		tag(DataSource.toDataSource(asset.getFileDescriptor(), 0, 44), "Local", "Speech");
		LocalMetadataTask task = new LocalMetadataTask(listener);
		task.execute(new AssetFileDescriptor[] { asset });

		AudioMetadata metadata = (AudioMetadata) await(task);
		assertEquals("Local", metadata.getTitle());
		assertEquals("Artist", metadata.getArtist());
		assertEquals("Album", metadata.getAlbum());
		assertEquals("2001", metadata.getYear());
		assertEquals("Speech", metadata.getDescription());
	}

	@Test
	public void remoteFileGivesItsTagsOrAnError() throws Exception {
		// No server runs at this address; the shadow retriever answers from the tags registered
		// for the URI.
		String uri = "http://localhost:8000/files/remote_track.wav";
		tag(DataSource.toDataSource(uri), "Remote", "Tone");
		RemoteMetadataTask task = new RemoteMetadataTask(listener);
		task.execute(new String[] { uri });
		assertEquals("Remote", ((AudioMetadata) await(task)).getTitle());

		String missing = "http://localhost:8000/files/missing.wav";
		// The retriever throws the registered exception for this source, and the listener receives
		// that same exception type.
		ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(missing), new IllegalArgumentException());
		task = new RemoteMetadataTask(listener);
		task.execute(new String[] { missing });
		assertTrue(await(task) instanceof IllegalArgumentException);
	}

	@Test
	public void liveStreamGivesItsStationStatus() throws Exception {
		RemoteTrackInfoTask task = new RemoteTrackInfoTask(listener);
		// The body is a comma list read, per the assertions, as current listeners 3, online 1,
		// peak 5, max 32, unique 2, bitrate 64, then the station name. The name keeps its own
		// comma, so only the first six fields are split off.
		task.execute(new String[] { serve("<html><body>3,1,5,32,2,64,Song, Part 2</body></html>", false) });

		StreamInfo info = (StreamInfo) await(task);
		assertEquals(3, info.currentListeners);
		assertEquals(1, info.online);
		assertEquals(5, info.peakListeners);
		assertEquals(32, info.maxListeners);
		assertEquals(2, info.uniqueListeners);
		assertEquals(64, info.bitrate);
		assertEquals("Song, Part 2", info.getStationName());
	}

	@Test
	public void unreadableOrMissingStatusPageIsAnError() throws Exception {
		// A body without the numeric fields reaches the listener as an exception.
		String stream = serve("<html><body>ICY 401 Service Unavailable</body></html>", false);
		RemoteTrackInfoTask task = new RemoteTrackInfoTask(listener);
		task.execute(new String[] { stream });
		assertTrue(await(task) instanceof Exception);

		// Cleared so that the second check cannot pass on the first run's exception.
		result = null;
		// With the context removed, the status page no longer exists, and this failure must also
		// arrive as an exception.
		server.removeContext("/7.html");
		task = new RemoteTrackInfoTask(listener);
		task.execute(new String[] { stream });
		assertTrue(await(task) instanceof Exception);
	}

	@Test
	public void cancelledTaskDeliversNothing() throws Exception {
		RemoteTrackInfoTask task = new RemoteTrackInfoTask(listener);
		task.execute(new String[] { serve("<html><body>3,1,5,32,2,64,Song</body></html>", true) });
		// Cancelled while the server still holds its reply, then released so the background
		// request can end. The listener gets nothing, yet the task still reaches FINISHED.
		task.cancel(true);
		release.countDown();

		assertNull(await(task));
		assertEquals(AsyncTask.Status.FINISHED, task.getStatus());
	}
}
