/*
 * Runs on IntentService's worker thread. onHandleIntent reads the item, the asset folder and the
 * sound type from the intent. copyTrack writes the audio into the media store and returns its
 * content URI, and RingtoneManager then makes that URI the default for the type. Every request
 * ends in exactly one local broadcast with category DEFAULT: either RINGTONE_SET, or ERROR with a
 * formatted message. Listeners must therefore register for both actions.
 */
package com.mivorio.dev733682.app835404;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;

/**
 * Makes a track the device's ringtone, notification or alarm sound: copies it (the asset under
 * the folder, or the remote file) into the shared folder for that kind of sound, registers it with
 * the media store and sets it as the default. Answers RINGTONE_SET, or ERROR with a message.
 */
public class SetRingtoneService extends IntentService {
	/**
	 * Prefix shared by every extra and broadcast action name, which keeps them distinct from other
	 * components' names.
	 */
	private static final String BASE = "com.mivorio.dev733682.app835404.SetRingtoneService.";
	public static final String EXTRA_AUDIO_ITEM = BASE + "AUDIO_ITEM";
	public static final String EXTRA_AUDIO_FOLDER = BASE + "AUDIO_FOLDER";
	public static final String EXTRA_RINGTONE_TYPE = BASE + "RINGTONE_TYPE";
	public static final String EXTRA_ERROR_MESSAGE = BASE + "ERROR_MESSAGE";
	public static final String BROADCAST_RINGTONE_SET = BASE + "RINGTONE_SET";
	public static final String BROADCAST_ERROR = BASE + "ERROR";

	public SetRingtoneService() {
		super("SetRingtoneService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		AudioItem item = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
		String folder = intent.getStringExtra(EXTRA_AUDIO_FOLDER);
		// A missing type extra defaults to TYPE_RINGTONE.
		int type = intent.getIntExtra(EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
		Intent result;
		try {
			Uri uri = copyTrack(item, folder, type);
			RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
			result = new Intent(BROADCAST_RINGTONE_SET);
		} catch (IOException | RuntimeException e) {
			// RuntimeException is caught as well as IOException, so a null item or a
			// SecurityException raised when setting the default still produces an ERROR broadcast
			// instead of ending the worker.
			result = new Intent(BROADCAST_ERROR);
			result.putExtra(EXTRA_ERROR_MESSAGE, getString(R.string.unable_to_set_sound, e.toString()));
		}
		// The category lets receivers whose intent filters list CATEGORY_DEFAULT match the
		// broadcast.
		result.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(this).sendBroadcast(result);
	}

	/**
	 * Since Android 10 the media store writes the copy into the shared folder; before, the file is
	 * written there and then registered by its path.
	 */
	private Uri copyTrack(AudioItem item, String folder, int type) throws IOException {
		// Any type other than notification or alarm goes to the ringtones folder, including an
		// unknown value.
		String directory = Environment.DIRECTORY_RINGTONES;
		if (type == RingtoneManager.TYPE_NOTIFICATION) {
			directory = Environment.DIRECTORY_NOTIFICATIONS;
		} else if (type == RingtoneManager.TYPE_ALARM) {
			directory = Environment.DIRECTORY_ALARMS;
		}
		// The URI's last path segment is used three ways: for the MIME guess, as the fallback
		// title and as the stored file name.
		String name = Uri.parse(item.uri).getLastPathSegment();
		String mimeType = URLConnection.guessContentTypeFromName(name);
		ContentValues values = new ContentValues();
		values.put(MediaStore.MediaColumns.TITLE, item.title != null ? item.title : name);
		values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType != null ? mimeType : "audio/*");
		// For each of the three known types exactly one of these flags is true. An unknown type
		// sets none of them.
		values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
		values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
		values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
		ContentResolver resolver = getContentResolver();

		Uri uri;
		InputStream in;
		HttpURLConnection connection = null;
		// Local items are app assets, found under folder when one is given. For example, folder
		// "a" and uri "b.wav" open "a/b.wav", while a null or empty folder opens "b.wav".
		if (item.isLocal()) {
			in = getAssets().open(folder != null && folder.length() > 0 ? folder + "/" + item.uri : item.uri);
		} else {
			connection = (HttpURLConnection) new URL(item.uri).openConnection();
			// A non-200 answer aborts before anything is written to the media store.
			if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
				connection.disconnect();
				throw new IOException("HTTP " + connection.getResponseCode() + " from " + item.uri);
			}
			in = connection.getInputStream();
		}
		try {
			// From Android 10 on, the row is inserted first with a relative path, and the bytes
			// are then streamed into it. insert may return null; in that case nothing is copied,
			// and the null check after the finally block reports the failure.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
				values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
				values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory);
				uri = resolver.insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
				if (uri != null) {
					copy(in, resolver.openOutputStream(uri));
				}
			} else {
				// Before Android 10, the file is written into the public directory first, and the
				// row then points at it through DATA. A file of the same name that is already
				// there is overwritten.
				File dir = Environment.getExternalStoragePublicDirectory(directory);
				// The result of mkdirs is not checked. A directory that cannot be made shows up
				// when FileOutputStream fails to open.
				dir.mkdirs();
				File file = new File(dir, name);
				copy(in, new FileOutputStream(file));
				values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
				uri = resolver.insert(MediaStore.Audio.Media.getContentUriForPath(file.getAbsolutePath()), values);
			}
		} finally {
			// The input and any connection are closed whichever branch ran and whether or not
			// copying failed. copy closes the output stream itself.
			in.close();
			if (connection != null) {
				connection.disconnect();
			}
		}
		if (uri == null) {
			throw new IOException("The media store did not take " + name);
		}
		return uri;
	}

	/**
	 * Copies in 8 KB chunks and always closes out, even when a read or write fails. in is left for
	 * the caller to close.
	 */
	private static void copy(InputStream in, OutputStream out) throws IOException {
		try {
			byte[] buffer = new byte[8192];
			for (int n; (n = in.read(buffer)) != -1; ) {
				out.write(buffer, 0, n);
			}
		} finally {
			out.close();
		}
	}
}
