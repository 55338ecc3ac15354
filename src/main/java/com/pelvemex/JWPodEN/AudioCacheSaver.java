/*
 * Saves a registered cache map on a worker thread while the service holds foreground status, and
 * reports the outcome through a local broadcast named by the result.
 */
package com.pelvemex.JWPodEN;

import android.app.IntentService;
import android.app.Notification;
import android.app.Service;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

/**
 * Writes the map AudioCacheService registered under FILENAME to that file in the app's files
 * folder, then answers SAVED or ERROR with the request's extras. It is started as a foreground
 * service.
 */
public class AudioCacheSaver extends IntentService {

	public AudioCacheSaver() {
		super("AudioCacheSaver");
	}

	/** Enters the foreground a service started with startForegroundService must. */
	static void enterForeground(Service service, int id) {
		// AudioCacheUpdater shares this helper and passes its own id.
		Notification notification = new NotificationCompat.Builder(service, "audio_cache")
				.setSmallIcon(android.R.drawable.stat_notify_sync)
				.setCategory(Notification.CATEGORY_SERVICE)
				.build();
		service.startForeground(id, notification);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// startForeground runs on the main thread in onStartCommand, before the intent is queued
		// for the worker, so it happens promptly even while earlier saves are still running.
		enterForeground(this, 1);
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String filename = intent.getStringExtra("com.pelvemex.JWPodEN.extra.FILENAME");
		// A FILENAME with no registered map gives ERROR; this service never loads the file itself.
		AudioCacheMap map = AudioCacheService.findCacheMap(filename);
		String result = "ERROR";
		if (map != null) {
			try {
				// save replaces the target only after the whole JSON has been written.
				map.save(getFileStreamPath(filename));
				result = "SAVED";
			} catch (Exception e) {
				result = "ERROR";
			}
		}
		Intent outIntent = new Intent("com.pelvemex.JWPodEN.AudioCacheSaver.broadcast." + result);
		outIntent.addCategory(Intent.CATEGORY_DEFAULT);
		outIntent.putExtras(intent);
		LocalBroadcastManager.getInstance(this).sendBroadcast(outIntent);
	}
}
