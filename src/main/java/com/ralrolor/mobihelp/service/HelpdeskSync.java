/*
 * Each public method queues a Runnable on MobihelpService's single worker thread and returns at
 * once. Because there is only one worker, queued jobs run one after another in order. The Runnable
 * fetches the shared HelpdeskClient through client(), which throws until MobihelpService.start has
 * set it. Network and JSON failures are caught and logged under "MOBIHELP" rather than thrown.
 * Results are written to ArticleStore or TicketStore, and sendFeedback reports its outcome back
 * through a Handler on the main looper.
 */
package com.ralrolor.mobihelp.service;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.ralrolor.mobihelp.database.ArticleStore;
import com.ralrolor.mobihelp.database.TicketStore;
import com.ralrolor.mobihelp.model.Article;
import com.ralrolor.mobihelp.model.Category;
import com.ralrolor.mobihelp.model.Folder;
import com.ralrolor.mobihelp.util.MobihelpPreferences;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Moves data between the helpdesk server and the local stores, on the service's worker thread.
 * The stores' change notifications tell screens to re-read.
 */
public class HelpdeskSync {

	private final Context context;
	/**
	 * Tied to the main looper, so anything posted here runs on the UI thread, whichever thread
	 * posts it.
	 */
	private final Handler main = new Handler(Looper.getMainLooper());

	private HelpdeskSync(Context context) {
		// Only the application context is kept, because the jobs run later on the worker thread
		// and may outlive the caller's Activity.
		this.context = context.getApplicationContext();
	}

	public static HelpdeskSync from(Context context) {
		return new HelpdeskSync(context);
	}

	private static HelpdeskClient client() throws IOException {
		// The client is read again on the next line rather than cached.
		if (MobihelpService.getClient() == null) {
			throw new IOException("Mobihelp.init() was not called");
		}
		return MobihelpService.getClient();
	}

	/** Replaces the stored FAQ with the server's categories, folders and articles. */
	public void syncArticles() {
		MobihelpService.execute(new Runnable() {
			@Override
			public void run() {
				try {
					// The reply must be an object with a "categories" array; otherwise
					// getJSONArray throws a JSONException.
					JSONArray categories = new JSONObject(client().request("GET", "/mobihelp/articles", null))
							.getJSONArray("categories");
					ArticleStore store = new ArticleStore(context);
					List<Category> categoryList = new ArrayList<Category>();
					List<Article> articles = new ArrayList<Article>();
					store.clearArticles();
					for (int i = 0; i < categories.length(); i++) {
						JSONObject category = categories.getJSONObject(i);
						// Category and folder positions are read as strings, while article
						// positions are read as ints.
						categoryList.add(new Category(category.getString("id"), category.getString("name"),
								category.getString("position")));
						JSONArray folders = category.getJSONArray("folders");
						List<Folder> folderList = new ArrayList<Folder>();
						for (int f = 0; f < folders.length(); f++) {
							JSONObject folder = folders.getJSONObject(f);
							folderList.add(new Folder(folder.getString("id"), folder.getString("name"),
									folder.getString("position")));
							JSONArray folderArticles = folder.getJSONArray("articles");
							for (int a = 0; a < folderArticles.length(); a++) {
								JSONObject article = folderArticles.getJSONObject(a);
								// Each article takes the id of its enclosing folder; this is what
								// links articles to folders in the store.
								articles.add(new Article(article.getString("id"), folder.getString("id"),
										article.getString("title"), article.getString("description"),
										article.getInt("position")));
							}
						}
						// Folders are stored per category inside the loop. Categories and articles
						// are collected and stored once, after the loop ends.
						store.insertFolders(category.getString("id"), folderList);
					}
					store.insertCategories(categoryList);
					store.insertArticles(articles);
				} catch (IOException | JSONException e) {
					Log.w("MOBIHELP", "Could not fetch articles: " + e);
				}
			}
		});
	}

	/** Fetches the notes of every stored ticket; new replies notify notesUri. */
	public void syncNotes() {
		MobihelpService.execute(new Runnable() {
			@Override
			public void run() {
				TicketStore store = new TicketStore(context);
				int added = 0;
				for (Object ticketId : store.getTicketIds()) {
					// The try sits inside the loop, so one ticket whose fetch fails is logged and
					// skipped while the remaining tickets are still fetched.
					try {
						JSONArray notes = new JSONArray(client().request("GET", "/mobihelp/tickets/" + ticketId + "/notes", null));
						added += store.insertNotes(notes, ticketId.toString());
					} catch (IOException | JSONException e) {
						Log.w("MOBIHELP", "Could not fetch the notes of ticket " + ticketId + ": " + e);
					}
				}
				// Counts are summed across all tickets, so at most one notification goes out. For
				// example, inserts of 0, 2 and 0 give 2, which triggers one notifyChange.
				if (added > 0) {
					context.getContentResolver().notifyChange(TicketStore.notesUri, null);
				}
			}
		});
	}

	/** Files a ticket on the server and stores it; then runs onSent or onFailed on the main thread. */
	public void sendFeedback(final String subject, final String description, final Runnable onSent,
			final Runnable onFailed) {
		MobihelpService.execute(new Runnable() {
			@Override
			public void run() {
				boolean sent = false;
				try {
					// org.json's put drops the key when its value is null, so with no stored
					// requester id the request carries no "requester_id".
					JSONObject ticket = new JSONObject().put("subject", subject).put("description", description)
							.put("requester_id", new MobihelpPreferences(context).getRequesterId());
					// Counts as sent only when the server's reply parses and insertTicket returns
					// 0; any other result, or any exception, leads to onFailed.
					sent = new TicketStore(context)
							.insertTicket(new JSONObject(client().request("POST", "/mobihelp/tickets", ticket.toString()))) == 0;
				} catch (IOException | JSONException e) {
					Log.w("MOBIHELP", "Could not send feedback: " + e);
				}
				main.post(sent ? onSent : onFailed);
			}
		});
	}
}
