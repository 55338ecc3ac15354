/*
 * Both checks reduce to whether external storage is mounted read-write.
 */
package com.pelvemex.JWPodEN;

import android.os.Environment;

/** Checks of the external storage that holds the downloaded episodes. */
public final class StorageUtils {

	/** External storage is mounted read-write: episodes can be downloaded, found and deleted. */
	public static boolean isExternalStorageAvailable() {
		// Any other state, such as MEDIA_MOUNTED_READ_ONLY or an unmounted card, gives false.
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	/**
	 * Queued downloads may be started: their folder is writable. No Context is at hand, so the
	 * network is left to the download itself.
	 */
	public static boolean isDownloadEnabled() {
		return isExternalStorageAvailable();
	}

	private StorageUtils() {
	}
}
