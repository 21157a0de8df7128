/*
 * Holds one cache's entries in an insertion-ordered map guarded by this object's monitor, and
 * stores them as JSON in an app-private file through write and read. A lookup of a missing key
 * returns a default and adds nothing, while every setter goes through obtain and so creates the
 * entry. The status listener and the delete callback are called outside the monitor, after the
 * change is made.
 */
package com.mivorio.dev733682.app835404;

import android.content.Context;
import android.os.Environment;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The entries of one audio cache, keyed by the track's uri. Entries are created on the first write.
 * Every state change is told to the status listener; a file replaced by a new path is deleted and
 * the result told to the delete callback.
 */
public class AudioCacheMap {
	public interface DeleteCallback {
		void onDeleteResult(String key, String path, boolean success);
	}

	/**
	 * A shared map with no delete callback, so files that it replaces are deleted without a
	 * report.
	 */
	public static final AudioCacheMap defaultMap = new AudioCacheMap(null);

	private static final String DIRECTORY = "Android/data/" + AudioCacheMap.class.getPackage().getName() + "/cache/audio";

	public StatusListener statusListener;
	public DeleteCallback deleteCallback;

	/**
	 * Keys stay in the order of their first write.
	 */
	private final Map<String, CacheItem> items = new LinkedHashMap<String, CacheItem>();

	public AudioCacheMap(DeleteCallback deleteCallback) {
		this.deleteCallback = deleteCallback;
	}

	public synchronized boolean contains(String key) {
		return items.containsKey(key);
	}

	public synchronized boolean isCached(String key) {
		CacheItem item = items.get(key);
		// An entry that is present but not persistent still counts as not cached.
		return item != null && item.persistent;
	}

	public synchronized String getPath(String key) {
		CacheItem item = items.get(key);
		return item != null ? item.path : "";
	}

	public synchronized CacheItem.CacheState getState(String key) {
		CacheItem item = items.get(key);
		return item != null ? item.state : CacheItem.CacheState.NONE;
	}

	public synchronized CacheItem getItem(String key) {
		CacheItem item = items.get(key);
		// The empty item is returned but not stored, so contains stays false for that key.
		return item != null ? item : CacheItem.empty();
	}

	public synchronized void setPersistent(String key, boolean persistent) {
		obtain(key).persistent = persistent;
	}

	public void setState(String key, CacheItem.CacheState state) {
		synchronized (this) {
			obtain(key).state = state;
		}
		// The listener is read once into a local and called outside the lock, so listener code
		// never runs while holding this map's monitor.
		StatusListener listener = statusListener;
		if (listener != null) {
			listener.setStatus(key, state);
		}
	}

	public synchronized void setProgress(String key, int progress) {
		obtain(key).progress = progress;
	}

	public void setPath(String key, String path) {
		String oldPath;
		synchronized (this) {
			CacheItem item = obtain(key);
			oldPath = item.path;
			item.path = path;
		}
		// Only a non-empty old path that differs from the new one is deleted. For example, setting
		// "/a.mp3" twice deletes nothing, while moving from "/a.mp3" to "/b.mp3" deletes "/a.mp3"
		// if it exists and reports whether that worked.
		if (oldPath.length() > 0 && !oldPath.equals(path)) {
			File oldFile = new File(oldPath);
			if (oldFile.exists()) {
				boolean success = oldFile.delete();
				DeleteCallback callback = deleteCallback;
				if (callback != null) {
					callback.onDeleteResult(key, oldPath, success);
				}
			}
		}
	}

	/**
	 * Entries of the other map replace those of this one under the same key.
	 */
	public void mergeFrom(AudioCacheMap other) {
		// Holding both monitors keeps both maps still during the copy. The CacheItem objects are
		// shared, not copied, so a later change through either map shows in both.
		synchronized (other) {
			synchronized (this) {
				items.putAll(other.items);
			}
		}
	}

	public String getDirectory() {
		return new File(Environment.getExternalStorageDirectory(), DIRECTORY).getAbsolutePath();
	}

	/**
	 * The file a download of the key goes to: named after the key's hash, keeping its extension.
	 */
	public String getTempPath(String key) {
		String name = Integer.toHexString(key.hashCode());
		int slash = key.lastIndexOf('/');
		int dot = key.lastIndexOf('.');
		if (dot > slash && key.length() - dot <= 5) {
			name += key.substring(dot);
		}
		return new File(getDirectory(), name).getAbsolutePath();
	}

	/**
	 * Writes the entries as JSON to the app's private file of that name.
	 */
	public void write(Context context, String fileName) throws IOException, JSONException {
		JSONObject json = new JSONObject();
		// Entries are copied into JSON under the lock, and the file is written only after the lock
		// is released.
		synchronized (this) {
			for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
				CacheItem item = entry.getValue();
				JSONObject value = new JSONObject();
				value.put("path", item.path);
				value.put("persistent", item.persistent);
				value.put("state", item.state.name());
				value.put("progress", item.progress);
				json.put(entry.getKey(), value);
			}
		}
		OutputStream out = context.openFileOutput(fileName, Context.MODE_PRIVATE);
		try {
			out.write(json.toString().getBytes("UTF-8"));
		} finally {
			out.close();
		}
	}

	/**
	 * Reads a map written by write(); a missing file throws FileNotFoundException.
	 */
	public static AudioCacheMap read(Context context, String fileName) throws IOException, JSONException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		InputStream in = context.openFileInput(fileName);
		try {
			byte[] buffer = new byte[8192];
			int count;
			while ((count = in.read(buffer)) > 0) {
				bytes.write(buffer, 0, count);
			}
		} finally {
			in.close();
		}
		JSONObject json = new JSONObject(bytes.toString("UTF-8"));
		AudioCacheMap map = new AudioCacheMap(null);
		Iterator<String> keys = json.keys();
		while (keys.hasNext()) {
			String key = keys.next();
			JSONObject value = json.getJSONObject(key);
			CacheItem item = map.obtain(key);
			item.path = value.getString("path");
			item.persistent = value.getBoolean("persistent");
			// A state name that is not in CacheState throws IllegalArgumentException, which is
			// neither of the declared exceptions.
			item.state = CacheItem.CacheState.valueOf(value.getString("state"));
			item.progress = value.getInt("progress");
		}
		return map;
	}

	/**
	 * Creates and stores an empty entry on first use. Callers hold the monitor, except read, which
	 * works on a map still local to it.
	 */
	private CacheItem obtain(String key) {
		CacheItem item = items.get(key);
		if (item == null) {
			item = new CacheItem();
			items.put(key, item);
		}
		return item;
	}
}
