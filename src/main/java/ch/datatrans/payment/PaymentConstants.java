/*
 * Holds a label string built once when the class loads, and a fixed limit of 150.
 */
package ch.datatrans.payment;

class PaymentConstants {
	
	static final String label;
	
	static {
		// Each character is XORed with a key that cycles through five values by position modulo 5;
		// interning makes equal strings share one instance.
		final char[] chars = "".toCharArray();
		for (int i = 0; i < chars.length; i++) {
			final int mask;
			switch (i % 5) {
			case 0:
				mask = 94;
				break;
			case 1:
				mask = 19;
				break;
			case 2:
				mask = 119;
				break;
			case 3:
				mask = 52;
				break;
			default:
				mask = 13;
				break;
			}
			chars[i] = (char) (mask ^ chars[i]);
		}
		label = new String(chars).intern();
	}

	static final int limit = 150;
}
