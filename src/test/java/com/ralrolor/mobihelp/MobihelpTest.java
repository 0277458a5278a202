/*
 * Exercises the helpdesk SDK under Robolectric against a HelpdeskServer started on a free port.
 * setUp builds a MobihelpConfig from the app's fd_* string resources, with the port swapped into
 * the domain. Each test either initialises the SDK or uses its stores directly. Results are
 * checked on the server through HelpdeskClient and in the local TicketStore and ArticleStore
 * databases. Activities the SDK starts are taken from the shadow application's queue of started
 * intents and built by Robolectric, and await pumps the main looper so the SDK's background work
 * can reach the UI.
 */
package com.ralrolor.mobihelp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.ralrolor.mobihelp.activity.FeedbackActivity;
import com.ralrolor.mobihelp.database.ArticleStore;
import com.ralrolor.mobihelp.database.TicketStore;
import com.ralrolor.mobihelp.model.Article;
import com.ralrolor.mobihelp.model.Category;
import com.ralrolor.mobihelp.model.Folder;
import com.ralrolor.mobihelp.service.HelpdeskClient;
import com.ralrolor.mobihelp.util.MobihelpPreferences;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import helpdesk.HelpdeskServer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

/** The helpdesk SDK as the app starts it, against the helpdesk stand-in on a free port. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class MobihelpTest {

	private HelpdeskServer server;
	private Application app;
	private MobihelpConfig config;

	@Before
	public void setUp() throws Exception {
		// Port 0 gives a free port, which is read back through server.port().
		server = HelpdeskServer.start(0);
		app = RuntimeEnvironment.getApplication();
		// fd_domain names the helpdesk host on this machine; the stand-in runs on a free port there
		Uri domain = Uri.parse(app.getString(ch.miveno.mediamarkt.android.R.string.fd_domain));
		config = new MobihelpConfig(
				domain.buildUpon().encodedAuthority(domain.getHost() + ":" + server.port()).build().toString(),
				app.getString(ch.miveno.mediamarkt.android.R.string.fd_appid),
				app.getString(ch.miveno.mediamarkt.android.R.string.fd_secret));
	}

	@After
	public void tearDown() {
		server.stop();
	}

	@Test
	public void initWithoutAppIdThrows() {
		try {
			// An empty AppId must be rejected with IllegalArgumentException; fail() is reached
			// only if init returns normally, and its AssertionError is not caught below.
			Mobihelp.init(app, new MobihelpConfig(config.getDomain(), "", config.getAppSecret()));
			fail();
		} catch (IllegalArgumentException e) {
			assertTrue(e.getMessage(), e.getMessage().contains("AppId is missing"));
		}
	}

	@Test
	public void feedbackTicketReachesServerAndTicketStore() throws Exception {
		Mobihelp.init(app, config);
		// showFeedback only queues an intent; startedActivity takes that intent and builds the
		// activity from it.
		Mobihelp.showFeedback(app);
		final FeedbackActivity activity = startedActivity().get();
		((EditText) activity.findViewById(R.id.mobihelp_subject)).setText("Card missing");
		((EditText) activity.findViewById(R.id.mobihelp_description)).setText("My last order added no card.");
		activity.findViewById(R.id.mobihelp_send).performClick();
		// Server and store are read only after the activity is finishing.
		await(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return activity.isFinishing();
			}
		});

		// Read back through a fresh HelpdeskClient; a length of 1 means the ticket was posted
		// exactly once.
		JSONArray onServer = new JSONArray(new HelpdeskClient(config).request("GET", "/mobihelp/tickets", null));
		assertEquals(1, onServer.length());
		JSONObject ticket = onServer.getJSONObject(0);
		assertEquals("My last order added no card.", ticket.getString("description"));
		// The ticket carries the requester id that the SDK keeps in its preferences.
		assertEquals(new MobihelpPreferences(app).getRequesterId(), ticket.getString("requester_id"));
		Cursor stored = new TicketStore(app).getTicketsForList();
		assertTrue(stored.moveToFirst());
		// The stored row's _id is the server's display_id.
		assertEquals(ticket.getString("display_id"), stored.getString(stored.getColumnIndex("_id")));
		assertEquals("Card missing", stored.getString(stored.getColumnIndex("subject")));
		stored.close();
	}

	@Test
	public void supportScreenListsSeededArticlesAndStoredTicketsWithReplies() throws Exception {
		Mobihelp.init(app, config);
		// The ticket is created on the server and stored locally before the screen opens; the note
		// added afterwards is what the list must count as new.
		JSONObject ticket = new JSONObject(new HelpdeskClient(config).request("POST", "/mobihelp/tickets",
				"{\"subject\":\"Trade stuck\",\"description\":\"My trade is pending.\",\"requester_id\":\"x\"}"));
		new TicketStore(app).insertTicket(ticket);
		new HelpdeskClient(config).request("POST", "/mobihelp/tickets/" + ticket.getString("display_id") + "/notes",
				"{\"body\":\"We are looking into it.\"}");

		Mobihelp.showSupport(app);
		Intent intent = shadowOf(app).peekNextStartedActivity();
		// The default here is true, so the assertion passes only when the SDK put the extra
		// explicitly as false.
		assertFalse(intent.getBooleanExtra("DIRECT_FEEDBACK_ONLY", true));
		FeedbackActivity activity = startedActivity().get();
		final ListView articles = activity.findViewById(R.id.mobihelp_articles);
		final ListView tickets = activity.findViewById(R.id.mobihelp_tickets);
		await(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				// Waits for 4 articles in the list and for the ticket row to read "Trade stuck (1
				// new)".
				return articles.getAdapter().getCount() == 4 && items(tickets).contains("Trade stuck (1 new)");
			}
		});
		assertTrue(items(articles).contains("How do I change my address?"));
		assertEquals(1, tickets.getAdapter().getCount());

		// Opening the ticket shows the note in a dialog and drops the "(1 new)" suffix from its
		// row.
		shadowOf(tickets).performItemClick(0);
		assertEquals("We are looking into it.",
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		assertEquals("[Trade stuck]", items(tickets).toString());

		// The click goes to the position of the article's title; a missing title gives -1, so the
		// title must be listed.
		shadowOf(articles).performItemClick(items(articles).indexOf("Which cards can I pay with?"));
		assertEquals("Visa and Mastercard credit cards.",
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
	}

	@Test
	public void closedTicketsDropOutOfTheListTwoDaysAfterTheirLastUpdate() throws Exception {
		TicketStore store = new TicketStore(app);
		// The three timestamps use different forms (offset +01:00, millis with Z, and the XXX
		// pattern, which gives an offset or Z), so the store must parse all of them. Tickets 1 and
		// 3 are closed, 1 long ago and 3 just now; ticket 2 is old but stays open.
		store.insertTicket(ticket("1", "2000-01-01T10:00:00+01:00"));
		store.insertTicket(ticket("2", "2000-01-01T10:00:00.000Z"));
		store.insertTicket(ticket("3", new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssXXX").format(new Date())));
		store.closeTicket("1");
		store.closeTicket("3");

		Cursor list = store.getTicketsForList();
		List<String> ids = new ArrayList<String>();
		while (list.moveToNext()) {
			ids.add(list.getString(0));
		}
		list.close();
		// Ticket 1 is dropped as closed more than two days after its last update; 2 stays because
		// it is open, and 3 stays because it was updated just now; they are expected in the order
		// 3, 2.
		assertEquals("[3, 2]", ids.toString());
	}

	@Test
	public void aFolderCategoryOrArticleWithoutANameLeavesTheStoreOpenToOtherThreads() throws Exception {
		final ArticleStore store = new ArticleStore(app);
		// Each insert gets a null name and must throw IllegalArgumentException. A second
		// ArticleStore on another thread must then read 0 articles within 5 s, and get() throws
		// TimeoutException if the read does not finish in time.
		for (Runnable insert : Arrays.<Runnable>asList(
				() -> store.insertFolders("1", Collections.singletonList(new Folder("1", null, "1"))),
				() -> store.insertCategories(Collections.singletonList(new Category("1", null, "1"))),
				() -> store.insertArticles(Collections.singletonList(new Article("1", "1", null, "d", 1))))) {
			try {
				insert.run();
				fail();
			} catch (IllegalArgumentException expected) {
			}
			FutureTask<Integer> read = new FutureTask<Integer>(() -> {
				try (Cursor articles = new ArticleStore(app).getAllArticles()) {
					return articles.getCount();
				}
			});
			new Thread(read).start();
			assertEquals(0, (int) read.get(5, TimeUnit.SECONDS));
		}
	}

	@Test
	public void raterShowsFromAnActivityAndNotNowStopsIt() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		// Given the Application instead of an Activity, the rater shows no dialog.
		Mobihelp.showAppRater(app);
		assertEquals(null, ShadowAlertDialog.getLatestAlertDialog());

		Mobihelp.showAppRater(activity);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(dialog.isShowing());
		// The negative button marks the rater as done; idle first runs the work the click posted.
		dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(new MobihelpPreferences(activity).isRaterDone());
	}

	private static JSONObject ticket(String id, String updatedAt) throws Exception {
		// Minimal ticket JSON with the given display_id and updated_at; the subject is "s"
		// followed by the id.
		return new JSONObject().put("display_id", id).put("status", "2").put("subject", "s" + id)
				.put("description", "d").put("created_at", "2000-01-01T09:00:00Z").put("updated_at", updatedAt)
				.put("requester_id", "x");
	}

	private ActivityController<FeedbackActivity> startedActivity() {
		// getNextStartedActivity removes the intent from the queue, unlike the
		// peekNextStartedActivity call above, so each started activity is taken once.
		Intent intent = shadowOf(app).getNextStartedActivity();
		assertEquals(FeedbackActivity.class.getName(), intent.getComponent().getClassName());
		// setup() drives the activity through create, start and resume, so its views can be looked
		// up.
		return Robolectric.buildActivity(FeedbackActivity.class, intent).setup();
	}

	private static List<String> items(ListView list) {
		List<String> items = new ArrayList<String>();
		ListAdapter adapter = list.getAdapter();
		for (int i = 0; i < adapter.getCount(); i++) {
			// Row labels come from each adapter item's toString.
			items.add(adapter.getItem(i).toString());
		}
		return items;
	}

	/** Lets the SDK's worker thread and the main looper run until the condition holds. */
	private static void await(Callable<Boolean> condition) throws Exception {
		// Idles the main looper before each check and gives up with fail after 10 s.
		for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end; Thread.sleep(20)) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.call()) {
				return;
			}
		}
		fail("timed out");
	}
}
