/*
 * Runs the shared ScreenTest suite against Audio368326 and adds tests for its track-info dialog
 * and its cache-and-play action. The live-stream tests start local HttpServer stations and
 * relaunch the screen with those URLs typed as live. They then choose action 6 on a track and read
 * the resulting dialog's text views. Each station is stopped in finally, so a failed assertion
 * does not leave a server running.
 */
package com.mivorio.dev733682.app835404;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.PendingIntent;
import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import java.util.Arrays;
import java.util.HashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicInteger;

@RunWith(RobolectricTestRunner.class)
public class Audio368326Test extends ScreenTest {
	public Audio368326Test() {
		super(Audio368326.class, R.string.Audio368326_activity_title, R.array.Audio368326_track_titles,
				"Audio368326_playlist.json", "com.mivorio.dev733682.app835404.Audio368326.PlaylistManager");
	}

	/**
	 * Reads the text of the TextView with the given id in the dialog. A missing id causes a
	 * NullPointerException.
	 */
	private static String text(Dialog dialog, int id) {
		return ((TextView) dialog.findViewById(id)).getText().toString();
	}

	/** This screen answers with the track's own title and description, and no toast. */
	@Override
	@Test
	public void trackInfoThatCannotBeReadIsAnswered() throws Exception {
		// Both data-source forms are made to fail, the one with an empty header map and the plain
		// one, so reading fails whichever form the code uses.
		ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(item(REMOTE).uri, new HashMap<String, String>()),
				new IllegalArgumentException("unreadable"));
		ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(item(REMOTE).uri), new IllegalArgumentException("unreadable"));

		// The dialog still opens and falls back to the playlist item's own title and description.
		choose(REMOTE, 6);
		Dialog dialog = awaitDialog(AlertDialog.class);

		assertEquals(item(REMOTE).title, text(dialog, R.id.title_text));
		assertEquals(item(REMOTE).description, text(dialog, R.id.description_text));
		assertNull(toast());
	}

	/**
	 * Marks every URI as a live stream and relaunches the screen with that playlist.
	 */
	private void liveStreams(String... uris) throws Exception {
		String[] types = new String[uris.length];
		Arrays.fill(types, "live");
		relaunch(uris, types);
	}

	@Test
	public void aStationsStatusShowsAndAStationThatFailedIsNotAskedAgain() throws Exception {
		// asked counts the requests that reach the failing station, so the test can show that
		// later opens do not query it again.
		AtomicInteger asked = new AtomicInteger();
		// A latch already at zero lets the station answer at once.
		HttpServer up = station(200, new CountDownLatch(0), new AtomicInteger());
		HttpServer down = station(503, new CountDownLatch(0), asked);
		try {
			String[] uris = {ServiceRunner.url(up, "/stream"), ServiceRunner.url(down, "/stream")};
			liveStreams(uris);

			choose(0, 6);
			Dialog dialog = awaitDialog(AlertDialog.class);
			String eol = System.getProperty("line.separator");
			// The expected title is the stream URI, a blank line built from the platform line
			// separator, and then the song the station reports.
			assertEquals(uris[0] + eol + eol + "Song", text(dialog, R.id.title_text));
			// The SHOUTcast text must contain the listener line formatted with 3 and 2.
			assertTrue(text(dialog, R.id.shoutcast_text).contains(app.getString(R.string.metadata_current_listeners, 3, 2)));
			dismiss(dialog);

			// Opening the failed station's dialog twice must show only its URI with the SHOUTcast
			// text hidden. The count of one below shows that only the first open reached the
			// server.
			for (int i = 0; i < 2; i++) {
				choose(1, 6);
				dialog = awaitDialog(AlertDialog.class);
				assertEquals(uris[1], text(dialog, R.id.title_text));
				assertEquals(View.GONE, dialog.findViewById(R.id.shoutcast_text).getVisibility());
				dismiss(dialog);
			}
			assertEquals(1, asked.get());
		} finally {
			up.stop(0);
			down.stop(0);
		}
	}

	@Test
	public void cancellingTheProgressDialogShowsNoInfo() throws Exception {
		// The gate holds back the station's reply until after the progress dialog has been
		// cancelled.
		CountDownLatch gate = new CountDownLatch(1);
		HttpServer slow = station(200, gate, new AtomicInteger());
		try {
			liveStreams(ServiceRunner.url(slow, "/stream"));

			choose(0, 6);
			ShadowDialog.getLatestDialog().cancel();
			ServiceRunner.idle();
			// Releasing the gate lets the reply arrive after the cancel. The sleep and the second
			// idle give it time to be delivered, and no AlertDialog may follow.
			gate.countDown();
			Thread.sleep(500);
			ServiceRunner.idle();

			assertFalse(ShadowDialog.getLatestDialog() instanceof AlertDialog);
		} finally {
			// Counted down again in finally, so the station's handler is released even if an
			// assertion fails first. A second countDown on a latch already at zero has no effect.
			gate.countDown();
			slow.stop(0);
		}
	}

	@Test
	public void cacheAndPlayDownloadsWithAnIntentThatPlaysThisPlaylist() throws Exception {
		// Action 11 on the remote track must start a FileDownloader.
		choose(REMOTE, 11);

		Intent download = null;
		// Keeps the last FileDownloader start among all the services that the host recorded.
		for (Intent started : host.started) {
			if (started.getComponent().getClassName().equals(FileDownloader.class.getName())) {
				download = started;
			}
		}
		assertEquals(item(REMOTE).uri, download.getStringExtra(FileDownloader.EXTRA_FROM_URI));
		// The download must carry a PendingIntent whose saved intent plays this track, by index,
		// from this screen's playlist id.
		PendingIntent autoplay = download.getParcelableExtra("com.mivorio.dev733682.app835404.extra.AUTOPLAY_INTENT");
		Intent play = shadowOf(autoplay).getSavedIntent();
		assertEquals(AudioService.ACTION_PLAY, play.getAction());
		assertEquals(REMOTE, play.getIntExtra(AudioService.EXTRA_TRACK_INDEX, -1));
		assertEquals(Audio368326.class.getName(), play.getStringExtra(AudioService.EXTRA_PLAYLIST_ID));
	}
}
