/*
 * Keeps per-track download state keyed by track URI in a ConcurrentHashMap, so the main thread and
 * the cache services' worker threads can touch entries without locking. Setters create an entry on
 * first use through item(). Getters never create one; for a null or unknown URI they return
 * defaults: progress -1, state NONE, or CacheItem.empty(). setState notifies statusListener, and
 * mergeFrom notifies deleteListener when it deletes a file it replaced. save and load round-trip
 * the map through a UTF-8 JSON object keyed by URI.
 */
package com.pelvemex.JWPodEN;

import android.os.Environment;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The episode cache: track URI to CacheItem. It is shared between AudioCacheService on the main
 * thread and the loader, saver and updater services on their worker threads, and it reads and
 * writes itself as a JSON file.
 */
public class AudioCacheMap {

	/** Told when the map deletes a cached file itself. */
	public interface DeleteListener {
		void onFileDeleted(String uri, String path, boolean success);
	}

	/**
	 * A single shared instance with no delete listener, so anything written into it is seen by
	 * every holder.
	 */
	public static final AudioCacheMap EMPTY = new AudioCacheMap(null);

	private static final Charset UTF8 = Charset.forName("UTF-8");

	private final Map<String, CacheItem> items = new ConcurrentHashMap<>();
	/**
	 * Both listeners are volatile so a listener set on one thread is seen on the others. Each use
	 * copies the field into a local first, so a concurrent clear cannot turn it null between the
	 * check and the call.
	 */
	public volatile StatusListener statusListener;
	public volatile DeleteListener deleteListener;

	public AudioCacheMap(DeleteListener deleteListener) {
		this.deleteListener = deleteListener;
	}

