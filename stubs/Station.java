/*
 * Stand-in for a SHOUTcast (v1) radio server, which can't be had here: the live stream, the
 * remote file and the podcast feed of the playlists point at it. From the repository's root:
 *
 *     java stubs/Station.java [port [maxListeners]]
 *
 * (port 8000 and 32 listeners unless given). It listens on 127.0.0.1 only and serves
 *   /stream        stubs/files/stream.wav, looped at the file's own byte rate until the listener
 *                  leaves; a listener beyond the maximum is refused;
 *   /7.html        the status line a SHOUTcast server serves there, from the station's own state:
 *                  CURRENTLISTENERS,STREAMSTATUS,PEAKLISTENERS,MAXLISTENERS,UNIQUELISTENERS,BITRATE,SONGTITLE
 *   /files/<name>  the files under stubs/files/ (remote_track.wav, podcast.xml and its episodes).
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executors;

public class Station {
	static final String TITLE = "Stand-in station - 440 Hz tone";
	static final Path FILES = Path.of("stubs", "files");

	static int maxListeners;
	static int listeners;
	static int peakListeners;
	/** Connected listeners by address. */
	static final Map<String, Integer> addresses = new HashMap<>();

	/** The stream file split into its header, with the sizes made open-ended, and its samples. */
	static byte[] header;
	static byte[] samples;
	static int byteRate;

	public static void main(String[] args) throws IOException {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 8000;
		maxListeners = args.length > 1 ? Integer.parseInt(args[1]) : 32;
		readWave(Files.readAllBytes(FILES.resolve("stream.wav")));

		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/stream", Station::stream);
		server.createContext("/7.html", Station::status);
		server.createContext("/files/", Station::file);
		// Each listener keeps a thread for as long as it listens.
		server.setExecutor(Executors.newCachedThreadPool());
		server.start();
		System.out.println("Station on http://127.0.0.1:" + port + "/stream, status at /7.html");
	}

	static void readWave(byte[] wave) {
		ByteBuffer buffer = ByteBuffer.wrap(wave).order(ByteOrder.LITTLE_ENDIAN);
		int offset = 12;
		while (offset + 8 <= wave.length) {
			String id = new String(wave, offset, 4, StandardCharsets.US_ASCII);
			int size = buffer.getInt(offset + 4);
			if (id.equals("fmt ")) {
				byteRate = buffer.getInt(offset + 16);
			} else if (id.equals("data")) {
				header = Arrays.copyOf(wave, offset + 8);
				samples = Arrays.copyOfRange(wave, offset + 8, Math.min(wave.length, offset + 8 + size));
				ByteBuffer.wrap(header).order(ByteOrder.LITTLE_ENDIAN).putInt(4, -1).putInt(offset + 4, -1);
				return;
			}
			offset += 8 + size + (size & 1);
		}
		throw new IllegalArgumentException("stream.wav has no data chunk");
	}

	static int bitrate() {
		return byteRate * 8 / 1000;
	}

	static void stream(HttpExchange exchange) throws IOException {
		String address = exchange.getRemoteAddress().getAddress().getHostAddress();
		synchronized (Station.class) {
			if (listeners >= maxListeners) {
				send(exchange, 503, "text/plain", "Server full".getBytes(StandardCharsets.US_ASCII));
				return;
			}
			listeners++;
			peakListeners = Math.max(peakListeners, listeners);
			addresses.merge(address, 1, Integer::sum);
		}
		try (OutputStream out = exchange.getResponseBody()) {
			exchange.getResponseHeaders().set("Content-Type", "audio/wav");
			exchange.getResponseHeaders().set("icy-name", TITLE);
			exchange.getResponseHeaders().set("icy-br", String.valueOf(bitrate()));
			// The reply is a plain HTTP 200 with a chunked body, and any Icy-MetaData request
			// header is ignored, so no title metadata is interleaved; a SHOUTcast v1 server
			// answers with an ICY 200 OK status line and, when asked, inserts metadata every
			// icy-metaint bytes.
			exchange.sendResponseHeaders(200, 0);
			out.write(header);
			// A tenth of a second at a time; a write fails once the listener has gone.
			int position = 0;
			while (true) {
				int length = Math.min(Math.max(1, byteRate / 10), samples.length - position);
				out.write(samples, position, length);
				out.flush();
				position = (position + length) % samples.length;
				Thread.sleep(length * 1000L / byteRate);
			}
		} catch (IOException | InterruptedException e) {
			// The listener has gone.
		} finally {
			synchronized (Station.class) {
				listeners--;
				addresses.computeIfPresent(address, (key, count) -> count > 1 ? count - 1 : null);
			}
		}
	}

	static void status(HttpExchange exchange) throws IOException {
		String line;
		synchronized (Station.class) {
			// STREAMSTATUS is always 1 here, whereas a SHOUTcast server reports 0 while no source
			// is connected.
			line = listeners + ",1," + peakListeners + "," + maxListeners + "," + addresses.size() + "," + bitrate() + ","
					+ TITLE;
		}
		send(exchange, 200, "text/html", ("<html><body>" + line + "</body></html>").getBytes(StandardCharsets.UTF_8));
	}

	static void file(HttpExchange exchange) throws IOException {
		String name = exchange.getRequestURI().getPath().substring("/files/".length());
		Path file = FILES.resolve(name).normalize();
		if (!file.startsWith(FILES) || !Files.isRegularFile(file)) {
			send(exchange, 404, "text/plain", ("No file " + name).getBytes(StandardCharsets.UTF_8));
			return;
		}
		String type = name.endsWith(".wav") ? "audio/wav" : name.endsWith(".xml") ? "application/rss+xml"
				: "application/octet-stream";
		send(exchange, 200, type, Files.readAllBytes(file));
	}

	static void send(HttpExchange exchange, int code, String type, byte[] body) throws IOException {
		exchange.getResponseHeaders().set("Content-Type", type);
		exchange.sendResponseHeaders(code, body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}
}
