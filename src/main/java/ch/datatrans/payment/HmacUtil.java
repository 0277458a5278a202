package ch.datatrans.payment;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * Utility class for computing message authentication codes.
 */
final class HmacUtil {

	private HmacUtil() {
	}

	/**
	 * Calculates the MAC of the message using the given key.
	 * 
	 * @param key
	 *            secret key to use
	 * @param data
	 *            data to hash
	 * @return the digest
	 */
	static byte[] hmac(final byte[] key, final String data) {
		return hmac(key, data.getBytes());
	}

	static byte[] hmac(final byte[] key, final byte[] data) {
		try {
			final SecretKeySpec skeySpec = new SecretKeySpec(key, strings[0]);
			final Mac mac = Mac.getInstance(strings[0]);
			mac.init(skeySpec);
			return mac.doFinal(data);
		} catch (Exception e) {
			throw new RuntimeException(strings[1], e);
		}
	}

	// reverses the XOR masking of the string constants
	private static String decode(final String masked) {
		final char[] chars = masked.toCharArray();
		for (int i = 0; i < chars.length; i++) {
			final int mask;
			switch (i % 5) {
			case 0:
				mask = 28;
				break;
			case 1:
				mask = 18;
				break;
			case 2:
				mask = 76;
				break;
			case 3:
				mask = 12;
				break;
			default:
				mask = 53;
				break;
			}
			chars[i] = (char) (mask ^ chars[i]);
		}
		return new String(chars).intern();
	}
	
	private static final String[] strings = {
			decode(""),
			decode("") };

}
