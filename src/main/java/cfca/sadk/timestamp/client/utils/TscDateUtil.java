/*
 * Formats a Date as text with millisecond precision and a numeric zone offset such as +0800,
 * wrapping any failure in TSAException.
 */
package cfca.sadk.timestamp.client.utils;

import cfca.sadk.timestamp.exception.TSAException;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.apache.http.util.Args;

public final class TscDateUtil {

	private static final String DATE_FORMATTER = "yyyy-MM-dd HH:mm:ss.SSSZ";

	private TscDateUtil() {
	}

	public static final String format(Date date) throws TSAException {
		Args.notNull(date, "date");
		try {
			// A new formatter is built on each call because SimpleDateFormat keeps mutable state
			// and is not thread-safe, so sharing one static instance could garble concurrent
			// results.
			SimpleDateFormat dateFormat = new SimpleDateFormat(DATE_FORMATTER);
			return dateFormat.format(date);
		} catch (Exception e) {
			throw new TSAException("date format to '" + DATE_FORMATTER + "' failure", e);
		}
	}

}
