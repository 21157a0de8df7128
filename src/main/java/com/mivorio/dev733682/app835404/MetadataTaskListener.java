/*
 * Implemented by the screens that start metadata tasks; each task subclass's deliver picks the
 * MetadataReady overload that matches its result type.
 */
package com.mivorio.dev733682.app835404;

/**
 * Receives the outcome of a {@link MetadataTask} on the main thread: a live stream's status, a
 * file's tags, or the exception that stopped the read. A cancelled task calls none of them.
 */
public interface MetadataTaskListener {
	void MetadataReady(StreamInfo stream);

	void MetadataReady(AudioMetadata metadata);

	void MetadataError(Exception e);
}
