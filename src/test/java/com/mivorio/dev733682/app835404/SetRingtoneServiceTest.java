/*
 * Checks SetRingtoneService by calling its onHandleIntent directly on the test thread with an
 * AudioItem, a folder and a ringtone type in BASE-prefixed extras, then reading the local
 * broadcast it answers with. A success must leave the copied bytes at the type's default ringtone
 * URI, in a media row whose RELATIVE_PATH begins with the type's standard folder. A failure must
 * broadcast ERROR with a message naming the track.
 */
package com.mivorio.dev733682.app835404;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {
	private static final String BASE = "com.mivorio.dev733682.app835404.SetRingtoneService.";

	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * Shared by all the runs of one test; run() returns only the newest entry.
	 */
	private final List<Intent> broadcasts = new ArrayList<Intent>();

	private Intent run(AudioItem item, String folder, int type) {
		IntentFilter filter = new IntentFilter(BASE + "RINGTONE_SET");
		filter.addAction(BASE + "ERROR");
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		BroadcastReceiver receiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				broadcasts.add(intent);
			}
		};
		// Registered before the work starts and removed only after idling, because the broadcast
		// reaches the receiver only when the main looper runs.
		LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
		Intent intent = new Intent(app, SetRingtoneService.class)
				.putExtra(BASE + "AUDIO_ITEM", item)
				.putExtra(BASE + "AUDIO_FOLDER", folder)
				.putExtra(BASE + "RINGTONE_TYPE", type);
		Robolectric.buildService(SetRingtoneService.class).create().get().onHandleIntent(intent);
		shadowOf(Looper.getMainLooper()).idle();
		LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
		// If nothing was broadcast, get(-1) throws IndexOutOfBoundsException and the test fails.
		return broadcasts.get(broadcasts.size() - 1);
	}

	@Test
	public void copiesRegistersAndSetsEachKind() throws Exception {
		byte[] sound = {1, 2, 3, 4};
		HttpServer server = PlaylistManagerTest.serve(Map.of("/ring.wav", sound));
		try {
			AudioItem item = new AudioItem(AudioItem.Source.REMOTE, "http://127.0.0.1:" + server.getAddress().getPort() + "/ring.wav", "Ring", null);
			int[] types = {RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM};
			String[] folders = {Environment.DIRECTORY_RINGTONES, Environment.DIRECTORY_NOTIFICATIONS, Environment.DIRECTORY_ALARMS};
			// The three arrays line up by index, and the folder is left null: TYPE_ALARM, for
			// example, must land under Environment.DIRECTORY_ALARMS.
			for (int i = 0; i < types.length; i++) {
				assertEquals(BASE + "RINGTONE_SET", run(item, null, types[i]).getAction());
				Uri uri = RingtoneManager.getActualDefaultRingtoneUri(app, types[i]);
				try (InputStream in = app.getContentResolver().openInputStream(uri)) {
					// The four served bytes must come back unchanged through the URI that the
					// service set as the default.
					assertArrayEquals(sound, in.readAllBytes());
				}
				try (Cursor cursor = app.getContentResolver().query(uri, new String[] {MediaStore.MediaColumns.RELATIVE_PATH}, null, null, null)) {
					assertTrue(cursor.moveToFirst());
					assertTrue(cursor.getString(0).startsWith(folders[i]));
				}
			}
		} finally {
			server.stop(0);
		}
	}

	@Test
	public void aTrackThatCannotBeCopiedIsAnError() {
		AudioItem item = new AudioItem(AudioItem.Source.LOCAL, "missing.wav", "Missing", null);
		// A LOCAL item whose file does not exist; the error message must contain its name.
		Intent result = run(item, "Audio368319/playlist_835404_733682_368319", RingtoneManager.TYPE_ALARM);
		assertEquals(BASE + "ERROR", result.getAction());
		assertTrue(result.getStringExtra(BASE + "ERROR_MESSAGE").contains("missing.wav"));
	}
}
