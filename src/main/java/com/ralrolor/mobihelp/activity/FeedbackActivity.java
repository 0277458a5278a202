/*
 * Builds the support screen from the local stores: it lists stored articles and tickets, keeps the
 * lists current through one content observer on the article, ticket and note URIs, then starts a
 * sync of articles and notes. Clicked row positions map to ids through two lists rebuilt on every
 * refresh, together with the adapters. With the feedback-only extra it shows just the form, whose
 * send goes through HelpdeskSync with one callback for success and one for failure.
 */
package com.ralrolor.mobihelp.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.database.ContentObserver;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Toast;

import com.ralrolor.mobihelp.Mobihelp;
import com.ralrolor.mobihelp.R;
import com.ralrolor.mobihelp.database.ArticleStore;
import com.ralrolor.mobihelp.database.TicketStore;
import com.ralrolor.mobihelp.service.HelpdeskSync;
import com.ralrolor.mobihelp.model.Note;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * The support screen: FAQ articles and the user's tickets with their replies, and a way to send
 * feedback. With the extra DIRECT_FEEDBACK_ONLY it shows the feedback form alone.
 */
public class FeedbackActivity extends Activity {

	/**
	 * Ids of the rows now shown, in list order, so a clicked position gives the id; showStored
	 * clears and refills each list in the same loop as its adapter's text.
	 */
	private final List<String> articleIds = new ArrayList<String>();
	private final List<String> ticketIds = new ArrayList<String>();
	/**
	 * Stays null in feedback-only mode, where nothing is registered, so onDestroy checks it before
	 * unregistering.
	 */
	private ContentObserver storeObserver;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		HelpdeskSync sync = HelpdeskSync.from(this);
		// Feedback-only mode wires only the send button and returns, so no lists, observer or
		// syncs are set up.
		if (getIntent().getBooleanExtra("DIRECT_FEEDBACK_ONLY", false)) {
			setContentView(R.layout.mobihelp_feedback);
			findViewById(R.id.mobihelp_send).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					send();
				}
			});
			return;
		}
		setContentView(R.layout.mobihelp_support);
		((ListView) findViewById(R.id.mobihelp_articles)).setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				showArticle(articleIds.get(position));
			}
		});
		((ListView) findViewById(R.id.mobihelp_tickets)).setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				showNotes(ticketIds.get(position));
			}
		});
		findViewById(R.id.mobihelp_contact).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Mobihelp.showFeedback(FeedbackActivity.this);
			}
		});
		// The handler is on the main looper, so showStored, which touches views, runs on the UI
		// thread.
		storeObserver = new ContentObserver(new Handler(Looper.getMainLooper())) {
			@Override
			public void onChange(boolean selfChange) {
				showStored();
			}
		};
		// notifyForDescendants is false, so only changes reported on these exact URIs trigger a
		// refresh.
		getContentResolver().registerContentObserver(ArticleStore.articlesUri, false, storeObserver);
		getContentResolver().registerContentObserver(TicketStore.ticketsUri, false, storeObserver);
		getContentResolver().registerContentObserver(TicketStore.notesUri, false, storeObserver);
		// Stored data is shown at once, before the syncs start.
		showStored();
		sync.syncArticles();
		sync.syncNotes();
	}

	@Override
	protected void onDestroy() {
		if (storeObserver != null) {
			getContentResolver().unregisterContentObserver(storeObserver);
		}
		super.onDestroy();
	}

	/**
	 * Reads both stores on the calling thread and replaces both adapters; each cursor is closed
	 * after its loop.
	 */
	private void showStored() {
		List<String> titles = new ArrayList<String>();
		articleIds.clear();
		Cursor articles = new ArticleStore(this).getAllArticles();
		while (articles.moveToNext()) {
			articleIds.add(articles.getString(articles.getColumnIndex("_id")));
			titles.add(articles.getString(articles.getColumnIndex("title")));
		}
		articles.close();
		((ListView) findViewById(R.id.mobihelp_articles))
				.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, titles));

		TicketStore ticketStore = new TicketStore(this);
		// Unread counts are looked up by the ticket id as text; a ticket missing from the map
		// shows its bare subject, otherwise subject and count go through mobihelp_ticket_replies,
		// for example a subject with 3.
		Map unread = ticketStore.getUnreadCounts();
		List<String> tickets = new ArrayList<String>();
		ticketIds.clear();
		Cursor cursor = ticketStore.getTicketsForList();
		while (cursor.moveToNext()) {
			ticketIds.add(cursor.getString(cursor.getColumnIndex("_id")));
			String subject = cursor.getString(cursor.getColumnIndex("subject"));
			Object replies = unread.get(cursor.getString(cursor.getColumnIndex("_id")));
			tickets.add(replies == null ? subject : getString(R.string.mobihelp_ticket_replies, subject, replies));
		}
		cursor.close();
		((ListView) findViewById(R.id.mobihelp_tickets))
				.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, tickets));
	}

	private void showArticle(String articleId) {
		Cursor article = new ArticleStore(this).getArticle(articleId);
		// An id no longer stored gives an empty cursor and no dialog; the cursor is closed either
		// way.
		if (article.moveToFirst()) {
			new AlertDialog.Builder(this).setTitle(article.getString(article.getColumnIndex("title")))
					.setMessage(article.getString(article.getColumnIndex("description")))
					.setPositiveButton(android.R.string.ok, null).show();
		}
		article.close();
	}

	/** Shows the ticket's notes, oldest first, and marks them read. */
	private void showNotes(String ticketId) {
		TicketStore ticketStore = new TicketStore(this);
		Cursor cursor = ticketStore.getNotesForTicket(ticketId);
		StringBuilder notes = new StringBuilder();
		for (Note note : TicketStore.readNotes(cursor)) {
			// Bodies are joined with a blank line between them and none before the first.
			notes.append(notes.length() > 0 ? "\n\n" : "").append(note.getBody());
		}
		cursor.close();
		// Marking read and then calling showStored updates the unread counts in the ticket list
		// before the dialog opens.
		ticketStore.markNotesRead(ticketId);
		showStored();
		new AlertDialog.Builder(this).setMessage(notes).setPositiveButton(android.R.string.ok, null).show();
	}

	private void send() {
		final View sendButton = findViewById(R.id.mobihelp_send);
		String subject = ((EditText) findViewById(R.id.mobihelp_subject)).getText().toString();
		String description = ((EditText) findViewById(R.id.mobihelp_description)).getText().toString();
		// A description of only whitespace is refused with an error on its field; the subject may
		// be empty.
		if (description.trim().isEmpty()) {
			((EditText) findViewById(R.id.mobihelp_description)).setError(getString(R.string.mobihelp_description_missing));
			return;
		}
		// The button stays disabled while sending, blocking a second send; only the failure
		// callback enables it again, since success finishes the activity.
		sendButton.setEnabled(false);
		HelpdeskSync.from(this).sendFeedback(subject, description, new Runnable() {
			@Override
			public void run() {
				Toast.makeText(FeedbackActivity.this, R.string.mobihelp_feedback_sent, Toast.LENGTH_SHORT).show();
				finish();
			}
		}, new Runnable() {
			@Override
			public void run() {
				Toast.makeText(FeedbackActivity.this, R.string.mobihelp_feedback_failed, Toast.LENGTH_LONG).show();
				sendButton.setEnabled(true);
			}
		});
	}
}
