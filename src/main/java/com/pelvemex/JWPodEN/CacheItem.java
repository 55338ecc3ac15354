/*
 * Holds the per-track cache fields as volatile public values, so a write on one thread is seen by
 * readers on others, and a state enum that maps each state to a string resource.
 */
package com.pelvemex.JWPodEN;

import android.content.Context;

/**
 * One track's entry in the episode cache: its state, whether its file is downloaded and kept,
 * where that file is and the saved playback position. AudioCacheMap writes the fields.
 */
public class CacheItem {

	public enum CacheState {
		NONE(0),
		QUEUED(R.string.status_queued),
		DOWNLOADING(R.string.status_downloading),
		DOWNLOADED(R.string.status_downloaded),
		READY(0),
		PLAYING(R.string.status_playing),
		STREAMING(R.string.status_streaming),
		PAUSED(R.string.status_paused),
		STOPPED(0),
		CANCELLED(R.string.status_cancelled),
		ERROR(R.string.status_error);

		/**
		 * Zero marks the states that have no status text: NONE, READY and STOPPED.
		 */
		private final int textId;

		CacheState(int textId) {
			this.textId = textId;
		}

		/** The status line the screens show for this state; empty where nothing is shown. */
		public String getDisplayText(Context context) {
			return (textId != 0) ? context.getString(textId) : "";
		}
	}

	public volatile CacheState state = CacheState.NONE;
	public volatile boolean downloaded;
	public volatile String filePath = "";
	/** Saved playback position in milliseconds. */
	public volatile int progress;

	/**
	 * Gives a new item on every call, so changing it never touches another entry.
	 */
	public static CacheItem empty() {
		return new CacheItem();
	}
}
