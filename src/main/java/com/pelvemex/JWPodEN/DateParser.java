/*
 * Tries the patterns in order, each in the US locale, and returns the first one that consumes the
 * whole trimmed text, so the longer forms come before their shorter prefixes.
 */
package com.pelvemex.JWPodEN;

import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/** Reads the dates feeds and tags give: RFC 822, ISO 8601, or a bare year. */
public final class DateParser {

	private static final String[] PATTERNS = {
		"EEE, d MMM yyyy HH:mm:ss Z", "EEE, d MMM yyyy HH:mm Z", "d MMM yyyy HH:mm:ss Z",
		"yyyy-MM-dd'T'HH:mm:ssXXX", "yyyy-MM-dd'T'HH:mm:ss", "yyyy-MM-dd", "yyyy"
	};

	/** The date, or null when the text is in none of the forms. */
	public static Date parse(String text) {
		if (text == null) {
			return null;
		}
		text = text.trim();
		for (String pattern : PATTERNS) {
			SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.US);
			ParsePosition position = new ParsePosition(0);
			Date date = format.parse(text, position);
			// A pattern that parses only the start of the text is skipped; for example "yyyy"
			// reads "2015" from "2015 x" but stops at index 4, not at 6.
			if (date != null && position.getIndex() == text.length()) {
				return date;
			}
		}
		return null;
	}

	private DateParser() {
	}
}
