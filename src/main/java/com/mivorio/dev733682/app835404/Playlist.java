/*
 * Holds a list of AudioItems and a current index, and works out the next and previous tracks from
 * the shuffle and repeat settings. Shuffling keeps a permutation of item indexes that positionOf
 * and itemAt translate through, and the permutation is rebuilt lazily whenever its length no
 * longer matches the list. PlaylistBuilder turns resource arrays into items and expands podcast
 * feeds into episode items by parsing RSS. PlaylistLoader writes and reads the whole playlist as
 * JSON in private app storage, and its loadState can be watched or set to CANCELLED from another
 * thread.
 */
package com.mivorio.dev733682.app835404;

import android.content.Context;
import android.content.res.Resources;
import android.util.Xml;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Random;

/**
 * A playlist in the order the list shows it. Shuffling changes only the play order that advance
 * and playPrevious follow. Track types in the resource arrays are "local" (an asset under the
 * folder), "remote" (an audio file URL), "live" (a stream URL) and "podcast" (an RSS feed URL,
 * replaced by its episodes when the playlist is expanded).
 */
public class Playlist {
	public enum ShuffleMode {
		SEQUENTIAL, SHUFFLE
	}

	public enum RepeatMode {
		OFF, ONE_TRACK, ALL_TRACKS
	}

	/**
	 * AUTOMATIC: build() replaces each podcast track by the episodes of its feed.
	 */
	public enum ExpansionMode {
		AUTOMATIC
	}

	public enum AdvanceReason {
		MANUAL, TRACK_ENDED
	}

	/**
	 * One generator shared by all playlists and used only by shuffle().
	 */
	private static final Random random = new Random();

	public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
	public RepeatMode repeatMode = RepeatMode.OFF;
	public AudioService.PlaybackState playbackState = AudioService.PlaybackState.Stopped;
	public String folder;
	public String id;
	public String title;
	public String description;
	public String imageUrl;
	public String author;
	public String sourceUrl;
	public String album;
	public String trackType;

	private final List<AudioItem> items;
	/**
	 * -1 means no current track until setCurrentIndex, advance or playPrevious stores a valid
	 * index; nothing here sets it back to -1.
	 */
	private int current = -1;
	/**
	 * Item indexes in play order while shuffled; null until shuffle() first runs.
	 */
	private int[] order;

	Playlist(List<AudioItem> items) {
		this.items = items;
	}

