/*
 * Encrypts strings with AES in GCM mode and writes the bytes as uppercase hex, using the SHA-256
 * digest of a password string as the key. encrypt and decrypt must get the same password, and
 * combinedHash builds it from a key and an app password with nested MD5 hex digests.
 */
package ch.miveno.android.util.crypto;

import android.util.Log;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class Crypto {

	private static final String TAG = Crypto.class.getSimpleName();

	/**
	 * encrypt puts this many random bytes in front of the cipher output, and decrypt reads them
	 * back from the same place.
	 */
	private static final int GCM_IV_LENGTH = 12;

	public static String encrypt(String password, String value) throws Exception {
		return toHex(aesGcmEncrypt(deriveKey(password.getBytes()), value.getBytes()));
	}

	public static String toHex(byte[] data) {
		if (data == null) {
			return "";
		} else {
			StringBuffer buf = new StringBuffer(data.length * 2);
			for (byte b : data) {
				appendHexByte(buf, b);
			}
			return buf.toString();
		}
	}

	final static String digits = "0123456789ABCDEF";

	private static void appendHexByte(StringBuffer buf, byte b) {
		// The mask after the shift is needed because bytes are signed: 0xA7 is -89, -89 >> 4 is
		// -6, and -6 & 0x0f is 10, which gives "A"; the low half, 7, gives "7".
		buf.append(digits.charAt((b >> 4) & 0x0f)).append(digits.charAt(b & 0x0f));
	}

	public static byte[] fromHex(String hexString) {
		// Two hex digits make one byte: "A7" gives 167, which becomes byte -89. A last odd digit
		// is ignored.
		byte[] data = new byte[hexString.length() / 2];
		for (int i = 0; i < data.length; i++) {
			data[i] = Integer.valueOf(hexString.substring(2*i, 2*i + 2), 16).byteValue();
		}
		return data;
	}

	private static byte[] aesGcmEncrypt(byte[] keyBytes, byte[] clearTextBytes) throws Exception {
		SecretKeySpec secret = new SecretKeySpec(keyBytes, "AES");
		Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
		byte[] iv = new byte[GCM_IV_LENGTH];
		// A new random IV on each call, so encrypting the same value twice gives different hex.
		new SecureRandom().nextBytes(iv);
		IvParameterSpec ivSpec = new IvParameterSpec(iv);
		cipher.init(Cipher.ENCRYPT_MODE, secret, ivSpec);
		byte[] encrypted = cipher.doFinal(clearTextBytes);
		byte[] result = new byte[iv.length + encrypted.length];
		System.arraycopy(iv, 0, result, 0, iv.length);
		System.arraycopy(encrypted, 0, result, iv.length, encrypted.length);
		return result;
	}

	/** Return a MD5 digest of given plain text. */
	private static String md5Hex(String plainText) {
		try {
			MessageDigest md5 = MessageDigest.getInstance("MD5");
			md5.update(plainText.getBytes());
			byte digest[] = md5.digest();
			StringBuilder sb = new StringBuilder();
			for (byte b : digest) {
				sb.append(Integer.toHexString(b & 0xff));
			}
			return sb.toString();
		} catch (NoSuchAlgorithmException e) {
			Log.w(TAG, "could not find hash algorithm");
			return "";
		}
	}

	public static String decrypt(String password, String cipher) throws Exception {
		byte[] orig = aesGcmDecrypt(deriveKey(password.getBytes()), fromHex(cipher));
		// Decodes with the default charset, the same charset that encrypt used to turn the value
		// into bytes.
		return new String(orig);
	}

	/**
	 * The 256-bit AES key for the seed. A seeded SHA1PRNG no longer gives the same bytes for the
	 * same seed on current Android versions, so the key is the seed's SHA-256 digest.
	 */
	private static byte[] deriveKey(byte[] seed) throws Exception {
		// The digest is 32 bytes, so the cipher runs AES-256.
		return MessageDigest.getInstance("SHA-256").digest(seed);
	}

	private static byte[] aesGcmDecrypt(byte[] keyBytes, byte[] clearTextBytes) throws Exception {
		SecretKeySpec secret = new SecretKeySpec(keyBytes, "AES");
		if (clearTextBytes.length > GCM_IV_LENGTH) {
			try {
				Cipher ivCipher = Cipher.getInstance("AES/GCM/NoPadding");
				ivCipher.init(Cipher.DECRYPT_MODE, secret, new IvParameterSpec(clearTextBytes, 0, GCM_IV_LENGTH));
				return ivCipher.doFinal(clearTextBytes, GCM_IV_LENGTH, clearTextBytes.length - GCM_IV_LENGTH);
			} catch (BadPaddingException e) {
				// older values were written without a leading IV
			}
		}
		// Reached when the value is no longer than the IV, or when decrypting with the leading IV
		// throws BadPaddingException. The whole input is then decrypted with the first 16 key
		// bytes as the IV.
		Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
		IvParameterSpec ivSpec = new IvParameterSpec(keyBytes, 0, 16);
		cipher.init(Cipher.DECRYPT_MODE, secret, ivSpec);
		return cipher.doFinal(clearTextBytes);
	}

	public static String combinedHash(String key, String appPassword) {
		
		if (appPassword == null) appPassword = "12345";
		return md5Hex(md5Hex(key) + md5Hex(appPassword));
	}
}
