package com.ralrolor.mobihelp.service.b;

import android.content.Context;
import android.util.Log;

import com.ralrolor.mobihelp.e.ae;
import com.ralrolor.mobihelp.service.HelpdeskClient;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

/**
 * The SDK's background service: one worker thread for all server requests, made with the client
 * that init hands in.
 */
public final class c_2 {

	private static final ExecutorService worker = Executors.newSingleThreadExecutor();

	private static HelpdeskClient client;

	private c_2() {
	}

	/** Keeps the client for later work and fetches the app's status from the server. */
	public static void a(Context context, HelpdeskClient appClient) {
		client = appClient;
		final Context appContext = context.getApplicationContext();
		a(new Runnable() {
			@Override
			public void run() {
				try {
					new ae(appContext).a(new JSONObject(client.request("GET", "/mobihelp/app", null)));
				} catch (Exception e) {
					Log.w("MOBIHELP", "Could not fetch the app status: " + e);
				}
			}
		});
	}

	/** The client made from the config that init was given, or null before init. */
	public static HelpdeskClient a() {
		return client;
	}

	/** Runs work on the worker thread. */
	public static void a(Runnable work) {
		worker.execute(work);
	}
}
