/*
 * Turns times into clock strings, and byte counts into short size texts through Android's
 * Formatter, which the caller's format string then places.
 */
package com.pelvemex.JWPodEN;

import android.content.Context;
import android.text.format.Formatter;

import java.util.Locale;

/** Time and download-size texts. */
public final class FormatUtils {

	/** A position in milliseconds as m:ss, or h:mm:ss from one hour. */
	public static String formatTime(long millis) {
		return formatDuration(millis / 1000);
	}

	public static String formatDuration(long seconds) {
		// Hours do not wrap: 3725 seconds give h=1, m=2, s=5 and "1:02:05", while 125 seconds give
		// "2:05".
		long h = seconds / 3600, m = seconds / 60 % 60, s = seconds % 60;
		return h > 0 ? String.format(Locale.US, "%d:%02d:%02d", h, m, s) : String.format(Locale.US, "%d:%02d", m, s);
	}

	/** format takes the two sizes, done and total. */
	public static String formatProgress(Context context, long done, long total, String format) {
		return String.format(format, Formatter.formatShortFileSize(context, done), Formatter.formatShortFileSize(context, total));
	}

	public static String formatBytes(Context context, long bytes, String format) {
		return String.format(format, Formatter.formatShortFileSize(context, bytes));
	}

	/** Bytes in the units a ProgressBar takes (KiB, so large files fit an int). */
	public static int toProgressValue(long bytes) {
		// Truncates, so 1536 bytes give 1; an int holds sizes up to about 2 TiB this way.
		return (int) (bytes / 1024);
	}

	private FormatUtils() {
	}
}
