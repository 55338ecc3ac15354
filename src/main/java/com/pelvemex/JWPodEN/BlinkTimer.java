/*
 * Repeats the callback every half second on the main looper: start posts the first tick one
 * interval later, each tick reposts itself, and stop clears the flag and removes any pending post.
 */
package com.pelvemex.JWPodEN;

import android.os.Handler;
import android.os.Looper;

/** Runs a tick on the main thread at a fixed rate until stopped; used to blink the time text. */
public class BlinkTimer {

	private static final long INTERVAL_MS = 500;

	private final Handler handler = new Handler(Looper.getMainLooper());
	private final Runnable tick;
	private boolean running;

	private final Runnable loop = new Runnable() {
		@Override
		public void run() {
			tick.run();
			// Reposting after the tick keeps the chain going; only removeCallbacks in stop ends
			// it.
			handler.postDelayed(this, INTERVAL_MS);
		}
	};

	public BlinkTimer(Runnable tick) {
		this.tick = tick;
	}

	/** Starts the ticks; a running timer goes on as it was. */
	public void start() {
		if (!running) {
			running = true;
			handler.postDelayed(loop, INTERVAL_MS);
		}
	}

	public void stop() {
		running = false;
		handler.removeCallbacks(loop);
	}
}
