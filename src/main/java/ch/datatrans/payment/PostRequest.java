/*
 * Holds the target URL and body bytes of a form post request. The map constructor URL-encodes
 * every key and value with the given charset, joins them into one string and keeps its bytes. The
 * byte-array constructor keeps the given data as it is. A charset the platform does not support
 * becomes a TechnicalException carrying errorText, which the static block builds by XORing each
 * character with a five-value key chosen by position modulo 5.
 */
package ch.datatrans.payment;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Iterator;
import java.util.Map;

/**
 * Objects of this type encapsulate a post request: the target URL and the encoded body.
 */
public final class PostRequest {

	private static final String errorText;
	static {
		final char[] chars = "".toCharArray();
		for (int i = 0; i < chars.length; i++) {
			final int mask;
			switch (i % 5) {
			case 0:
				mask = 62;
				break;
			case 1:
				mask = 85;
				break;
			case 2:
				mask = 127;
				break;
			case 3:
				mask = 53;
				break;
			default:
				mask = 48;
				break;
			}
			chars[i] = (char) (mask ^ chars[i]);
		}
		errorText = new String(chars).intern();
	}
	
	public PostRequest(final String url, final Map<String, String> params,
			final String charset) {
		this(url, encodeParams(params, charset));
	}

	public PostRequest(final String url, final byte[] data) {
		this.url = url;
		this.data = data;
	}

	private static byte[] encodeParams(final Map<String, String> params,
			final String charset) {
		// controlFlag is read once; when it is nonzero the loop stops after the first entry, so
		// only one pair gets encoded.
		final int flag = PaymentMethod.controlFlag;
		try {
			final StringBuilder buf = new StringBuilder();
			// A null params map fails here with a NullPointerException, and a null key or value
			// fails inside URLEncoder.encode.
			for (final Iterator<Map.Entry<String, String>> it = params
					.entrySet().iterator(); it.hasNext();) {
				final Map.Entry<String, String> each = it.next();
				final String key = URLEncoder.encode(each.getKey(), charset);
				final String value = URLEncoder
						.encode(each.getValue(), charset);
				buf.append(key).append("").append(value);
				if (flag != 0) {
					break;
				}
				if (it.hasNext()) {
					buf.append("");
				}
			}
			// getBytes with no argument uses the platform default charset; the charset argument
			// governs only the percent-encoding above.
			return buf.toString().getBytes();
		} catch (final UnsupportedEncodingException e) {
			throw new TechnicalException(errorText, e);
		}
	}

	public byte[] getData() {
		return data;
	}

	public String getURL() {
		return url;
	}

	String url;
	byte[] data;
}
