package com.ralrolor.mobihelp.util.attachment;

import android.content.Context;
import android.net.Uri;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * Downloads the attachments of ticket notes into the app's files.
 */
public final class AttachmentUtils {

	private AttachmentUtils() {
	}

	public static boolean isAttachmentUrl(String url) {
		return url != null && (url.startsWith("http://") || url.startsWith("https://"));
	}

	/** Returns the local path of the downloaded file, or null when the download fails. */
	public static String saveAttachment(Context context, String url) {
		File dir = new File(context.getFilesDir(), "mobihelp_attachments");
		String name = Uri.parse(url).getLastPathSegment();
		// The millisecond prefix keeps repeated downloads of the same name apart. For example, a
		// last segment "photo.png" becomes "<millis>_photo.png"; a URL with no path segment uses
		// "attachment".
		File file = new File(dir, System.currentTimeMillis() + "_" + (name != null ? name : "attachment"));
		try {
			// The result of mkdirs is not checked; a missing directory surfaces as an IOException
			// when the output stream opens.
			dir.mkdirs();
			InputStream in = new URL(url).openStream();
			OutputStream out = new FileOutputStream(file);
			try {
				byte[] buffer = new byte[8192];
				for (int n; (n = in.read(buffer)) != -1;) {
					out.write(buffer, 0, n);
				}
			} finally {
				in.close();
				out.close();
			}
			return file.getAbsolutePath();
		} catch (IOException e) {
			Log.w("MOBIHELP", "Could not save attachment " + url + ": " + e);
			file.delete();
			return null;
		}
	}
}
