/*
 * A track that can travel in Intents and Bundles as a Parcelable. Its identity is source plus uri;
 * title, description and the tag fields are mutable and ignored by comparison.
 */
package com.mivorio.dev733682.app835404;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist. The uri is the asset's file name (under the playlist's folder) for a
 * local track, else the http URL; it is also the track's key in the audio cache.
 */
public class AudioItem implements Parcelable {
	/**
	 * Where a track comes from; the constants match the playlists' type strings.
	 */
	public enum Source {
		LOCAL, REMOTE, LIVE, PODCAST;

		public boolean isLive() {
			return this == LIVE;
		}
	}

	/**
	 * Every call to empty() returns this one instance.
	 */
	private static final AudioItem EMPTY = new AudioItem(Source.LOCAL, "", "", "");

	public final Source source;
	public final String uri;
	public String title;
	public String description;
	public String artist;
	public String album;
	public String year;

	public AudioItem(Source source, String uri, String title, String description) {
		this.source = source;
		this.uri = uri;
		this.title = title;
		this.description = description;
	}

	public static AudioItem empty() {
		return EMPTY;
	}

	public static boolean isSame(AudioItem a, AudioItem b) {
		// Two nulls count as the same, and a null and a non-null never do.
		return a == b || (a != null && a.isSameAs(b));
	}

	public boolean isSameAs(AudioItem other) {
		// Only source and uri are compared, so the same URL as REMOTE and as LIVE gives two
		// different items.
		return other != null && source == other.source && uri.equals(other.uri);
	}

	public boolean isLocal() {
		return source == Source.LOCAL;
	}

	public boolean isRemote() {
		// LIVE counts as remote but PODCAST does not.
		return source == Source.REMOTE || source == Source.LIVE;
	}

	/**
	 * A remote track has a URL that means something to whoever it is shared with.
	 */
	public boolean isShareable() {
		return isRemote() && uri.length() > 0;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		// The source is written by its enum name, and createFromParcel must read the fields in
		// exactly this order.
		out.writeString(source.name());
		out.writeString(uri);
		out.writeString(title);
		out.writeString(description);
		out.writeString(artist);
		out.writeString(album);
		out.writeString(year);
	}

	public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
		@Override
		public AudioItem createFromParcel(Parcel in) {
			// Java evaluates arguments left to right, so source, uri, title and description are
			// read in the order they were written.
			AudioItem item = new AudioItem(Source.valueOf(in.readString()), in.readString(), in.readString(), in.readString());
			item.artist = in.readString();
			item.album = in.readString();
			item.year = in.readString();
			return item;
		}

		@Override
		public AudioItem[] newArray(int size) {
			return new AudioItem[size];
		}
	};
}
