/*
 * Fetches the status page of a stream's SHOUTcast server and turns it into a StreamInfo. read
 * derives the status URL, requests it with a browser user agent, buffers the whole body and passes
 * the text to parse. A non-200 answer, a page with too few fields or a non-numeric count all
 * become an IOException. deliver passes the parsed status to the listener.
 */
package com.mivorio.dev733682.app835404;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Fetches a live stream's status from its SHOUTcast server's /7.html, found at the stream URL's
 * scheme, host and port. A page that cannot be read is an error.
 */
public class RemoteTrackInfoTask extends MetadataTask<String, StreamInfo> {
	/**
	 * Receives a fetched status, or the response and a code for a failed fetch.
	 */
	public interface LoadListener {
		void onTrackInfoLoaded(StreamInfo streamInfo);

		void onTrackInfoError(String html, int errorCode);
	}

	public RemoteTrackInfoTask(MetadataTaskListener listener) {
		super(listener);
	}

	@Override
	StreamInfo read(String streamUri) throws IOException {
		URL stream = new URL(streamUri);
		// Keeps the scheme, host and port but drops the stream's path and query. getPort gives -1
		// when the URL names no port, and URL then uses the scheme's default port.
		URL status = new URL(stream.getProtocol(), stream.getHost(), stream.getPort(), "/7.html");
		HttpURLConnection connection = (HttpURLConnection) status.openConnection();
		try {
			// A SHOUTcast server answers /7.html to browsers only; other clients get the stream.
			connection.setRequestProperty("User-Agent", "Mozilla/5.0");
			// getResponseCode sends the request, so an unreachable server throws IOException here,
			// before the status check.
			int code = connection.getResponseCode();
			if (code != HttpURLConnection.HTTP_OK) {
				throw new IOException("HTTP " + code + " " + connection.getResponseMessage() + ": " + status);
			}
			InputStream in = connection.getInputStream();
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			byte[] buffer = new byte[1024];
			// Reads in 1 KB chunks until end of stream and keeps the whole page in memory.
			for (int n; (n = in.read(buffer)) != -1;) {
				body.write(buffer, 0, n);
			}
			// The body is decoded as UTF-8 whatever charset the server declares.
			return parse(body.toString("UTF-8"));
		} finally {
			connection.disconnect();
		}
	}

	/**
	 * The page's text, once its tags are dropped, is
	 * CURRENTLISTENERS,STREAMSTATUS,PEAKLISTENERS,MAXLISTENERS,UNIQUELISTENERS,BITRATE,SONGTITLE;
	 * the title may itself hold commas.
	 */
	private static StreamInfo parse(String html) throws IOException {
		// Strips every tag, then splits into at most seven parts so that commas inside the title
		// stay in the last field. For example "3,1,5,100,4,128,A, B" gives the numbers 3, 1, 5,
		// 100, 4 and 128 and the title "A, B".
		String[] fields = html.replaceAll("<[^>]*>", "").trim().split(",", 7);
		// Fewer than seven parts means the text is not a status line.
		if (fields.length < 7) {
			throw new IOException("Not a stream status page: " + html);
		}
		int[] numbers = new int[6];
		try {
			for (int i = 0; i < numbers.length; i++) {
				numbers[i] = Integer.parseInt(fields[i].trim());
			}
		} catch (NumberFormatException e) {
			// A non-numeric value among the first six fields is reported as the same IOException,
			// with the parse error kept as the cause.
			throw new IOException("Not a stream status page: " + html, e);
		}
		return new StreamInfo(numbers[0], numbers[1], numbers[2], numbers[3], numbers[4], numbers[5], fields[6]);
	}

	@Override
	void deliver(StreamInfo streamInfo) {
		listener.MetadataReady(streamInfo);
	}
}
