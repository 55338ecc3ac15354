/*
 * Keeps an in-memory map of downloaded audio items keyed by URI, tied to a named cache file, and
 * coordinates four helper services that download files, save the map, load a map and record a
 * download into another cache file. Each helper is started with intents, and its results come back
 * as local broadcasts that four inner receivers turn into item state changes and into this
 * service's own broadcasts to the app. A download marks the item QUEUED, starts the downloader and
 * puts the service in the foreground. When the count of active downloads falls to zero, the
 * service saves any changes and leaves the foreground. A static registry maps cache filenames to
 * map instances, and a map is registered under a name before a save is started with only that
 * name. A map found under a name becomes current once its load completes. A map has unsaved
 * changes when the last status change is newer than the last confirmed save.
 */
package com.pelvemex.JWPodEN;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AudioCacheService extends Service implements CacheController {

	/**
	 * Static registry shared by every instance in the process and created lazily by registerCache.
	 * It stays null until the first registration with a non-empty name, and findCacheMap treats
	 * null as "nothing registered".
	 */
	private static Map<String, AudioCacheMap> cacheMaps = null;

	/**
	 * The map currently served. It is replaced by selectFile and by a merge-and-delete load, and
	 * set to null in onDestroy, so every delegating accessor below checks it for null first.
	 */
	AudioCacheMap audioCache;
	private NotificationManager notificationManager;
	private NotificationCompat.Builder notificationBuilder;
	/**
	 * Downloads started here whose terminal broadcast has not yet been handled. It is clamped at
	 * zero on each decrement, and reaching zero triggers saveIfChanged and stopForeground.
	 */
	private int activeDownloads;
	/**
	 * Stamped by statusListener and after each load. hasChanged compares it with lastSaveTime,
	 * which moves only when a SAVED broadcast matches savingFilename.
	 */
	private long lastChangeTime;
	private long lastSaveTime;
	/**
	 * URIs queued by queueDownload or seen DOWNLOADING. The set is created lazily and reset to
	 * null whenever it empties, so readers must treat null as empty.
	 */
	private Set<String> queuedUrls;

	private FileDownloaderReceiver downloaderReceiver;
	private AudioCacheSaverReceiver saverReceiver;
	private AudioCacheLoaderReceiver loaderReceiver;
	private AudioCacheUpdaterReceiver updaterReceiver;
	/**
	 * Name of the save in flight. startSaver drops a second request for the same name until a
	 * SAVED, CANCELLED or ERROR broadcast for it resets this to "".
	 */
	private String savingFilename;
	/**
	 * Name of the plain load in flight, which lets startLoader skip duplicates. Merge loads
	 * started by loadAndMerge never set it.
	 */
	private String loadingFilename;
	/**
	 * Name of the cache file that audioCache belongs to, "" until one is selected. Downloads are
	 * tagged with it so receivers can tell whether a result belongs to the current map.
	 */
	private String currentFilename = "";
	/**
	 * A load to start once the running save ends. Each saver outcome starts it and clears it, and
	 * startLoader clears it when it loads that name itself.
	 */
	private String pendingFilename = "";

	/**
	 * Optional extra observer, called after the STATUS_CHANGE broadcast has been sent.
	 */
	private StatusListener listener;

	/**
	 * Handed to every map this service uses. It turns the map's own delete result into a DELETED
	 * broadcast, or into an ERROR broadcast with a localized message naming the path.
	 */
	private AudioCacheMap.DeleteListener deleteListener = (file, path, success) -> {
		if (success) {
			broadcastDeleted(file, path);
		} else {
			broadcastErrorMessage(file, getString(R.string.unable_to_delete_file, path));
		}
	};

	LocalBroadcastManager broadcastManager;

	public AudioCacheService() {
		// Field initialisers run before this body, so deleteListener is already set here. The
		// status listener is attached later, in onCreate.
		audioCache = new AudioCacheMap(deleteListener);
	}

	/**
	 * Every item status change stamps lastChangeTime, so hasChanged stays true until a later save
	 * is confirmed. The state goes out as its enum name together with the item key.
	 */
	private StatusListener statusListener = (file, state) -> {
		lastChangeTime = System.currentTimeMillis();
		Intent intent = new Intent();
		intent.setAction("com.pelvemex.JWPodEN.AudioCache.broadcast.STATUS_CHANGE");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.pelvemex.JWPodEN.extra.STATUS", state.name());
		intent.putExtra("com.pelvemex.JWPodEN.extra.FILE", file);
		broadcastManager.sendBroadcast(intent);
		if (listener != null) {
			listener.onStatusChanged(file, state);
		}
	};

	/**
	 * With a live instance, the save happens directly. Otherwise the service is started with
	 * SAVE_CACHE and ONLY_IF_CHANGED, and because no FILENAME extra is given, onStartCommand falls
	 * back to currentFilename. A null context does nothing.
	 */
	static void requestSave(Context context, AudioCacheService service) {
		if (context != null) {
			if (service != null) {
				service.saveIfChanged();
			} else {
				Intent intent = new Intent("com.pelvemex.JWPodEN.AudioCache.action.SAVE_CACHE", null, context.getApplicationContext(), AudioCacheService.class);
				intent.putExtra("com.pelvemex.JWPodEN.extra.ONLY_IF_CHANGED", true);
				context.startService(intent);
			}
		}
	}

	/**
	 * A null cache removes the name, and a null or empty name is ignored. A put replaces any map
	 * already registered under that name.
	 */
	public static void registerCache(String filename, AudioCacheMap cache) {
		if (filename != null && filename.length() > 0) {
			// The null checks before put and remove matter because ConcurrentHashMap rejects null
			// keys and values.
			if (cacheMaps == null) cacheMaps = new ConcurrentHashMap<>();
			if (cacheMaps != null) {
				if (cache != null) {
					cacheMaps.put(filename, cache);
				} else {
					cacheMaps.remove(filename);
				}
			}
		}
	}

	private void saveIfChanged() {
		// startSaver ignores an empty name, so nothing is saved before a file has been selected.
		if (hasChanged()) {
			startSaver(currentFilename, audioCache);
		}
	}

	/**
	 * Sets a per-filename flag in private preferences, which loadAndMerge reads to skip names
	 * already merged or known to be missing. The flag is only ever set to true here.
	 */
	private static void markNotFound(Context context, String filename) {
		if (filename != null && filename.length() > 0) {
			SharedPreferences sp = context.getSharedPreferences(
					"AudioCacheService", MODE_PRIVATE);
			if (sp != null) {
				SharedPreferences.Editor editor = sp.edit();
				if (editor != null) {
					editor.putBoolean("notfound_" + filename, true);
					editor.apply();
				}
			}
		}
	}

	private void startSaver(String filename, AudioCacheMap map) {
		if (filename != null && filename.length() > 0) {
			if (map != null) {
				if (!filename.equals(savingFilename)) {
					Intent intent = new Intent(this, AudioCacheSaver.class);
					// The map is registered before the saver starts, so it can be found under this
					// name while the save runs.
					registerCache(filename, map);
					intent.putExtra("com.pelvemex.JWPodEN.extra.FILENAME", filename);
					// A request for a different name overwrites this field. Example: while "a" is
					// saving, a request for "b" sets it to "b", so the later SAVED for "a" fails
					// the check in the saver receiver and lastSaveTime does not move.
					savingFilename = filename;
					ContextCompat.startForegroundService(this, intent);
				}
			}
		}
	}

	/**
	 * Makes the map for filename current. If none is registered, a fresh map (with merge, the map
	 * already in memory) is registered at once and a load is started, so lookups by that name
	 * during the load find this same instance. With merge, the items already in memory are folded
	 * into the found map before it replaces the current one.
	 */
	private void selectFile(String filename, boolean merge) {
		AudioCacheMap map = findCacheMap(filename);
		if (map == null) {
			if (!merge || audioCache == null) {
				this.audioCache = new AudioCacheMap(deleteListener);
			}
			// The new or kept map gets the status listener, so its changes mark the service as
			// changed.
			this.audioCache.statusListener = statusListener;
			registerCache(filename, audioCache);
			startLoader(filename);
		} else {
			// A found map is given this service's listeners, so its deletes and state changes are
			// broadcast from here.
			map.deleteListener = deleteListener;
			map.statusListener = statusListener;
			if (merge) {
				if (audioCache != null && map != audioCache) {
					// Example: items downloaded before any file was chosen sit in audioCache. When
					// the load of "a" completes, they are folded into the map found for "a" before
					// that map becomes current.
					map.mergeFrom(audioCache);
				}
			}
			this.audioCache = map;
		}
		this.currentFilename = filename;
	}

	private boolean hasChanged() {
		// The comparison is strict, so a change stamped in the same millisecond as the confirmed
		// save counts as saved.
		return lastChangeTime > lastSaveTime;
	}

	private NotificationCompat.Builder getNotificationBuilder() {
		if (notificationBuilder == null) {
			// One builder is reused for every notification. The channel id must match the channel
			// created in onCreate, and later calls that set text or progress change this shared
			// builder.
			notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
					.setContentTitle(getString(R.string.status_downloading))
					.setCategory(Notification.CATEGORY_SERVICE)
					.setSmallIcon(android.R.drawable.stat_sys_download)
					.setTicker("")
					.setOnlyAlertOnce(true)
					.setOngoing(true)
					.setShowWhen(false);
		}
		return notificationBuilder;
	}

	@Override
	public void onCreate() {
		super.onCreate();

		broadcastManager = LocalBroadcastManager.getInstance(this);
		notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

		// Notification channels exist only from API 26. On older versions the compat builder is
		// used without one.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			NotificationChannel notificationChannel = new NotificationChannel("audio_cache", getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
			notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
			notificationChannel.setShowBadge(false);
			notificationChannel.enableLights(false);
			notificationChannel.enableVibration(false);
			notificationManager.createNotificationChannel(notificationChannel);
		}

		// A null map, or the EMPTY constant of AudioCacheMap, is replaced by a fresh map so items
		// are never written into that constant.
		if (audioCache == null || audioCache == AudioCacheMap.EMPTY) {
			audioCache = new AudioCacheMap(deleteListener);
		}
		audioCache.statusListener = statusListener;

		// Each receiver is registered only when its field is null. Because these are local
		// broadcasts, only this process's helpers can reach them.
		if (this.downloaderReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.pelvemex.JWPodEN.FileDownloader.broadcast.DOWNLOADED");
			intentFilter.addAction("com.pelvemex.JWPodEN.FileDownloader.broadcast.DOWNLOADING");
			intentFilter.addAction("com.pelvemex.JWPodEN.FileDownloader.broadcast.PROGRESS");
			intentFilter.addAction("com.pelvemex.JWPodEN.FileDownloader.broadcast.CANCELLED");
			intentFilter.addAction("com.pelvemex.JWPodEN.FileDownloader.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			this.downloaderReceiver = new FileDownloaderReceiver();
			if (this.downloaderReceiver != null) {
				broadcastManager.registerReceiver(downloaderReceiver, intentFilter);
			}
		}

		if (this.saverReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.pelvemex.JWPodEN.AudioCacheSaver.broadcast.SAVED");
			intentFilter.addAction("com.pelvemex.JWPodEN.AudioCacheSaver.broadcast.CANCELLED");
			intentFilter.addAction("com.pelvemex.JWPodEN.AudioCacheSaver.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			this.saverReceiver = new AudioCacheSaverReceiver();
			if (this.saverReceiver != null) {
				broadcastManager.registerReceiver(saverReceiver, intentFilter);
				// Cleared so that the first save request for any name can start.
				this.savingFilename = "";
			}
		}

		if (this.loaderReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.pelvemex.JWPodEN.AudioCacheLoader.broadcast.LOADED");
			intentFilter.addAction("com.pelvemex.JWPodEN.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
			intentFilter.addAction("com.pelvemex.JWPodEN.AudioCacheLoader.broadcast.CANCELLED");
			intentFilter.addAction("com.pelvemex.JWPodEN.AudioCacheLoader.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			this.loaderReceiver = new AudioCacheLoaderReceiver();
			if (this.loaderReceiver != null) {
				broadcastManager.registerReceiver(loaderReceiver, intentFilter);
				this.loadingFilename = "";
			}
		}

		if (this.updaterReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.pelvemex.JWPodEN.AudioCacheUpdater.broadcast.SAVED");
			intentFilter.addAction("com.pelvemex.JWPodEN.AudioCacheUpdater.broadcast.CANCELLED");
			intentFilter.addAction("com.pelvemex.JWPodEN.AudioCacheUpdater.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			this.updaterReceiver = new AudioCacheUpdaterReceiver();
			if (this.updaterReceiver != null) {
				broadcastManager.registerReceiver(updaterReceiver, intentFilter);
			}
		}
	}

	@Override
	public IBinder onBind(Intent intent) {
		// Each bind gets a new binder that wraps this instance.
		return new ServiceBinder<>(this);
	}

	@Override
	public boolean onUnbind(Intent intent) {
		// Returning true makes the system call onRebind, rather than onBind, when clients bind
		// again.
		return true;
	}

	@Override
	public void onLowMemory() {
		super.onLowMemory();
	}

	@Override
	public void onTaskRemoved(Intent rootIntent) {
		super.onTaskRemoved(rootIntent);
	}

	@Override
	public void onDestroy() {
		// Receivers are unregistered first so no late broadcast reaches the map being released.
		// The final save below therefore runs without any receiver to observe its result.
		if (this.downloaderReceiver != null) {
			broadcastManager.unregisterReceiver(downloaderReceiver);
			this.downloaderReceiver = null;
		}
		if (this.saverReceiver != null) {
			broadcastManager.unregisterReceiver(saverReceiver);
			this.saverReceiver = null;
			this.savingFilename = "";
		}
		if (this.loaderReceiver != null) {
			broadcastManager.unregisterReceiver(loaderReceiver);
			this.loaderReceiver = null;
			this.loadingFilename = "";
		}
		if (this.updaterReceiver != null) {
			broadcastManager.unregisterReceiver(updaterReceiver);
			this.updaterReceiver = null;
		}
		saveIfChanged();
		if (audioCache != null) {
			// The map can stay in the static registry, so its listeners are detached to stop
			// callbacks into a destroyed service.
			audioCache.statusListener = null;
			audioCache.deleteListener = null;
		}
		this.audioCache = null;
		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Actions are matched one at a time. An action that is not listed, or SET_ITEM, does
		// nothing but still returns START_NOT_STICKY, so the system does not recreate the service
		// on its own after killing it.
		String action = intent.getAction();
		if (action.equals("com.pelvemex.JWPodEN.AudioCache.action.START")) {
			// nothing to do, starting the service is enough
		} else if (action.equals("com.pelvemex.JWPodEN.AudioCache.action.SAVE_CACHE")) {
			// A missing or empty FILENAME falls back to currentFilename. If both are empty,
			// startSaver ignores the request.
			String filename = intent.getStringExtra("com.pelvemex.JWPodEN.extra.FILENAME");
			if ((filename == null || filename.length() == 0) &&
					currentFilename != null && currentFilename.length() > 0) {
				filename = currentFilename;
			}
			// requestSave sets ONLY_IF_CHANGED, so a background save request is skipped when
			// nothing has changed since the last confirmed save.
			boolean onlyIfChanged = intent.getBooleanExtra("com.pelvemex.JWPodEN.extra.ONLY_IF_CHANGED", false);
			if (onlyIfChanged) {
				if (hasChanged()) {
					saveFile(filename);
				}
			} else {
				saveFile(filename);
			}
		} else if (action.equals("com.pelvemex.JWPodEN.AudioCache.action.LOAD_CACHE")) {
			String filename = intent.getStringExtra("com.pelvemex.JWPodEN.extra.FILENAME");
			if ((filename == null || filename.length() == 0) &&
					currentFilename != null && currentFilename.length() > 0) {
				filename = currentFilename;
			}
			startLoader(filename);
		} else if (action.equals("com.pelvemex.JWPodEN.AudioCache.action.SET_ITEM")) {
			// not handled
		} else if (action.equals("com.pelvemex.JWPodEN.AudioCache.action.DOWNLOAD")) {
			String fromUri = intent.getStringExtra("com.pelvemex.JWPodEN.extra.FROM_URI");
			boolean overwrite = intent.getBooleanExtra("com.pelvemex.JWPodEN.extra.OVERWRITE", false);
			boolean autoplay = intent.getBooleanExtra("com.pelvemex.JWPodEN.extra.AUTOPLAY", false);
			// The pending intent passes through the downloader and is fired when DOWNLOADED
			// arrives with AUTOPLAY set.
			PendingIntent autoplayIntent = intent.getParcelableExtra("com.pelvemex.JWPodEN.extra.AUTOPLAY_INTENT");
			queueDownload(fromUri, overwrite, autoplay, autoplayIntent);
		} else if (action.equals("com.pelvemex.JWPodEN.AudioCache.action.DELETE")) {
			String fromUri = intent.getStringExtra("com.pelvemex.JWPodEN.extra.FROM_URI");
			deleteFile(fromUri);
		}
		return START_NOT_STICKY;
	}

	@Override
	public final int getProgress(String uri) {
		if (audioCache != null) {
			return audioCache.getProgress(uri);
		}
		// -1 stands for "no map", to set it apart from any progress value the map returns.
		return -1;
	}

	public final void setProgress(String uri, int progress) {
		if (audioCache != null) {
			audioCache.setProgress(uri, progress);
		}
	}

	public final void setProgressState(String uri, int progress, CacheItem.CacheState state) {
		if (audioCache != null) {
			audioCache.setProgressState(uri, progress, state);
		}
	}

	public final void setState(String uri, CacheItem.CacheState state) {
		if (audioCache != null) {
			audioCache.setState(uri, state);
		}
	}

	@Override
	public final CacheItem.CacheState getState(String uri) {
		if (audioCache != null) {
			return audioCache.getState(uri);
		}
		// Without a map, every item reads as NONE.
		return CacheItem.CacheState.NONE;
	}

	/**
	 * Generic error with an empty FILE extra. It is used for save and load failures and for
	 * download errors that carry no message.
	 */
	final void broadcastError() {
		Intent intent = new Intent();
		intent.setAction("com.pelvemex.JWPodEN.AudioCache.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.pelvemex.JWPodEN.extra.FILE", "");
		broadcastManager.sendBroadcast(intent);
	}

	final void broadcastErrorMessage(String file, String message) {
		Intent intent = new Intent();
		intent.setAction("com.pelvemex.JWPodEN.AudioCache.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.pelvemex.JWPodEN.extra.ERROR_MESSAGE", message);
		intent.putExtra("com.pelvemex.JWPodEN.extra.FILE", file);
		broadcastManager.sendBroadcast(intent);
	}

	final void broadcastCancelled(String filename) {
		Intent intent = new Intent();
		intent.setAction("com.pelvemex.JWPodEN.AudioCache.broadcast.CANCELLED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.pelvemex.JWPodEN.extra.FILENAME", filename);
		broadcastManager.sendBroadcast(intent);
	}

	final void broadcastDownloaded(String uri, String path) {
		Intent intent = new Intent();
		intent.setAction("com.pelvemex.JWPodEN.AudioCache.broadcast.DOWNLOADED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.pelvemex.JWPodEN.extra.FROM_URI", uri);
		intent.putExtra("com.pelvemex.JWPodEN.extra.TO_PATH", path);
		broadcastManager.sendBroadcast(intent);
	}

	final void broadcastLoaded(String filename) {
		Intent intent = new Intent();
		intent.setAction("com.pelvemex.JWPodEN.AudioCache.broadcast.LOADED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.pelvemex.JWPodEN.extra.FILENAME", filename);
		broadcastManager.sendBroadcast(intent);
	}

	final void broadcastDeleted(String uri, String path) {
		Intent intent = new Intent();
		intent.setAction("com.pelvemex.JWPodEN.AudioCache.broadcast.DELETED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.pelvemex.JWPodEN.extra.FROM_URI", uri);
		intent.putExtra("com.pelvemex.JWPodEN.extra.TO_PATH", path);
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * Returns null for an empty name, for an empty registry, or when nothing is registered under
	 * the name.
	 */
	public static AudioCacheMap findCacheMap(String filename) {
		if (filename != null && filename.length() > 0) {
			if (cacheMaps != null) {
				return cacheMaps.get(filename);
			}
		}
		return null;
	}

	private void saveFile(String filename) {
		startSaver(filename, audioCache);
	}

	public final void setFlag(String uri, boolean downloaded) {
		if (audioCache != null) {
			audioCache.setFlag(uri, downloaded);
		}
	}

	public final boolean containsItem(String uri) {
		if (audioCache != null) {
			return audioCache.containsItem(uri);
		}
		return false;
	}

	final void startLoader(String filename) {
		if (filename != null && filename.length() > 0) {
			// A second request for the name already loading is dropped. Unlike the saver, the
			// loader is started as a plain service.
			if (!filename.equals(loadingFilename)) {
				Intent intent = new Intent(this, AudioCacheLoader.class);
				intent.putExtra("com.pelvemex.JWPodEN.extra.FILENAME", filename);
				loadingFilename = filename;
				startService(intent);
				if (filename.equals(pendingFilename)) {
					pendingFilename = "";
				}
			}
		}
	}

	/**
	 * Asks the loader to load another cache file and merge it into the current map. Names flagged
	 * by markNotFound are skipped, and so is the current file. These merge loads are not tracked
	 * in loadingFilename, so repeated calls start repeated loads. The AudioCacheLoaderReceiver
	 * handles the result in its MERGE_AND_DELETE branch.
	 */
	public final void loadAndMerge(String filename) {
		if (filename.length() > 0) {
			boolean notFound = false;
			if (filename.length() > 0) {
				SharedPreferences sp = getSharedPreferences(
						"AudioCacheService", MODE_PRIVATE);
				if (sp != null) {
					notFound = sp.getBoolean("notfound_" + filename, false);
				}
			}
			if (!notFound) {
				if (!filename.equals(currentFilename)) {
					Intent intent = new Intent(this, AudioCacheLoader.class);
					intent.putExtra("com.pelvemex.JWPodEN.extra.FILENAME", filename);
					intent.putExtra("com.pelvemex.JWPodEN.extra.MERGE_AND_DELETE", true);
					startService(intent);
				}
			}
		}
	}

	private void markQueued(String uri) {
		if (queuedUrls == null) {
			queuedUrls = new ArraySet<>();
		}
		// A set keeps a URI from being added twice.
		queuedUrls.add(uri);
	}

	final boolean isQueued(String uri) {
		return queuedUrls != null && uri != null && queuedUrls.contains(uri);
	}

	/**
	 * Selecting the name already current does nothing. If a file was current, its map is
	 * re-registered and saved under the old name, and the new name is then selected without
	 * merging, so the old items stay only in the old map. If no file was current yet, items
	 * already in memory are merged into the new file's map. With no map at all, the new name is
	 * selected without merging.
	 */
	public final void setCurrentFile(String filename) {
		if (filename.length() > 0) {
			if (audioCache != null) {
				if (filename.equals(currentFilename)) {
					return;
				}
				if (currentFilename != null && currentFilename.length() > 0) {
					registerCache(currentFilename, audioCache);
					saveFile(currentFilename);
				} else {
					selectFile(filename, true);
					return;
				}
			}
			selectFile(filename, false);
		}
	}

	public final boolean queueDownloadDefault(String uri, boolean autoplay) {
		return queueDownload(uri, false, autoplay, null);
	}

	public final boolean queueDownload(String uri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent) {
		// A URI already queued counts as success without starting a second download.
		if (isQueued(uri)) {
			return true;
		}
		if (audioCache != null && uri != null) {
			if (uri.length() > 0) {
				// Without overwrite, an item flagged cached whose file still exists is reported
				// through ALREADY_IN_CACHE and returns true. An item whose file has gone falls
				// through to a new download.
				if (!overwrite) {
					if (audioCache.isCached(uri)) {
						String path = audioCache.getFilePath(uri);
						File outFile = new File(path);
						if (outFile.exists()) {
							audioCache.setState(uri, CacheItem.CacheState.READY);
							Intent intent = new Intent();
							intent.setAction("com.pelvemex.JWPodEN.AudioCache.broadcast.ALREADY_IN_CACHE");
							intent.addCategory(Intent.CATEGORY_DEFAULT);
							intent.putExtra("com.pelvemex.JWPodEN.extra.FROM_URI", uri);
							intent.putExtra("com.pelvemex.JWPodEN.extra.TO_PATH", path);
							broadcastManager.sendBroadcast(intent);
							return true;
						}
					}
				}

				if (StorageUtils.isExternalStorageAvailable()) {
					audioCache.setState(uri, CacheItem.CacheState.QUEUED);
					// The result of mkdirs is not checked, and it returns false when the directory
					// already exists.
					File outputDir = new File(audioCache.getDirectory());
					outputDir.mkdirs();
					String path = audioCache.newFilePath(uri);
					// The new path is stored before the intent is built, so TO_PATH reads back the
					// stored value.
					audioCache.setPath(uri, path);
					Intent intent = new Intent(this, FileDownloader.class);
					intent.putExtra("com.pelvemex.JWPodEN.extra.FROM_URI", uri);
					intent.putExtra("com.pelvemex.JWPodEN.extra.TO_PATH", audioCache.getFilePath(uri));
					intent.putExtra("com.pelvemex.JWPodEN.extra.ACCEPT_HEADER", "audio/*");
					intent.putExtra("com.pelvemex.JWPodEN.extra.AUTOPLAY", autoplay);
					// The download is tagged with the file that is current now, so its result can
					// be routed to the right map even if the current file changes meanwhile.
					intent.putExtra("com.pelvemex.JWPodEN.extra.AUDIO_CACHE_FILENAME", currentFilename);
					intent.putExtra("com.pelvemex.JWPodEN.extra.TIMESTAMP", System.currentTimeMillis());
					if (autoplayIntent != null) {
						intent.putExtra("com.pelvemex.JWPodEN.extra.AUTOPLAY_INTENT", autoplayIntent);
					}
					intent.putExtra("com.pelvemex.JWPodEN.extra.OVERWRITE", overwrite);
					ArrayList<String> unacceptable = new ArrayList<String>();
					unacceptable.add("text/html");
					intent.putStringArrayListExtra("com.pelvemex.JWPodEN.extra.UNACCEPTABLE_MIME_TYPES", unacceptable);
					Notification notification = getNotificationBuilder().setContentText("")
							.build();
					// Each started download adds one here. Exactly one terminal broadcast path for
					// a queued URI takes it back.
					activeDownloads++;
					// The service enters the foreground once the download is sent, using the same
					// notification id that progress updates later replace.
					startForeground(R.id.audio_download_notification, notification);
					startService(intent);
					markQueued(uri);
					return true;
				}
			}
		}
		// Returns false when there is no map, the URI is null or empty, or external storage is not
		// available.
		return false;
	}

	/**
	 * Only QUEUED or DOWNLOADING items are cancelled. The state is not changed here, since the
	 * downloader's CANCELLED broadcast does that in the receiver.
	 */
	public final void cancelDownload(String uri) {
		if (audioCache != null && uri != null && uri.length() > 0) {
			CacheItem.CacheState state = audioCache.getState(uri);
			if (state == CacheItem.CacheState.QUEUED || state == CacheItem.CacheState.DOWNLOADING) {
				Intent intent = new Intent(
						"com.pelvemex.JWPodEN.FileDownloader.action.CANCEL", null,
						getApplicationContext(), FileDownloader.class);
				intent.putExtra("com.pelvemex.JWPodEN.extra.FROM_URI", uri);
				intent.putExtra("com.pelvemex.JWPodEN.extra.TIMESTAMP", System.currentTimeMillis());
				intent.putExtra("com.pelvemex.JWPodEN.extra.AUDIO_CACHE_FILENAME", currentFilename);
				startService(intent);
			}
		}
	}

	/**
	 * Returns true whenever the item is flagged cached and storage is available. If the file
	 * exists, it is deleted asynchronously and the callback clears the flag. If the file is
	 * already gone, the flag is cleared at once. If the path is empty, nothing changes but true is
	 * still returned.
	 */
	public final boolean deleteFile(final String uri) {
		if (this.audioCache != null && uri != null && uri.length() > 0) {
			if (StorageUtils.isExternalStorageAvailable()) {
				if (this.audioCache.isCached(uri)) {
					final String path = this.audioCache.getFilePath(uri);
					if (path != null && path.length() > 0) {
						final File file = new File(path);
						if (file.exists()) {
							FileDeleteTask task = new FileDeleteTask(new FileDeleteTask.FileDeleteCallback() {
								@Override
								public void onResult(boolean success) {
									if (success) {
										audioCache.setFlag(uri, false);
										// After deletion the item stays in the map as READY with
										// its flag cleared, not removed.
										audioCache.setState(uri, CacheItem.CacheState.READY);
										broadcastDeleted(uri, path);
									} else {
										broadcastErrorMessage(uri, getString(R.string.unable_to_delete_file, path));
									}
								}
							});
							task.execute(path);
							return true;
						}
						audioCache.setFlag(uri, false);
						audioCache.setState(uri, CacheItem.CacheState.READY);
					}
					return true;
				}
			}
		}
		return false;
	}

	public final String getFilePath(String uri) {
		if (audioCache != null) {
			return audioCache.getFilePath(uri);
		}
		return "";
	}

	public final CacheItem getItem(String uri) {
		if (audioCache != null) {
			return audioCache.getItem(uri);
		} else {
			// Without a map, an empty item is returned instead of null.
			return CacheItem.empty();
		}
	}

	public final boolean isCached(String uri) {
		if (audioCache != null) {
			return audioCache.isCached(uri);
		}
		return false;
	}

	/**
	 * Maps downloader broadcasts onto item state. A broadcast is handled when it is tagged with
	 * the current file, or when the current map already holds the URI. Each intent carries one
	 * action, so only one branch applies.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			final String cacheFilename = intent.getStringExtra("com.pelvemex.JWPodEN.extra.AUDIO_CACHE_FILENAME");
			boolean currentCacheFile = cacheFilename != null && cacheFilename.equals(currentFilename);
			if ("com.pelvemex.JWPodEN.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
				String uri = intent.getStringExtra("com.pelvemex.JWPodEN.extra.FROM_URI");
				if (uri != null && uri.length() > 0 && (currentCacheFile || audioCache.containsItem(uri))) {
					String path = intent.getStringExtra("com.pelvemex.JWPodEN.extra.TO_PATH");
					audioCache.setState(uri, CacheItem.CacheState.DOWNLOADING);
					// Marking the URI queued here lets the terminal branches below treat it as
					// active.
					markQueued(uri);
					Intent outIntent = new Intent();
					outIntent.setAction("com.pelvemex.JWPodEN.AudioCache.broadcast.DOWNLOADING");
					outIntent.addCategory(Intent.CATEGORY_DEFAULT);
					outIntent.putExtra("com.pelvemex.JWPodEN.extra.FROM_URI", uri);
					outIntent.putExtra("com.pelvemex.JWPodEN.extra.TO_PATH", path);
					broadcastManager.sendBroadcast(outIntent);
				}
			}
			if ("com.pelvemex.JWPodEN.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
				final String uri = intent.getStringExtra("com.pelvemex.JWPodEN.extra.FROM_URI");
				if (uri != null && uri.length() > 0) {
					if (currentCacheFile || audioCache.containsItem(uri)) {
						String path = intent.getStringExtra("com.pelvemex.JWPodEN.extra.TO_PATH");
						// Both calls fire status changes, which stamp lastChangeTime, so the next
						// saveIfChanged writes the map.
						audioCache.setFlag(uri, true);
						audioCache.setState(uri, CacheItem.CacheState.DOWNLOADED);
						boolean autoplay = intent.getBooleanExtra("com.pelvemex.JWPodEN.extra.AUTOPLAY", false);
						if (autoplay) {
							PendingIntent autoplayIntent = intent.getParcelableExtra("com.pelvemex.JWPodEN.extra.AUTOPLAY_INTENT");
							if (autoplayIntent != null) {
								try {
									// If the pending intent's target has been cancelled, the
									// exception is dropped and nothing starts playing.
									autoplayIntent.send();
								} catch (PendingIntent.CanceledException e) {

								}
							}
						}
						// This is computed before the URI leaves queuedUrls, because isQueued
						// reads that set.
						boolean active = currentCacheFile || isQueued(uri);
						if (queuedUrls != null) {
							queuedUrls.remove(uri);
							if (queuedUrls.isEmpty()) {
								queuedUrls = null;
							}
						}
						broadcastDownloaded(uri, path);
						if (active) {
							activeDownloads--;
							// Example: with two downloads active, the first DOWNLOADED leaves 1
							// and the notification stays. The second leaves 0, saves the map and
							// removes the notification through stopForeground(true).
							if (activeDownloads <= 0) {
								activeDownloads = 0;
								saveIfChanged();
								stopForeground(true);
							}
						}
					}
					// the download belongs to another cache file, let the updater record it there
					if (!currentCacheFile) {
						String path = intent.getStringExtra("com.pelvemex.JWPodEN.extra.TO_PATH");
						if (cacheFilename != null && cacheFilename.length() > 0 &&
								uri != null && uri.length() > 0 &&
								path != null && path.length() > 0) {
							Intent updateIntent = new Intent("com.pelvemex.JWPodEN.AudioCacheUpdater.action.SET_DOWNLOADED", null,
									getApplicationContext(), AudioCacheUpdater.class);
							if (intent != null) {
								// All of the downloader's extras, including AUTOPLAY and its
								// pending intent, are copied so the updater can send them back
								// with its result.
								updateIntent.putExtras(intent.getExtras());
							}
							updateIntent.putExtra("com.pelvemex.JWPodEN.extra.AUDIO_CACHE_FILENAME", cacheFilename);
							updateIntent.putExtra("com.pelvemex.JWPodEN.extra.KEY", uri);
							updateIntent.putExtra("com.pelvemex.JWPodEN.extra.PATH", path);
							ContextCompat.startForegroundService(AudioCacheService.this, updateIntent);
						}
					}
				}
			}
			if ("com.pelvemex.JWPodEN.FileDownloader.broadcast.PROGRESS".equals(action)) {
				String uri = intent.getStringExtra("com.pelvemex.JWPodEN.extra.FROM_URI");
				if (uri != null && uri.length() > 0 && (currentCacheFile || audioCache.containsItem(uri))) {
					long bytesDownloaded = intent.getLongExtra("com.pelvemex.JWPodEN.extra.PROGRESS_BYTES", 0);
					long totalBytesToDownload = intent.getLongExtra("com.pelvemex.JWPodEN.extra.TOTAL_BYTES", 0);
					String path = intent.getStringExtra("com.pelvemex.JWPodEN.extra.TO_PATH");
					// Only the last path segment is shown, split on '/' or '\'. Example:
					// "/storage/pod/ep1.mp3" becomes "ep1.mp3".
					if (path == null) path = "";
					else {
						int index = path.lastIndexOf('/');
						if (index < 0) {
							index = path.lastIndexOf('\\');
						}

						if (index >= 0) {
							path = path.substring(index + 1);
						}
					}
					Notification notification = getNotificationBuilder().setContentText(path)
							.setProgress((int) totalBytesToDownload, (int) bytesDownloaded, false)
							.build();
					notificationManager.notify(R.id.audio_download_notification, notification);
				}
			}
			if ("com.pelvemex.JWPodEN.FileDownloader.broadcast.CANCELLED".equals(action)) {
				final String uri = intent.getStringExtra("com.pelvemex.JWPodEN.extra.FROM_URI");
				if (uri != null && uri.length() > 0) {
					if (currentCacheFile || audioCache.containsItem(uri)) {
						// CANCELLED and ERROR below release the counter the same way DOWNLOADED
						// does, but they do not fire autoplay.
						audioCache.setState(uri, CacheItem.CacheState.CANCELLED);
						if (currentCacheFile || isQueued(uri)) {
							if (queuedUrls != null) {
								queuedUrls.remove(uri);
								if (queuedUrls.isEmpty()) {
									queuedUrls = null;
								}
							}
							activeDownloads--;
							if (activeDownloads <= 0) {
								activeDownloads = 0;
								saveIfChanged();
								stopForeground(true);
							}
						}
					}
				}
			}
			if ("com.pelvemex.JWPodEN.FileDownloader.broadcast.ERROR".equals(action)) {
				final String uri = intent.getStringExtra("com.pelvemex.JWPodEN.extra.FROM_URI");
				if (uri != null && uri.length() > 0) {
					if (currentCacheFile || audioCache.containsItem(uri)) {
						audioCache.setState(uri, CacheItem.CacheState.ERROR);
						final String message = intent.getStringExtra("com.pelvemex.JWPodEN.extra.ERROR_MESSAGE");
						// A non-empty message from the downloader is forwarded with the URI.
						// Otherwise the generic error is sent.
						if (message != null && message.length() > 0) {
							broadcastErrorMessage(uri, message);
						} else {
							broadcastError();
						}
						if (currentCacheFile || isQueued(uri)) {
							if (queuedUrls != null) {
								queuedUrls.remove(uri);
								if (queuedUrls.isEmpty()) {
									queuedUrls = null;
								}
							}
							activeDownloads--;
							if (activeDownloads <= 0) {
								activeDownloads = 0;
								saveIfChanged();
								stopForeground(true);
							}
						}
					}
				}
			}
		}
	}

	/**
	 * Only results for savingFilename count, and each outcome clears it and starts any pending
	 * load. Only SAVED moves lastSaveTime, so after a cancel or error hasChanged stays true and
	 * the next saveIfChanged tries again.
	 */
	public class AudioCacheSaverReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			if ("com.pelvemex.JWPodEN.AudioCacheSaver.broadcast.SAVED".equals(action)) {
				final String filename = intent.getStringExtra("com.pelvemex.JWPodEN.extra.FILENAME");
				if (filename != null && filename.equals(savingFilename)) {
					lastSaveTime = System.currentTimeMillis();
					Intent outIntent = new Intent();
					outIntent.setAction("com.pelvemex.JWPodEN.AudioCache.broadcast.SAVED");
					outIntent.addCategory(Intent.CATEGORY_DEFAULT);
					outIntent.putExtra("com.pelvemex.JWPodEN.extra.FILENAME", filename);
					broadcastManager.sendBroadcast(outIntent);
					savingFilename = "";
					if (pendingFilename != null && pendingFilename.length() > 0) {
						startLoader(pendingFilename);
						pendingFilename = "";
					}
				}
			}
			if ("com.pelvemex.JWPodEN.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
				final String filename = intent.getStringExtra("com.pelvemex.JWPodEN.extra.FILENAME");
				if (filename != null && filename.equals(savingFilename)) {
					broadcastCancelled(filename);
					savingFilename = "";
					if (pendingFilename != null && pendingFilename.length() > 0) {
						startLoader(pendingFilename);
						pendingFilename = "";
					}
				}
			}
			if ("com.pelvemex.JWPodEN.AudioCacheSaver.broadcast.ERROR".equals(action)) {
				final String filename = intent.getStringExtra("com.pelvemex.JWPodEN.extra.FILENAME");
				if (filename != null && filename.equals(savingFilename)) {
					broadcastError();
					savingFilename = "";
					if (pendingFilename != null && pendingFilename.length() > 0) {
						startLoader(pendingFilename);
						pendingFilename = "";
					}
				}
			}
		}
	}

	/**
	 * Applies loader results. A plain load makes the loaded map current only if its name is still
	 * current. A merge load takes the map registered under the loaded name, folds the current
	 * items into it, and makes it current under currentFilename. It then deletes the loaded file,
	 * flags the name, and drops the name from the registry.
	 */
	public class AudioCacheLoaderReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			if ("com.pelvemex.JWPodEN.AudioCacheLoader.broadcast.LOADED".equals(action)) {
				final String filename = intent.getStringExtra("com.pelvemex.JWPodEN.extra.FILENAME");
				if (filename != null && filename.length() > 0) {
					if (intent.getBooleanExtra("com.pelvemex.JWPodEN.extra.MERGE_AND_DELETE", false)) {
						// merge the loaded cache into the current one and delete its file
						boolean del = false;
						// Example: with "main" current, loadAndMerge("old") ends here. The map for
						// "old" becomes the map for "main", the file "old" is deleted, and "old"
						// is flagged, so another loadAndMerge("old") does nothing.
						if (filename.length() > 0 && !filename.equals(currentFilename)) {
							AudioCacheMap cache = findCacheMap(filename);
							if (cache != null) {
								cache.deleteListener = deleteListener;
								cache.statusListener = statusListener;
								if (cache != audioCache && audioCache != null) {
									cache.mergeFrom(audioCache);
								}
								audioCache = cache;
								registerCache(currentFilename, audioCache);
								// getFileStreamPath resolves the name inside the app's private
								// files directory.
								File file = getFileStreamPath(filename);
								String path = file.getAbsolutePath();
								if (file.exists()) {
									FileDeleteTask task = new FileDeleteTask(new FileDeleteTask.FileDeleteCallback() {
										@Override
										public void onResult(boolean success) {

										}
									});
									task.execute(path);
								}
								markNotFound(AudioCacheService.this, filename);
								if (filename.length() > 0) {
									if (cacheMaps != null) {
										cacheMaps.remove(filename);
									}
								}
								del = true;
							}
						}
						if (del) {
							// The merged map counts as unsaved, so the next saveIfChanged writes
							// it under the current name.
							lastChangeTime = System.currentTimeMillis();
							broadcastLoaded(filename);
						}
					} else {
						// A result for a file that is no longer current is ignored.
						if (filename.equals(currentFilename)) {
							selectFile(filename, true);
							if (filename.equals(pendingFilename)) {
								pendingFilename = "";
							}
							lastChangeTime = System.currentTimeMillis();
							broadcastLoaded(filename);
							loadingFilename = "";
						}
					}
				}
			}
			if ("com.pelvemex.JWPodEN.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
				final String filename = intent.getStringExtra("com.pelvemex.JWPodEN.extra.FILENAME");
				if (filename != null && filename.equals(loadingFilename)) {
					broadcastCancelled(filename);
					loadingFilename = "";
				}
			}
			if ("com.pelvemex.JWPodEN.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
				final String filename = intent.getStringExtra("com.pelvemex.JWPodEN.extra.FILENAME");
				// A missing merge source is flagged so it is not requested again. A missing
				// current file only raises the generic error and leaves the in-memory map as it
				// is.
				if (intent.getBooleanExtra("com.pelvemex.JWPodEN.extra.MERGE_AND_DELETE", false)) {
					markNotFound(AudioCacheService.this, filename);
				} else {
					if (filename != null && filename.equals(loadingFilename)) {
						broadcastError();
						loadingFilename = "";
					}
				}
			}
			if ("com.pelvemex.JWPodEN.AudioCacheLoader.broadcast.ERROR".equals(action)) {
				final String filename = intent.getStringExtra("com.pelvemex.JWPodEN.extra.FILENAME");
				// Errors from merge loads are dropped without any broadcast.
				if (!intent.getBooleanExtra("com.pelvemex.JWPodEN.extra.MERGE_AND_DELETE", false)) {
					if (filename != null && filename.equals(loadingFilename)) {
						broadcastError();
						loadingFilename = "";
					}
				}
			}
		}
	}

	/**
	 * Handles the updater's result after it records a download into another cache file. Autoplay
	 * fires and DOWNLOADED is broadcast whether or not the key is queued. Only a queued key leaves
	 * queuedUrls and takes one off the active count, so a key already released by the downloader
	 * receiver is not counted twice.
	 */
	public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			if ("com.pelvemex.JWPodEN.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
				final String key = intent.getStringExtra("com.pelvemex.JWPodEN.extra.KEY");
				if (key != null && key.length() > 0) {
					final String path = intent.getStringExtra("com.pelvemex.JWPodEN.extra.PATH");
					boolean autoplay = intent.getBooleanExtra("com.pelvemex.JWPodEN.extra.AUTOPLAY", false);
					if (autoplay) {
						PendingIntent autoplayIntent = intent.getParcelableExtra("com.pelvemex.JWPodEN.extra.AUTOPLAY_INTENT");
						if (autoplayIntent != null) {
							try {
								autoplayIntent.send();
							} catch (PendingIntent.CanceledException e) {

							}
						}
					}
					boolean active = isQueued(key);
					if (active) {
						if (queuedUrls != null) {
							queuedUrls.remove(key);
							if (queuedUrls.isEmpty()) {
								queuedUrls = null;
							}
						}
						broadcastDownloaded(key, path);
						activeDownloads--;
						if (activeDownloads <= 0) {
							activeDownloads = 0;
							saveIfChanged();
							stopForeground(true);
						}
					} else {
						broadcastDownloaded(key, path);
					}
				}
			}
			if ("com.pelvemex.JWPodEN.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
				final String key = intent.getStringExtra("com.pelvemex.JWPodEN.extra.KEY");
				if (key != null && key.length() > 0) {
					// CANCELLED and ERROR from the updater only release the counter for a queued
					// key. They send no broadcast of their own.
					if (isQueued(key)) {
						if (queuedUrls != null) {
							queuedUrls.remove(key);
							if (queuedUrls.isEmpty()) {
								queuedUrls = null;
							}
						}
						activeDownloads--;
						if (activeDownloads <= 0) {
							activeDownloads = 0;
							saveIfChanged();
							stopForeground(true);
						}
					}
				}
			}
			if ("com.pelvemex.JWPodEN.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
				final String key = intent.getStringExtra("com.pelvemex.JWPodEN.extra.KEY");
				if (key != null && key.length() > 0) {
					if (isQueued(key)) {
						if (queuedUrls != null) {
							queuedUrls.remove(key);
							if (queuedUrls.isEmpty()) {
								queuedUrls = null;
							}
						}
						activeDownloads--;
						if (activeDownloads <= 0) {
							activeDownloads = 0;
							saveIfChanged();
							stopForeground(true);
						}
					}
				}
			}
		}
	}
}
