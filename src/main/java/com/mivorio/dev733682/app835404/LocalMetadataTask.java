/*
 * Reads an asset's tags in the background through MediaMetadataRetriever and passes the resulting
 * AudioMetadata to the listener on the main thread.
 */
package com.mivorio.dev733682.app835404;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the tags of an asset from its descriptor, which the task closes.
 */
public class LocalMetadataTask extends MetadataTask<AssetFileDescriptor, AudioMetadata> {
	public LocalMetadataTask(MetadataTaskListener listener) {
		super(listener);
	}

	@Override
	AudioMetadata read(AssetFileDescriptor asset) throws IOException {
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try {
			// The offset and length pick out the asset's own bytes, because an asset descriptor
			// can point into a larger file such as the APK.
			retriever.setDataSource(asset.getFileDescriptor(), asset.getStartOffset(), asset.getLength());
			return new AudioMetadata(retriever);
		} finally {
			retriever.release();
			asset.close();
		}
	}

	@Override
	void deliver(AudioMetadata metadata) {
		listener.MetadataReady(metadata);
	}
}