	/** The folder on external storage that holds the downloaded episodes. */
	public static String getDirectory() {
		File podcasts = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PODCASTS);
		return new File(podcasts, "JWPodEN").getAbsolutePath();
	}

	/**
	 * putIfAbsent settles a race: when two threads create an entry for the same URI at once, both
	 * get the one stored first, so neither update lands on a discarded object.
	 */
	private CacheItem item(String uri) {
		CacheItem item = items.get(uri);
		if (item == null) {
			CacheItem added = new CacheItem();
			item = items.putIfAbsent(uri, added);
			if (item == null) {
				item = added;
			}
		}
		return item;
	}

	public int getProgress(String uri) {
		// -1 lets callers tell a URI with no entry from one with progress 0.
		CacheItem item = (uri != null) ? items.get(uri) : null;
		return (item != null) ? item.progress : -1;
	}

	public void setProgress(String uri, int progress) {
		item(uri).progress = progress;
	}

	public void setProgressState(String uri, int progress, CacheItem.CacheState state) {
		// Progress is stored before the state, so a status listener called from setState already
		// reads the new progress.
		setProgress(uri, progress);
		setState(uri, state);
	}

	public void setState(String uri, CacheItem.CacheState state) {
		item(uri).state = state;
		// The listener runs on whichever thread calls setState, which may be a service worker
		// thread.
		StatusListener listener = statusListener;
		if (listener != null) {
			listener.onStatusChanged(uri, state);
		}
	}

	public CacheItem.CacheState getState(String uri) {
		CacheItem item = (uri != null) ? items.get(uri) : null;
		return (item != null) ? item.state : CacheItem.CacheState.NONE;
	}

	public void setFlag(String uri, boolean downloaded) {
		item(uri).downloaded = downloaded;
	}

	public void setPath(String uri, String path) {
		item(uri).filePath = path;
	}

	public boolean containsItem(String uri) {
		return uri != null && items.containsKey(uri);
	}

	public boolean isCached(String uri) {
		CacheItem item = (uri != null) ? items.get(uri) : null;
		return item != null && item.downloaded;
	}

	public CacheItem getItem(String uri) {
		CacheItem item = (uri != null) ? items.get(uri) : null;
		// An unknown URI returns CacheItem.empty() and does not add an entry, unlike the setters.
		return (item != null) ? item : CacheItem.empty();
	}

	/**
	 * The cached file of a track URI. A stored file path or bare file name (what the list screens
	 * hold in CacheItem.filePath) is resolved in the cache folder; an unknown URI gives "".
	 */
	public String getFilePath(String key) {
		if (key == null || key.length() == 0) {
			return "";
		}
		CacheItem item = items.get(key);
		if (item != null) {
			return item.filePath;
		}
		if (key.contains("://")) {
			return "";
		}
		return new File(getDirectory(), new File(key).getName()).getAbsolutePath();
	}

	/** A target file for the URI in the cache folder: a hash of the URI and its last segment. */
	public String newFilePath(String uri) {
		String name = uri;
		int end = name.indexOf('?');
		if (end >= 0) {
			name = name.substring(0, end);
		}
		name = name.substring(name.lastIndexOf('/') + 1).replaceAll("[^A-Za-z0-9._-]", "_");
		return new File(getDirectory(), Integer.toHexString(uri.hashCode()) + "_" + name).getAbsolutePath();
	}

	/**
	 * Copies the other map's items into this one; they win. Where only this map has the track's
	 * file, the file is kept; a file of this map that the other replaces is deleted.
	 */
	public void mergeFrom(AudioCacheMap other) {
		// Per entry: when this map has the file and theirs does not, the file, path and flag stay,
		// and this state is kept if theirs is NONE. When both have files at different paths, this
		// map's file is deleted and theirs is taken. Otherwise theirs is copied as is. Entries
		// found only in this map are left untouched.
		for (Map.Entry<String, CacheItem> entry : other.items.entrySet()) {
			String uri = entry.getKey();
			CacheItem theirs = entry.getValue();
			CacheItem mine = items.get(uri);
			// A copy is stored, so later changes to the other map's items do not reach this one.
			CacheItem merged = copy(theirs);
			if (mine != null && mine.downloaded) {
				if (!theirs.downloaded) {
					merged.downloaded = true;
					merged.filePath = mine.filePath;
					if (theirs.state == CacheItem.CacheState.NONE) {
						merged.state = mine.state;
					}
				} else if (!mine.filePath.equals(theirs.filePath)) {
					boolean success = new File(mine.filePath).delete();
					DeleteListener listener = deleteListener;
					if (listener != null) {
						listener.onFileDeleted(uri, mine.filePath, success);
					}
				}
			}
			items.put(uri, merged);
		}
	}

	private static CacheItem copy(CacheItem from) {
		CacheItem item = new CacheItem();
		item.state = from.state;
		item.downloaded = from.downloaded;
		item.filePath = from.filePath;
		item.progress = from.progress;
		return item;
	}

	/** Writes the map to a temporary file beside the given one, then puts it in its place. */
	public void save(File file) throws IOException, JSONException {
		JSONObject json = new JSONObject();
		for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
			CacheItem item = entry.getValue();
			json.put(entry.getKey(), new JSONObject()
					.put("state", item.state.name())
					.put("downloaded", item.downloaded)
					.put("filePath", item.filePath)
					.put("progress", item.progress));
		}
		// The temporary file sits in the same folder, so renameTo replaces the old file in one
		// step and a reader never sees a half-written file.
		File temp = File.createTempFile(file.getName(), ".tmp", file.getParentFile());
		try (OutputStream out = new FileOutputStream(temp)) {
			out.write(json.toString().getBytes(UTF8));
		}
		// If the rename fails, the temporary file is removed and the previous file stays as it
		// was.
		if (!temp.renameTo(file)) {
			temp.delete();
			throw new IOException("Unable to write " + file);
		}
	}

	public static AudioCacheMap load(File file) throws IOException, JSONException {
		// The buffer is sized from file.length(), and the loop repeats because read may return
		// fewer bytes than asked. It stops early at end of stream if the file has shrunk
		// meanwhile.
		byte[] data = new byte[(int) file.length()];
		try (InputStream in = new FileInputStream(file)) {
			int n = 0;
			while (n < data.length) {
				int read = in.read(data, n, data.length - n);
				if (read < 0) {
					break;
				}
				n += read;
			}
		}
		JSONObject json = new JSONObject(new String(data, UTF8));
		// A loaded map has no listeners; a caller that wants notifications sets them.
		AudioCacheMap map = new AudioCacheMap(null);
		for (Iterator<String> keys = json.keys(); keys.hasNext(); ) {
			String uri = keys.next();
			JSONObject entry = json.getJSONObject(uri);
			CacheItem item = new CacheItem();
			// An unknown state name or a missing field throws, so load returns either the whole
			// map or nothing.
			item.state = CacheItem.CacheState.valueOf(entry.getString("state"));
			item.downloaded = entry.getBoolean("downloaded");
			item.filePath = entry.getString("filePath");
			item.progress = entry.getInt("progress");
			map.items.put(uri, item);
		}
		return map;
	}
}
