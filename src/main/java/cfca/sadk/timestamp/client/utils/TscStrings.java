/*
 * Converts between strings and bytes as UTF-8, and renders bytes as Base64 or hex text. Each
 * conversion returns null for null input, and on an encoding error prints the stack trace and
 * returns null instead of throwing.
 */
package cfca.sadk.timestamp.client.utils;

import cfca.sadk.org.bouncycastle.util.encoders.Hex;
import cfca.sadk.util.Base64;

import java.io.UnsupportedEncodingException;

public final class TscStrings {

	private static final String CHARSET_UTF8 = "UTF8";
	private static final String CHARSET_ASCII = "ASCII";

	private TscStrings() {
	}

	public static final boolean isEmpty(String value) {
		// Null, "" and whitespace-only strings all count as empty.
		return value == null || value.isEmpty() || value.trim().length() == 0;
	}

	public static final String toUTF8String(byte[] data) {
		String value = null;
		if (data != null) {
			try {
				value = new String(data, CHARSET_UTF8);
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
		}
		return value;
	}

	public static final byte[] getUTF8Bytes(String message) {
		byte[] value = null;
		if (message != null) {
			try {
				value = message.getBytes(CHARSET_UTF8);
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
		}
		return value;
	}

	public static final String toBase64String(byte[] data) {
		String value = null;
		if (data != null) {
			try {
				// Base64 output uses only ASCII characters, so decoding it as ASCII is lossless.
				value = new String(Base64.encode(data), CHARSET_ASCII);
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
		}
		return value;
	}

	public static final String toHexString(byte[] data) {
		String value = null;
		if (data != null) {
			try {
				// Each byte becomes two hex digits, so {0x0A, 0xFF} gives "0aff".
				value = new String(Hex.encode(data), CHARSET_ASCII);
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
		}
		return value;
	}

}
