/*
 * Hands out codes from one atomic counter shared by all threads and masked to its low 16 bits, so
 * the first code is 1.
 */
package com.mivorio.dev733682.app835404;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Request codes, each one new while the app runs, so PendingIntents made with them stay apart.
 */
public final class IdGenerator {
	private static final AtomicInteger lastId = new AtomicInteger();

	private IdGenerator() {
	}

	public static int nextId() {
		// Request codes stay within 16 bits, as FragmentActivity needs.
		return lastId.incrementAndGet() & 0xffff;
	}
}
