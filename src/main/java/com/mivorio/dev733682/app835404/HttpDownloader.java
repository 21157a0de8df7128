/*
 * Streams one HTTP response body into a file through a single static call. Only a 200 response
 * whose MIME type is not refused goes on to the copy. During the copy the listener learns the
 * total size, gets byte counts at least a threshold apart and can stop the copy by returning true.
 * The connection and both streams are always released, and the partial file is removed unless the
 * copy completed.
 */
package com.mivorio.dev733682.app835404;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;

/**
 * Fetches a URL into a file over HttpURLConnection, reporting progress to a listener that can
 * cancel the transfer.
 */
public final class HttpDownloader {
	public interface Listener {
		/** Bytes between two progress reports. */
		int getProgressBroadcastThreshold();

		/** Returns true to cancel the download. */
		boolean onProgress(long bytes);

		void setTotalBytes(long totalBytes);
	}

	private HttpDownloader() {
	}

	/**
	 * Returns true when the whole body was written, false when the listener cancelled; a
	 * cancelled or failed download leaves no file behind. A response whose MIME type is listed
	 * as unacceptable is refused with an IOException.
	 */
	public static boolean download(String uri, File to, String acceptHeader, Collection<String> unacceptableMimeTypes,
			Listener listener) throws IOException {
		HttpURLConnection connection = (HttpURLConnection) new URL(uri).openConnection();
		try {
			if (acceptHeader != null) {
				connection.setRequestProperty("Accept", acceptHeader);
			}
			int code = connection.getResponseCode();
			if (code != HttpURLConnection.HTTP_OK) {
				throw new IOException("HTTP " + code + " " + connection.getResponseMessage() + ": " + uri);
			}
			String contentType = connection.getContentType();
			if (contentType != null && unacceptableMimeTypes != null) {
				// Parameters after the first semicolon are dropped, so "audio/mpeg; charset=x"
				// compares as "audio/mpeg", ignoring case.
				String mimeType = contentType.split(";")[0].trim();
				for (String unacceptable : unacceptableMimeTypes) {
					if (unacceptable.equalsIgnoreCase(mimeType)) {
						throw new IOException("Unacceptable content type " + mimeType + ": " + uri);
					}
				}
			}
			// getContentLengthLong gives -1 when the server sends no length, and the listener
			// receives that value as it is.
			listener.setTotalBytes(connection.getContentLengthLong());

			boolean complete = false;
			InputStream in = connection.getInputStream();
			OutputStream out = new FileOutputStream(to);
			try {
				byte[] buffer = new byte[8192];
				long bytes = 0;
				long reported = 0;
				int count;
				boolean cancelled = false;
				while (!cancelled && (count = in.read(buffer)) != -1) {
					out.write(buffer, 0, count);
					bytes += count;
					// The threshold is read anew on each pass; with full 8192-byte reads and a
					// threshold of 65536, reports come at 65536, 131072 bytes and so on.
					if (bytes - reported >= listener.getProgressBroadcastThreshold()) {
						reported = bytes;
						cancelled = listener.onProgress(bytes);
					}
				}
				// Unless the loop already cancelled, one more report carries the final count, even
				// right after a threshold report, and the listener can still cancel there.
				complete = !cancelled && !listener.onProgress(bytes);
			} finally {
				out.close();
				in.close();
				if (!complete) {
					to.delete();
				}
			}
			return complete;
		} finally {
			connection.disconnect();
		}
	}
}
