/*
 * Handles load requests one at a time on the IntentService worker thread and answers only through
 * a local broadcast whose action ends in the result.
 */
package com.pelvemex.JWPodEN;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;

/**
 * Reads a cache file into a new AudioCacheMap and registers it with AudioCacheService under the
 * file's name, then answers LOADED, FILE_NOT_FOUND or ERROR with the request's extras (FILENAME,
 * MERGE_AND_DELETE).
 */
public class AudioCacheLoader extends IntentService {

	public AudioCacheLoader() {
		super("AudioCacheLoader");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String filename = intent.getStringExtra("com.pelvemex.JWPodEN.extra.FILENAME");
		String result = "ERROR";
		// A missing or empty FILENAME leaves file null, so the result stays ERROR and the disk is
		// never touched.
		File file = (filename != null && filename.length() > 0) ? getFileStreamPath(filename) : null;
		if (file != null && !file.exists()) {
			result = "FILE_NOT_FOUND";
		} else if (file != null) {
			try {
				// The map is registered only after the whole file has parsed, so a failed load
				// registers nothing.
				AudioCacheService.registerCache(filename, AudioCacheMap.load(file));
				result = "LOADED";
			} catch (Exception e) {
				result = "ERROR";
			}
		}
		Intent outIntent = new Intent("com.pelvemex.JWPodEN.AudioCacheLoader.broadcast." + result);
		outIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// Copying the request's extras lets receivers match the answer to its FILENAME and read
		// MERGE_AND_DELETE back.
		outIntent.putExtras(intent);
		LocalBroadcastManager.getInstance(this).sendBroadcast(outIntent);
	}
}
