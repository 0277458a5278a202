package com.ralrolor.mobihelp.service;

import android.content.Context;
import android.util.Log;

import com.ralrolor.mobihelp.util.MobihelpPreferences;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

/**
 * The SDK's background service: one worker thread for all server requests, made with the client
 * that init hands in.
 */
public final class MobihelpService {

	private static final ExecutorService worker = Executors.newSingleThreadExecutor();

	private static HelpdeskClient client;

	private MobihelpService() {
	}

	/** Keeps the client for later work and fetches the app's status from the server. */
	public static void start(Context context, HelpdeskClient appClient) {
		client = appClient;
		final Context appContext = context.getApplicationContext();
		execute(new Runnable() {
			@Override
			public void run() {
				try {
					new MobihelpPreferences(appContext).saveAppStatus(new JSONObject(client.request("GET", "/mobihelp/app", null)));
				} catch (Exception e) {
					Log.w("MOBIHELP", "Could not fetch the app status: " + e);
				}
			}
		});
	}

	/** The client made from the config that init was given, or null before init. */
	public static HelpdeskClient getClient() {
		return client;
	}

	/** Runs work on the worker thread. */
	public static void execute(Runnable work) {
		worker.execute(work);
	}
}
