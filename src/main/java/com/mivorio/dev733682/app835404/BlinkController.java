/*
 * Runs the task every 500 ms on the main looper: tick runs it and then reposts itself for as long
 * as running stays set.
 */
package com.mivorio.dev733682.app835404;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a task at a steady beat on the main thread, from start() until stop().
 */
public class BlinkController {
	private static final long INTERVAL_MS = 500;

	private final Handler handler = new Handler(Looper.getMainLooper());
	private final Runnable task;
	private boolean running;

	private final Runnable tick = new Runnable() {
		@Override
		public void run() {
			if (running) {
				task.run();
				handler.postDelayed(this, INTERVAL_MS);
			}
		}
	};

	public BlinkController(Runnable task) {
		this.task = task;
	}

	public void start() {
		// The guard stops a second start() from posting a second tick chain, which would double
		// the rate.
		if (!running) {
			running = true;
			handler.postDelayed(tick, INTERVAL_MS);
		}
	}

	public void stop() {
		running = false;
		handler.removeCallbacks(tick);
	}
}
