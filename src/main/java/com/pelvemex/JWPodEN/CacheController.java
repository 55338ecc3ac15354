/*
 * Lets a row ask the cache for a track's saved position and state, keyed by its URI.
 */
package com.pelvemex.JWPodEN;

/**
 * What the episode list reads from the episode cache for each row; AudioCacheService implements
 * it.
 */
public interface CacheController {
	/** Saved playback position in milliseconds, -1 when there is none. */
	int getProgress(String uri);

	CacheItem.CacheState getState(String uri);
}
