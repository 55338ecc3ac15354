/*
 * Callback invoked with a track's URI and its new cache state.
 */
package com.pelvemex.JWPodEN;

/** Told by AudioCacheMap of every change of a track's cache state. */
public interface StatusListener {
	void onStatusChanged(String uri, CacheItem.CacheState state);
}
