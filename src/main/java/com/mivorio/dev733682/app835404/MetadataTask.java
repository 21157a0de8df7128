/*
 * Runs read() once on the first execute() argument. Any exception is kept in error and turned into
 * a null result, so onPostExecute can send either the error or the result to the listener.
 */
package com.mivorio.dev733682.app835404;

import android.os.AsyncTask;

/**
 * A track-info fetch the screens keep while the progress dialog shows. A subclass reads its one
 * source off the main thread; the result, or the exception that stopped the read, then reaches the
 * listener on the main thread. A cancelled task reports nothing.
 */
public abstract class MetadataTask<Params, Result> extends AsyncTask<Params, Void, Result> {
	final MetadataTaskListener listener;

	private Exception error;

	MetadataTask(MetadataTaskListener listener) {
		this.listener = listener;
	}

	abstract Result read(Params source) throws Exception;

	/** Hands a result to the listener's matching MetadataReady. */
	abstract void deliver(Result result);

	@SafeVarargs
	@Override
	protected final Result doInBackground(Params... sources) {
		try {
			return read(sources[0]);
		} catch (Exception e) {
			// The exception is kept in a field because doInBackground can only return Result;
			// onPostExecute reads it on the main thread once this method has finished.
			error = e;
			return null;
		}
	}

	@Override
	protected void onPostExecute(Result result) {
		if (error != null) {
			listener.MetadataError(error);
		} else {
			deliver(result);
		}
	}
}
