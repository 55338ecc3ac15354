/*
 * onStartCommand marks each intent on the main thread as it arrives, and onHandleIntent then
 * serves the intents one by one on the worker thread. The two share the concurrent queued and
 * cancelled sets, which lose a URI's marks when its request ends. The body is streamed into the
 * .part file, which replaces the target only after a complete, uncancelled read.
 */
package com.pelvemex.JWPodEN;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads FROM_URI to TO_PATH over HTTP, one request at a time, through a temporary file beside
 * it. It answers DOWNLOADING, PROGRESS, then DOWNLOADED, CANCELLED or ERROR (with ERROR_MESSAGE);
 * each broadcast carries the request's extras. The CANCEL action stops the running download of
 * its FROM_URI or drops its queued request.
 */
public class FileDownloader extends IntentService {

	private static final String EXTRA = "com.pelvemex.JWPodEN.extra.";
	private static final long PROGRESS_INTERVAL = 500;

	private final Set<String> queued = Collections.newSetFromMap(new ConcurrentHashMap<String, Boolean>());
	private final Set<String> cancelled = Collections.newSetFromMap(new ConcurrentHashMap<String, Boolean>());

	public FileDownloader() {
		super("FileDownloader");
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		String uri = (intent != null) ? intent.getStringExtra(EXTRA + "FROM_URI") : null;
		if (intent != null && "com.pelvemex.JWPodEN.FileDownloader.action.CANCEL".equals(intent.getAction())) {
			// Flagged at once, so the running download stops at its next read; the intent itself
			// only passes through the queue.
			if (uri != null && queued.contains(uri)) {
				cancelled.add(uri);
			}
		} else if (uri != null) {
			queued.add(uri);
		}
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// Returns before the try block, so the finally block never runs for a cancel and it clears
		// no marks.
		if ("com.pelvemex.JWPodEN.FileDownloader.action.CANCEL".equals(intent.getAction())) {
			return;
		}
		String uri = intent.getStringExtra(EXTRA + "FROM_URI");
		String toPath = intent.getStringExtra(EXTRA + "TO_PATH");
		if (uri == null || toPath == null) {
			send("ERROR", intent, null);
			return;
		}
		File target = new File(toPath);
		File temp = new File(toPath + ".part");
		try {
			// A request cancelled while still queued is answered at once, without connecting.
			if (cancelled.contains(uri)) {
				send("CANCELLED", intent, null);
			} else if (!intent.getBooleanExtra(EXTRA + "OVERWRITE", false) && target.exists()) {
				send("DOWNLOADED", intent, null);
			} else {
				String error = download(intent, uri, temp);
				if (error != null) {
					temp.delete();
					send("ERROR", intent, new Intent().putExtra(EXTRA + "ERROR_MESSAGE", error));
				} else if (cancelled.contains(uri)) {
					temp.delete();
					send("CANCELLED", intent, null);
				} else if ((!target.exists() || target.delete()) && temp.renameTo(target)) {
					send("DOWNLOADED", intent, null);
				} else {
					temp.delete();
					send("ERROR", intent, new Intent().putExtra(EXTRA + "ERROR_MESSAGE", "Unable to write " + toPath));
				}
			}
		} finally {
			queued.remove(uri);
			cancelled.remove(uri);
		}
	}

	/** Fetches the URI into the file; returns an error message, or null when done or cancelled. */
	private String download(Intent intent, String uri, File file) {
		HttpURLConnection connection = null;
		try {
			connection = (HttpURLConnection) new URL(uri).openConnection();
			String accept = intent.getStringExtra(EXTRA + "ACCEPT_HEADER");
			if (accept != null) {
				connection.setRequestProperty("Accept", accept);
			}
			int code = connection.getResponseCode();
			// Any status outside 200–299 is an error; a 404, for example, gives "HTTP 404" and the
			// server's message.
			if (code / 100 != 2) {
				return "HTTP " + code + " " + connection.getResponseMessage();
			}
			String type = connection.getContentType();
			ArrayList<String> unacceptable = intent.getStringArrayListExtra(EXTRA + "UNACCEPTABLE_MIME_TYPES");
			if (type != null && unacceptable != null) {
				// Parameters after ";" are dropped before the case-insensitive compare, so
				// "text/html; charset=UTF-8" is matched as "text/html".
				String mime = type.split(";")[0].trim();
				for (String u : unacceptable) {
					if (u.equalsIgnoreCase(mime)) {
						return "Unacceptable content type: " + mime;
					}
				}
			}
			// An unknown length (-1) is sent as 0 in TOTAL_BYTES.
			long total = Math.max(connection.getContentLength(), 0);
			send("DOWNLOADING", intent, null);
			long done = 0;
			long lastProgress = 0;
			byte[] buffer = new byte[8192];
			try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file)) {
				int n;
				// The flag is checked before each read, so a cancelled download stops at the next
				// buffer and returns null like a finished one.
				while (!cancelled.contains(uri) && (n = in.read(buffer)) >= 0) {
					out.write(buffer, 0, n);
					done += n;
					long now = System.currentTimeMillis();
					// PROGRESS is sent at most once per 500 ms; the first chunk always reports,
					// because lastProgress starts at 0.
					if (now - lastProgress >= PROGRESS_INTERVAL) {
						lastProgress = now;
						Intent progress = new Intent().putExtra(EXTRA + "PROGRESS_BYTES", done)
								.putExtra(EXTRA + "TOTAL_BYTES", total);
						send("PROGRESS", intent, progress);
					}
				}
			}
			return null;
		} catch (Exception e) {
			return e.toString();
		} finally {
			if (connection != null) {
				connection.disconnect();
			}
		}
	}

	private void send(String result, Intent request, Intent extras) {
		Intent intent = new Intent("com.pelvemex.JWPodEN.FileDownloader.broadcast." + result);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// The request's extras are copied first, so added extras such as ERROR_MESSAGE replace any
		// entry with the same key.
		intent.putExtras(request);
		if (extras != null) {
			intent.putExtras(extras);
		}
		LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
	}
}