	/**
	 * Arrays of different lengths are scanned only up to the shorter one; a type name that is no
	 * Source constant makes sourceOf throw IllegalArgumentException.
	 */
	public static boolean hasExpandableTracks(Context context, int typesRes, int filesRes) {
		Resources res = context.getResources();
		String[] types = res.getStringArray(typesRes);
		String[] files = res.getStringArray(filesRes);
		for (int i = 0; i < types.length && i < files.length; i++) {
			if (sourceOf(types[i]) == AudioItem.Source.PODCAST) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Maps "podcast" to PODCAST by upper-casing with Locale.ROOT, so the device language cannot
	 * change the letters, as Turkish would with "i".
	 */
	static AudioItem.Source sourceOf(String type) {
		return AudioItem.Source.valueOf(type.toUpperCase(Locale.ROOT));
	}

	public int size() {
		return items.size();
	}

	/**
	 * Out-of-range indexes, including the -1 of no current track, give null instead of throwing.
	 */
	public AudioItem getItem(int index) {
		return isValidIndex(index) ? items.get(index) : null;
	}

	public AudioItem getCurrentItem() {
		return getItem(current);
	}

	public int currentIndex() {
		return current;
	}

	public void setCurrentIndex(int index) {
		if (isValidIndex(index)) {
			current = index;
		}
	}

	public boolean isValidIndex(int index) {
		return index >= 0 && index < items.size();
	}

	/**
	 * The first match wins, so with duplicates the lowest index is returned; -1 means no match.
	 */
	public int indexOf(AudioItem item) {
		for (int i = 0; i < items.size(); i++) {
			if (items.get(i).isSameAs(item)) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * Exact, case-sensitive comparison of uri strings; returns the first match or -1.
	 */
	public int indexOf(String uri) {
		for (int i = 0; i < items.size(); i++) {
			if (items.get(i).uri.equals(uri)) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * The cache key (uri) of the track at the index, or null.
	 */
	public String uriAt(int index) {
		AudioItem item = getItem(index);
		return item != null ? item.uri : null;
	}

	/**
	 * Playlists without ids never count as the same, not even the same object compared with
	 * itself.
	 */
	public boolean isSamePlaylist(Playlist other) {
		return other != null && id != null && id.equals(other.id);
	}

	public boolean isSameInstance(Object other) {
		return this == other;
	}

	/**
	 * Order matters: the same tracks in a different order give false.
	 */
	public boolean hasSameTracks(Playlist other) {
		if (other == null || other.size() != size()) {
			return false;
		}
		for (int i = 0; i < items.size(); i++) {
			if (!items.get(i).isSameAs(other.items.get(i))) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Podcast entries are feeds rather than audio, and an empty uri has nothing to load.
	 */
	public boolean isPlayableAt(int index) {
		AudioItem item = getItem(index);
		return item != null && item.source != AudioItem.Source.PODCAST && item.uri.length() > 0;
	}

	/**
	 * A new play order that starts with the current track.
	 */
	public void shuffle() {
		int[] newOrder = new int[items.size()];
		for (int i = 0; i < newOrder.length; i++) {
			newOrder[i] = i;
		}
		// Fisher–Yates: each step swaps position i with a random j in 0..i, so every permutation
		// is equally likely.
		for (int i = newOrder.length - 1; i > 0; i--) {
			int j = random.nextInt(i + 1);
			int swap = newOrder[i];
			newOrder[i] = newOrder[j];
			newOrder[j] = swap;
		}
		// Moves the current index to the front; for example, current 2 in {3,2,0,1} gives
		// {2,3,0,1}. With no current track (-1) nothing matches and the order stays fully random.
		for (int i = 0; i < newOrder.length; i++) {
			if (newOrder[i] == current) {
				newOrder[i] = newOrder[0];
				newOrder[0] = current;
			}
		}
		order = newOrder;
	}

	/**
	 * Moves to the next track in play order. A track that ended is played again under ONE_TRACK;
	 * past the last track the list starts over under ALL_TRACKS, else false is returned and the
	 * current track stays.
	 */
	public boolean advance(AdvanceReason reason) {
		// An empty list has nothing to move to, and positionOf and itemAt must not run against an
		// empty order.
		if (items.isEmpty()) {
			return false;
		}
		// Only a natural end repeats the track, while a manual skip under ONE_TRACK still moves
		// on; current is left unchanged and true is returned.
		if (reason == AdvanceReason.TRACK_ENDED && repeatMode == RepeatMode.ONE_TRACK && isValidIndex(current)) {
			return true;
		}
		// With no current track the walk starts at play position 0. Example, sequential with 3
		// items and current 2: position 3 is past the end, so ALL_TRACKS wraps to 0 and OFF
		// returns false.
		int position = isValidIndex(current) ? positionOf(current) + 1 : 0;
		if (position >= items.size()) {
			if (repeatMode != RepeatMode.ALL_TRACKS) {
				return false;
			}
			position = 0;
		}
		// itemAt turns the play position back into an item index, going through order when
		// shuffled.
		current = itemAt(position);
		return true;
	}

	/**
	 * Moves to the previous track in play order; from the first one to the last under ALL_TRACKS,
	 * else it stays on the first.
	 */
	public void playPrevious() {
		if (items.isEmpty()) {
			return;
		}
		// With no current track this also lands on position 0.
		int position = isValidIndex(current) ? positionOf(current) - 1 : 0;
		if (position < 0) {
			position = repeatMode == RepeatMode.ALL_TRACKS ? items.size() - 1 : 0;
		}
		current = itemAt(position);
	}

	/**
	 * Also builds the order when none exists or the list size differs, so switching shuffleMode to
	 * SHUFFLE needs no separate shuffle() call.
	 */
	private boolean shuffled() {
		if (shuffleMode != ShuffleMode.SHUFFLE) {
			return false;
		}
		if (order == null || order.length != items.size()) {
			shuffle();
		}
		return true;
	}

	/**
	 * Linear search through the order; when not shuffled, play position and item index are the
	 * same.
	 */
	private int positionOf(int index) {
		if (shuffled()) {
			for (int i = 0; i < order.length; i++) {
				if (order[i] == index) {
					return i;
				}
			}
		}
		return index;
	}

	private int itemAt(int position) {
		return shuffled() ? order[position] : position;
	}

	/**
	 * Builds a playlist from the screens' resource arrays (constructor with a Context), or, in a
	 * playlist manager, expands one (constructor with the playlist's id and title): build() then
	 * fetches each podcast feed over HTTP on the calling thread.
	 */
	public static class PlaylistBuilder {
		/**
		 * build() copies this into the playlist's folder field.
		 */
		public String storageKey;
		public String playlistId;
		public ExpansionMode expansionMode;
		public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
		public RepeatMode repeatMode = RepeatMode.OFF;
		public String title;
		public String description;
		public String imageUrl;
		public String author;
		public String sourceUrl;
		public String album;
		public String trackType;

		private final List<AudioItem> tracks = new ArrayList<AudioItem>();
		/**
		 * Volatile because cancel() and the state queries can run on a thread other than the one
		 * running build().
		 */
		private volatile boolean started;
		private volatile boolean finished;
		private volatile boolean cancelled;

		public PlaylistBuilder(Context context) {
		}

		/**
		 * Sets AUTOMATIC so that build() expands feeds; the Context constructor leaves
		 * expansionMode null, so podcast tracks are kept as they are.
		 */
		public PlaylistBuilder(String id, String title) {
			this.playlistId = id;
			this.title = title;
			this.expansionMode = ExpansionMode.AUTOMATIC;
		}

		public PlaylistBuilder withResources(Context context, int filesRes, int titlesRes, int descriptionsRes, int typesRes) {
			Resources res = context.getResources();
			return addTracks(res.getStringArray(filesRes), res.getStringArray(titlesRes), res.getStringArray(descriptionsRes), res.getStringArray(typesRes));
		}

		/**
		 * Iterates by the length of files, so titles, descriptions and types must be at least that
		 * long or an ArrayIndexOutOfBoundsException follows.
		 */
		public PlaylistBuilder addTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
			for (int i = 0; i < files.length; i++) {
				tracks.add(new AudioItem(sourceOf(types[i]), files[i], titles[i], descriptions[i]));
			}
			return this;
		}

		/**
		 * A feed that cannot be fetched or read is left out; the other tracks stay.
		 */
		public Playlist build() {
			started = true;
			List<AudioItem> items = new ArrayList<AudioItem>();
			for (AudioItem track : tracks) {
				// Checked once per track: tracks after a cancel are dropped, but a playlist of the
				// tracks gathered so far is still built and returned.
				if (cancelled) {
					break;
				}
				if (track.source == AudioItem.Source.PODCAST && expansionMode == ExpansionMode.AUTOMATIC) {
					try {
						// The episodes take the feed's place, in feed order.
						items.addAll(fetchEpisodes(track.uri));
					} catch (IOException | XmlPullParserException e) {
						// A bad feed only prints its stack trace, and the loop goes on with the
						// next track.
						e.printStackTrace();
					}
				} else {
					items.add(track);
				}
			}
			Playlist playlist = new Playlist(items);
			playlist.id = playlistId;
			playlist.folder = storageKey;
			playlist.shuffleMode = shuffleMode;
			playlist.repeatMode = repeatMode;
			playlist.title = title;
			playlist.description = description;
			playlist.imageUrl = imageUrl;
			playlist.author = author;
			playlist.sourceUrl = sourceUrl;
			playlist.album = album;
			playlist.trackType = trackType;
			// finished is set only after every field is copied, so isRunning turns false once the
			// result is complete.
			finished = true;
			return playlist;
		}

		public boolean isPending() {
			return !started && !cancelled;
		}

		public boolean isRunning() {
			return started && !finished;
		}

		public boolean isCancelled() {
			return cancelled;
		}

		/**
		 * Safe from any thread: build() stops at the next feed or episode.
		 */
		public void cancel() {
			cancelled = true;
		}

		private List<AudioItem> fetchEpisodes(String feedUrl) throws IOException, XmlPullParserException {
			List<AudioItem> episodes = new ArrayList<AudioItem>();
			HttpURLConnection connection = (HttpURLConnection) new URL(feedUrl).openConnection();
			// 15 s each for connecting and for every read, so a stalled feed holds up build() for
			// a bounded time on each wait instead of forever.
			connection.setConnectTimeout(15000);
			connection.setReadTimeout(15000);
			try {
				if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
					throw new IOException("HTTP " + connection.getResponseCode() + " from " + feedUrl);
				}
				XmlPullParser parser = Xml.newPullParser();
				parser.setInput(connection.getInputStream(), null);
				String title = null;
				String description = null;
				String enclosure = null;
				boolean inItem = false;
				// Parsing also stops on cancel, and the episodes collected so far are returned.
				for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT && !cancelled; event = parser.next()) {
					// getName is null for text events; putting the string literals on the left
					// keeps the comparisons from throwing.
					String name = parser.getName();
					if (event == XmlPullParser.START_TAG) {
						// Channel-level title and description, outside any item, are ignored
						// because inItem is false there.
						if ("item".equals(name)) {
							inItem = true;
							// Reset for each item so one episode's title or description never
							// carries into the next.
							title = description = enclosure = null;
						} else if (inItem && "title".equals(name)) {
							// nextText reads the element's text and stops on its end tag, so the
							// loop's next event comes after that tag.
							title = parser.nextText();
						} else if (inItem && "description".equals(name)) {
							description = parser.nextText();
						} else if (inItem && "enclosure".equals(name)) {
							enclosure = parser.getAttributeValue(null, "url");
						}
					} else if (event == XmlPullParser.END_TAG && "item".equals(name)) {
						inItem = false;
						// An item without an enclosure url has no audio and is skipped; its title
						// and description may still be null.
						if (enclosure != null) {
							episodes.add(new AudioItem(AudioItem.Source.REMOTE, enclosure, title, description));
						}
					}
				}
			} finally {
				connection.disconnect();
			}
			return episodes;
		}
	}

	/**
	 * Saves a playlist to, or loads one from, a JSON file in the app's private files. The file
	 * holds the save time, the playlist's fields and its tracks.
	 */
	public static class PlaylistLoader {
		public enum LoadState {
			IDLE, LOADING, SAVING, DONE, FAILED, CANCELLED
		}

		/**
		 * Volatile so that a CANCELLED value set on another thread is seen by the read loop in
		 * load().
		 */
		public volatile LoadState loadState = LoadState.IDLE;
		public long timestamp;
		/**
		 * Set by the constructor for saving or by load(); createPlaylist returns it.
		 */
		private Playlist playlist;

		public PlaylistLoader() {
		}

		public PlaylistLoader(Playlist playlist) {
			this.playlist = playlist;
		}

		public boolean isLoading() {
			return loadState == LoadState.LOADING;
		}

		public boolean isSaving() {
			return loadState == LoadState.SAVING;
		}

		public boolean isCancelled() {
			return loadState == LoadState.CANCELLED;
		}

		public boolean hasFailed() {
			return loadState == LoadState.FAILED;
		}

		/**
		 * A missing file throws FileNotFoundException; a file that is not a saved playlist leaves
		 * the loader failed.
		 */
		public void load(Context context, String fileName) throws IOException {
			// Cancel is checked between buffer reads; a cancelled load returns before parsing and
			// keeps its CANCELLED state.
			loadState = LoadState.LOADING;
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			InputStream in = context.openFileInput(fileName);
			try {
				byte[] buffer = new byte[8192];
				for (int n; (n = in.read(buffer)) != -1 && !isCancelled(); ) {
					bytes.write(buffer, 0, n);
				}
			} finally {
				in.close();
			}
			if (isCancelled()) {
				return;
			}
			try {
				// The whole file is buffered first so the JSON parser gets one complete string.
				JSONObject json = new JSONObject(bytes.toString("UTF-8"));
				timestamp = json.getLong("timestamp");
				playlist = fromJson(json);
				finish(LoadState.DONE);
			} catch (JSONException | IllegalArgumentException e) {
				finish(LoadState.FAILED);
			}
		}

		public void save(Context context, String fileName) throws IOException {
			loadState = LoadState.SAVING;
			// Taken before writing, so it records when the save started; load() later reads it
			// back.
			timestamp = System.currentTimeMillis();
			byte[] text;
			// Fully serialised before the file is opened, so a JSON failure leaves any existing
			// file untouched.
			try {
				text = toJson(playlist, timestamp).toString().getBytes("UTF-8");
			} catch (JSONException e) {
				// Wrapped so that callers handle a single exception type.
				throw new IOException(e);
			}
			// MODE_PRIVATE replaces any earlier file with this name.
			OutputStream out = context.openFileOutput(fileName, Context.MODE_PRIVATE);
			try {
				out.write(text);
			} finally {
				out.close();
			}
			finish(LoadState.DONE);
		}

		public Playlist createPlaylist(Context context) {
			return playlist;
		}

		/**
		 * A cancel set from another thread is kept.
		 */
		private void finish(LoadState state) {
			// For example, a cancel set while the file was being written leaves CANCELLED instead
			// of DONE.
			if (loadState != LoadState.CANCELLED) {
				loadState = state;
			}
		}

		/**
		 * Only the source type and the text fields are stored, not shuffle, repeat, current index
		 * or playback state, so a loaded playlist starts with the defaults.
		 */
		private static JSONObject toJson(Playlist playlist, long timestamp) throws JSONException {
			JSONArray items = new JSONArray();
			for (AudioItem item : playlist.items) {
				// The type is stored in lower case, the form the resource arrays use, and sourceOf
				// reads it back.
				items.put(new JSONObject()
						.put("type", item.source.name().toLowerCase(Locale.ROOT))
						.put("uri", item.uri)
						.put("title", item.title)
						.put("description", item.description)
						.put("artist", item.artist)
						.put("album", item.album)
						.put("year", item.year));
			}
			return new JSONObject()
					.put("timestamp", timestamp)
					.put("id", playlist.id)
					.put("folder", playlist.folder)
					.put("title", playlist.title)
					.put("description", playlist.description)
					.put("imageUrl", playlist.imageUrl)
					.put("author", playlist.author)
					.put("sourceUrl", playlist.sourceUrl)
					.put("album", playlist.album)
					.put("trackType", playlist.trackType)
					.put("items", items);
		}

		/**
		 * type and uri are required and throw JSONException when missing. org.json's put leaves
		 * out null values, so the optString fallbacks bring those fields back as null.
		 */
		private static Playlist fromJson(JSONObject json) throws JSONException {
			JSONArray array = json.getJSONArray("items");
			List<AudioItem> items = new ArrayList<AudioItem>();
			for (int i = 0; i < array.length(); i++) {
				JSONObject o = array.getJSONObject(i);
				AudioItem item = new AudioItem(sourceOf(o.getString("type")), o.getString("uri"), o.optString("title", null), o.optString("description", null));
				item.artist = o.optString("artist", null);
				item.album = o.optString("album", null);
				item.year = o.optString("year", null);
				items.add(item);
			}
			Playlist playlist = new Playlist(items);
			playlist.id = json.optString("id", null);
			playlist.folder = json.optString("folder", null);
			playlist.title = json.optString("title", null);
			playlist.description = json.optString("description", null);
			playlist.imageUrl = json.optString("imageUrl", null);
			playlist.author = json.optString("author", null);
			playlist.sourceUrl = json.optString("sourceUrl", null);
			playlist.album = json.optString("album", null);
			playlist.trackType = json.optString("trackType", null);
			return playlist;
		}
	}
}
