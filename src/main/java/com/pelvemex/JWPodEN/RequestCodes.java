/*
 * Hands out increasing codes from one atomic counter shared by all threads.
 */
package com.pelvemex.JWPodEN;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Fresh PendingIntent request codes: an equal Intent under a reused code would return an older
 * PendingIntent with its old extras. Seeded from the clock, so a restarted process does not repeat them.
 */
public final class RequestCodes {

	/**
	 * E.g. 123456 seconds mod 1000000 gives seed 123456000, so the first code is 123456001.
	 */
	private static final AtomicInteger next = new AtomicInteger((int) (System.currentTimeMillis() / 1000 % 1000000) * 1000);

	public static int next() {
		return next.incrementAndGet();
	}

	private RequestCodes() {
	}
}
