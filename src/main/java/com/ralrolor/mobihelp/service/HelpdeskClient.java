/*
 * Sends one signed HTTP request to the configured helpdesk and returns the response text. Each
 * call opens its own connection and disconnects it at the end, so calls share no state beyond the
 * config.
 */
package com.ralrolor.mobihelp.service;

import android.util.Base64;

import com.ralrolor.mobihelp.MobihelpConfig;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * Requests to the helpdesk server named by the config, signed with the app's id and secret.
 */
public class HelpdeskClient {

	private final MobihelpConfig config;

	public HelpdeskClient(MobihelpConfig config) {
		this.config = config;
	}

	/**
	 * Sends a request with an optional JSON body and returns the response body. A status other
	 * than 2xx throws IOException.
	 */
	public String request(String method, String path, String json) throws IOException {
		// Drops one trailing slash from the domain so that a path starting with "/" does not
		// produce "//". Only a single slash is removed.
		String domain = config.getDomain().endsWith("/") ? config.getDomain().substring(0, config.getDomain().length() - 1) : config.getDomain();
		HttpURLConnection connection = (HttpURLConnection) new URL(domain + path).openConnection();
		try {
			connection.setRequestMethod(method);
			// Connecting may take up to 15 seconds and each read may wait up to 30 seconds; longer
			// waits fail with an IOException.
			connection.setConnectTimeout(15000);
			connection.setReadTimeout(30000);
			String credentials = config.getAppId() + ":" + config.getAppSecret();
			// HTTP Basic auth over "appId:appSecret". NO_WRAP keeps the Base64 text on one line,
			// which a header value needs.
			connection.setRequestProperty("Authorization",
					"Basic " + Base64.encodeToString(credentials.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP));
			connection.setRequestProperty("Accept", "application/json");
			// A null json sends no body and no Content-Type header, as the GET calls do.
			if (json != null) {
				connection.setDoOutput(true);
				connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
				OutputStream out = connection.getOutputStream();
				out.write(json.getBytes(StandardCharsets.UTF_8));
				out.close();
			}
			int status = connection.getResponseCode();
			// Integer division keeps only the hundreds digit. For example, 204/100 is 2 and
			// passes, while 301/100 is 3 and throws.
			if (status / 100 != 2) {
				throw new IOException(method + " " + path + ": HTTP " + status);
			}
			InputStream in = connection.getInputStream();
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			// Reads in 4096-byte chunks until read returns -1, then decodes the whole body as
			// UTF-8.
			for (int n; (n = in.read(buffer)) != -1;) {
				body.write(buffer, 0, n);
			}
			in.close();
			return body.toString("UTF-8");
		} finally {
			connection.disconnect();
		}
	}
}
