/*
 * Runs FileDownloader through ServiceRunner. The runner starts the service with a request intent
 * and records, in order, every broadcast it sends for the five download actions. Most tests point
 * the request at a loopback HTTP server from ServiceRunner.serve. They then check the recorded
 * action sequence, the extras of the last broadcast of a kind, and what ended up on disk.
 */
package com.mivorio.dev733682.app835404;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class FileDownloaderTest {
	/**
	 * Only these five actions are recorded, so actions() lists the service's reports in the order
	 * sent, and last(action) gives the most recent intent of one kind.
	 */
	private final ServiceRunner runner = new ServiceRunner(FileDownloader.BROADCAST_DOWNLOADING, FileDownloader.BROADCAST_PROGRESS,
			FileDownloader.BROADCAST_DOWNLOADED, FileDownloader.BROADCAST_ERROR, FileDownloader.BROADCAST_CANCELLED);
	private HttpServer server;

	@After
	public void stop() {
		runner.close();
		// server stays null in tests that never serve anything, hence the check before stopping
		// it.
		if (server != null) {
			server.stop(0);
		}
	}

	private Intent request(String from, String to) {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), FileDownloader.class);
		intent.putExtra(FileDownloader.EXTRA_FROM_URI, from);
		intent.putExtra(FileDownloader.EXTRA_TO_PATH, to);
		intent.putExtra(FileDownloader.EXTRA_ACCEPT_HEADER, "audio/*");
		intent.putStringArrayListExtra(FileDownloader.EXTRA_UNACCEPTABLE_MIME_TYPES, new ArrayList<String>(Arrays.asList("text/html")));
		return intent;
	}

	@Test
	public void downloadsIntoAFolderUnderTheUrlsFileName() throws Exception {
		// The test expects two PROGRESS broadcasts for this body of 3 * 1024 * 1024 = 3,145,728
		// bytes; one fill value makes the content easy to compare byte for byte.
		byte[] body = new byte[3 * 1024 * 1024];
		Arrays.fill(body, (byte) 7);
		server = ServiceRunner.serve("/song.mp3", "audio/mpeg", body);
		File folder = Files.createTempDirectory("downloads").toFile();

		// The destination is the folder itself, so the file name comes from the URL path:
		// /song.mp3 ends up as folder/song.mp3.
		runner.start(FileDownloader.class, request(ServiceRunner.url(server, "/song.mp3"), folder.getPath()));

		File file = new File(folder, "song.mp3");
		assertArrayEquals(body, Files.readAllBytes(file.toPath()));
		assertEquals(Arrays.asList(FileDownloader.BROADCAST_DOWNLOADING, FileDownloader.BROADCAST_PROGRESS,
				FileDownloader.BROADCAST_PROGRESS, FileDownloader.BROADCAST_DOWNLOADED), runner.actions());
		// The last progress report carries the full body length as its total, here 3,145,728.
		assertEquals(body.length, runner.last(FileDownloader.BROADCAST_PROGRESS).getLongExtra(FileDownloader.EXTRA_TOTAL_BYTES, 0));
		assertEquals(file.getAbsolutePath(), runner.last(FileDownloader.BROADCAST_DOWNLOADED).getStringExtra(FileDownloader.EXTRA_TO_PATH));
	}

	@Test
	public void refusesAnUnacceptableMimeTypeAndLeavesNoFile() throws Exception {
		// The content type carries a charset parameter, and the error message below still names
		// text/html, so the refusal is not thrown off by it.
		server = ServiceRunner.serve("/page", "text/html; charset=utf-8", "<html></html>".getBytes());
		File file = new File(Files.createTempDirectory("downloads").toFile(), "page.mp3");

		runner.start(FileDownloader.class, request(ServiceRunner.url(server, "/page"), file.getPath()));

		// DOWNLOADING is sent before the refusal, and no PROGRESS broadcast comes between it and
		// ERROR.
		assertEquals(Arrays.asList(FileDownloader.BROADCAST_DOWNLOADING, FileDownloader.BROADCAST_ERROR), runner.actions());
		assertTrue(runner.last(FileDownloader.BROADCAST_ERROR).getStringExtra(FileDownloader.EXTRA_ERROR_MESSAGE).contains("text/html"));
		// No partial file is left at the requested path.
		assertFalse(file.exists());
	}

	@Test
	public void keepsAnExistingFileWithoutOverwrite() throws Exception {
		File file = File.createTempFile("kept", ".mp3");
		Files.write(file.toPath(), "old".getBytes());
		// No server listens at this URL in this test; the request still gets an answer because the
		// file already exists.
		Intent intent = request("http://127.0.0.1:9/unused.mp3", file.getPath());
		intent.putExtra(FileDownloader.EXTRA_OVERWRITE, false);

		runner.start(FileDownloader.class, intent);

		// With overwrite off and the file present, the single broadcast is DOWNLOADED, with no
		// DOWNLOADING, and the old content survives.
		assertEquals(Arrays.asList(FileDownloader.BROADCAST_DOWNLOADED), runner.actions());
		assertEquals("old", new String(Files.readAllBytes(file.toPath())));
	}

	@Test
	public void answersMissingParametersWithAnError() throws Exception {
		// A null destination path makes the request invalid, and the service answers with exactly
		// one ERROR.
		runner.start(FileDownloader.class, request("http://127.0.0.1:9/a.mp3", null));

		assertEquals(Arrays.asList(FileDownloader.BROADCAST_ERROR), runner.actions());
		assertEquals(RuntimeEnvironment.getApplication().getString(R.string.error_invalid_parameters),
				runner.last(FileDownloader.BROADCAST_ERROR).getStringExtra(FileDownloader.EXTRA_ERROR_MESSAGE));

		// A cancel that matches no download is queued like any intent, and is no download
		runner.start(FileDownloader.class, new Intent(FileDownloader.ACTION_CANCEL).putExtra(FileDownloader.EXTRA_FROM_URI, "http://127.0.0.1:9/b.mp3"));
		// The list still holds only the earlier ERROR, so the unmatched cancel added no broadcast.
		assertEquals(Arrays.asList(FileDownloader.BROADCAST_ERROR), runner.actions());
	}
}
