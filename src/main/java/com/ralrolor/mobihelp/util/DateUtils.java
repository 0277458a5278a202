package com.ralrolor.mobihelp.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.TimeZone;

public final class DateUtils {

	private DateUtils() {
	}

	/**
	 * Turns the server's ISO 8601 timestamp (e.g. 2015-03-02T10:15:30+01:00, fractions and Z
	 * allowed) into UTC "yyyy-MM-dd HH:mm:ss", which SQLite's datetime() reads. Null stays null;
	 * text that is no such timestamp is returned unchanged.
	 */
	public static String formatForDb(String serverTimestamp) {
		if (serverTimestamp == null) {
			return null;
		}
		String normalized = serverTimestamp.trim().replaceFirst("Z$", "+0000")
				.replaceFirst("\\.\\d+(?=[+-]\\d\\d:?\\d\\d$)", "")
				.replaceFirst("([+-]\\d\\d):(\\d\\d)$", "$1$2");
		SimpleDateFormat in = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", Locale.US);
		SimpleDateFormat out = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
		out.setTimeZone(TimeZone.getTimeZone("UTC"));
		try {
			return out.format(in.parse(normalized));
		} catch (ParseException e) {
			return serverTimestamp;
		}
	}
}
