/*
 * Keeps secrets in shared preferences, encrypted with a password built from the preference key and
 * the app password, so load must get the same pair that save got. Errors are logged, not thrown:
 * load then returns null and save writes nothing.
 */
package ch.miveno.android.util.crypto;

import android.content.SharedPreferences;
import android.util.Log;

public class CredentialStore {
	
    private static final String TAG = CredentialStore.class.getName();
    
	public static String load(SharedPreferences pref, String appPassword, String key) {
		String result = null;
		String enc = pref.getString(key, "");
		if (enc.length() > 0) {
			try {
				String pw = Crypto.combinedHash(key, appPassword);
				result = Crypto.decrypt(pw, enc);
			} catch (Exception e) {
				Log.e(TAG, "Error while decrypting " + key + "." , e);
			}
		}
		return result;
	}

	public static void save(SharedPreferences.Editor editor, String appPassword, String key, String value) {
		if (value == null) {
			editor.remove(key);
		} else {
			try {
				String pw = Crypto.combinedHash(key, appPassword);
				editor.putString(key, Crypto.encrypt(pw, value));
				Log.i(TAG, "Saved " + key + " secret.");
			} catch (Exception e) {
				Log.e(TAG, "Error while encrypting " + key + ", ignore it.", e);
			}
		}
	}

}
