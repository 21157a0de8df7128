/*
 * Deletes the path passed to execute() on a background thread, then gives the outcome to the
 * listener on the main thread.
 */
package com.mivorio.dev733682.app835404;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes one file off the main thread and reports whether it is gone.
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {
	public interface DeleteResultListener {
		void onResult(boolean result);
	}

	private final DeleteResultListener listener;

	public FileDeleteTask(DeleteResultListener listener) {
		this.listener = listener;
	}

	@Override
	protected Boolean doInBackground(String... paths) {
		File file = new File(paths[0]);
		// A file that was already missing also counts as success, since exists() is false then.
		return file.delete() || !file.exists();
	}

	@Override
	protected void onPostExecute(Boolean result) {
		if (listener != null) {
			listener.onResult(result);
		}
	}
}
