/*
 * Marks one track as downloaded in a named cache file on a worker thread. When no map is
 * registered under that name, it loads the file or starts a new map, so the finished download is
 * recorded either way.
 */
package com.pelvemex.JWPodEN;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;

/**
 * SET_DOWNLOADED: records a finished download (KEY, PATH) in another cache file than the current
 * one (AUDIO_CACHE_FILENAME): its registered map, else the file's content, else a new map. Then the
 * file is saved and SAVED or ERROR is sent with the request's extras. It is started as a
 * foreground service.
 */
public class AudioCacheUpdater extends IntentService {

	public AudioCacheUpdater() {
		super("AudioCacheUpdater");
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Id 2 keeps this service's foreground notification id apart from the saver's id 1.
		AudioCacheSaver.enterForeground(this, 2);
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String filename = intent.getStringExtra("com.pelvemex.JWPodEN.extra.AUDIO_CACHE_FILENAME");
		String key = intent.getStringExtra("com.pelvemex.JWPodEN.extra.KEY");
		String path = intent.getStringExtra("com.pelvemex.JWPodEN.extra.PATH");
		String result = "ERROR";
		// Any other action, or a missing or empty extra, skips all work and answers ERROR.
		if ("com.pelvemex.JWPodEN.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction()) &&
				filename != null && filename.length() > 0 && key != null && path != null) {
			try {
				File file = getFileStreamPath(filename);
				// A registered map is updated in place, so everyone holding it sees the change.
				// Otherwise the loaded or new map is registered, so later lookups share this same
				// object.
				AudioCacheMap map = AudioCacheService.findCacheMap(filename);
				if (map == null) {
					map = file.exists() ? AudioCacheMap.load(file) : new AudioCacheMap(null);
					AudioCacheService.registerCache(filename, map);
				}
				// Path and flag are set before setState, so the status listener fires when the
				// item is already complete.
				map.setPath(key, path);
				map.setFlag(key, true);
				map.setState(key, CacheItem.CacheState.DOWNLOADED);
				// The whole map is written back, including entries unrelated to this key.
				map.save(file);
				result = "SAVED";
			} catch (Exception e) {
				result = "ERROR";
			}
		}
		Intent outIntent = new Intent("com.pelvemex.JWPodEN.AudioCacheUpdater.broadcast." + result);
		outIntent.addCategory(Intent.CATEGORY_DEFAULT);
		outIntent.putExtras(intent);
		LocalBroadcastManager.getInstance(this).sendBroadcast(outIntent);
	}
}
