/*
 * Reads typed values from a Properties object, falling back to a caller-supplied default when the
 * key is missing or has no usable text.
 */
package cfca.sadk.timestamp.client.utils;

import cfca.sadk.timestamp.client.logging.TscLogging;

import java.util.Properties;

import org.apache.http.util.Args;
import org.apache.http.util.TextUtils;

public final class TscPropsUtil {

	private TscPropsUtil() {
	}

	public static String getString(Properties props, String key, String defaultValue) {
		Args.notNull(props, "properties");
		String value = props.getProperty(key);
		// TextUtils.isEmpty only rejects null and "", so a whitespace-only value is returned as is
		// rather than replaced by the default.
		if (TextUtils.isEmpty(value)) {
			value = defaultValue;
		}
		return value;
	}

	public static String[] getStrings(Properties props, String key, String[] defaultValue) {
		Args.notNull(props, "properties");

		String[] values = defaultValue;
		
		String value = props.getProperty(key);
		
		if (!TextUtils.isEmpty(value)) {
			// Pieces are not trimmed, so "a, b" gives ["a", " b"]; split also drops trailing empty
			// pieces, so "a,b," gives two elements.
			values = value.split(",");
		}

		return values;
	}
	
	public static boolean getBoolean(Properties props, String key, boolean defaultValue) {
		Args.notNull(props, "properties");
		String value = props.getProperty(key);
		boolean val = defaultValue;
		if (!TextUtils.isBlank(value)) {
			// parseBoolean yields true only for "true" in any case, so a value like "yes" gives
			// false, not the default.
			val = Boolean.parseBoolean(value);
		}
		return val;
	}

	public static int getInt(Properties props, String key, int defaultValue) {
		Args.notNull(props, "properties");
		String value = props.getProperty(key);
		int val = defaultValue;
		if (!TextUtils.isBlank(value)) {
			try {
				val = Integer.parseInt(value);
			} catch (NumberFormatException e) {
				// A bad number is logged and the default kept; parseInt does not trim, so " 5"
				// falls back too.
				TscLogging.ERROR_LOGGER.error("convert to int failed: {}={}", key, value, e);
			}
		}
		return val;
	}
}
