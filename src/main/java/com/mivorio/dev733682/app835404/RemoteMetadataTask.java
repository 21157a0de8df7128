/*
 * Reads an audio URL's tags as a MetadataTask: read builds an AudioMetadata from a
 * MediaMetadataRetriever, and deliver hands the result to the listener.
 */
package com.mivorio.dev733682.app835404;

import android.media.MediaMetadataRetriever;

import java.io.IOException;
import java.util.HashMap;

/**
 * Reads the tags of an audio file by its URL.
 */
public class RemoteMetadataTask extends MetadataTask<String, AudioMetadata> {
	public RemoteMetadataTask(MetadataTaskListener listener) {
		super(listener);
	}

	@Override
	AudioMetadata read(String uri) throws IOException {
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try {
			// Only the form with headers takes a network URL; the plain one takes a file path.
			retriever.setDataSource(uri, new HashMap<String, String>());
			return new AudioMetadata(retriever);
		} finally {
			// Released in finally, so the retriever's native resources are freed whether or not
			// AudioMetadata's constructor throws. AudioMetadata must therefore take everything it
			// needs from the retriever before it returns.
			retriever.release();
		}
	}

	@Override
	void deliver(AudioMetadata metadata) {
		listener.MetadataReady(metadata);
	}
}
