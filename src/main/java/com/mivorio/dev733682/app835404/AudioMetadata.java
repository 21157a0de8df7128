/*
 * A TrackInfo built from a single MediaMetadataRetriever read: artist, album and year go to the
 * superclass, while title and genre stay here, all fixed once read. The getters expose the
 * superclass fields too, so callers get every tag through one type.
 */
package com.mivorio.dev733682.app835404;

import android.media.MediaMetadataRetriever;

/**
 * The tags of an audio file as the media framework reads them; a missing tag is null.
 */
public class AudioMetadata extends TrackInfo {
	private final String title;
	private final String description;

	/**
	 * Reads the tags from a retriever that has its data source. The framework has no description or
	 * comment key, so the description is the genre tag, the one free-text tag it reads that no other
	 * field shows.
	 */
	AudioMetadata(MediaMetadataRetriever retriever) {
		super(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST),
				retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM),
				retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR));
		// Every tag is read at construction, so this object no longer needs the retriever
		// afterwards.
		title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
		description = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_GENRE);
	}

	public String getTitle() {
		return title;
	}

	public String getAlbum() {
		return album;
	}

	public String getArtist() {
		return artist;
	}

	public String getYear() {
		return year;
	}

	public String getDescription() {
		return description;
	}
}
