package ch.miveno.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ListAdapter;
import android.widget.ListView;

import ch.miveno.android.activity.MainActivity;
import ch.miveno.android.fragment.navigation.NavigationItem;
import ch.miveno.entities.Address;
import ch.miveno.entities.Deal;
import ch.miveno.entities.Order;
import ch.miveno.entities.Product;
import ch.miveno.mediamarkt.android.R;

import com.ralrolor.mobihelp.activity.FeedbackActivity;

import java.net.URL;
import java.net.http.HttpResponse;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/** Support jobs from the app: the drawer's support screen, the feedback form, the rating prompts. */
@RunWith(RobolectricTestRunner.class)
public class SupportTest {

    /**
     * Started before each test and closed after it.
     */
    private StandIns standIns;
    private MivenoApplication app;
    /**
     * The signed-in main screen that every test starts from.
     */
    private MainActivity main;

    @Before
    public void setUp() throws Exception {
        app = (MivenoApplication) RuntimeEnvironment.getApplication();
        standIns = new StandIns(app);
        Intent next = StandIns.signIn(app, () -> app.getApiClient().login("anna@example.com", "anna1234"));
        // A failed sign in stops here, before any test uses the main screen.
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
    }

    @After
    public void tearDown() {
        standIns.close();
    }

    @Test
    public void drawerSupportItemOpensSupportScreenWithFaqArticles() throws Exception {
        FeedbackActivity support = openSupport();
        ListView articles = support.findViewById(com.ralrolor.mobihelp.R.id.mobihelp_articles);
        StandIns.waitFor("articles", () -> items(articles).contains("Which cards can I pay with?"));
        assertEquals(4, articles.getAdapter().getCount());
    }

    @Test
    public void feedbackFromSupportScreenFilesTicketThatShowsInTheList() throws Exception {
        FeedbackActivity support = openSupport();
        support.findViewById(com.ralrolor.mobihelp.R.id.mobihelp_contact).performClick();
        // The contact button must start the form in feedback-only mode.
        FeedbackActivity form = startedForm(support, true);
        fill(form, "Card missing", "My last order added no card.");
        form.findViewById(com.ralrolor.mobihelp.R.id.mobihelp_send).performClick();
        // The form finishes once its ticket has been sent.
        StandIns.waitFor("ticket sent", form::isFinishing);
        ListView tickets = support.findViewById(com.ralrolor.mobihelp.R.id.mobihelp_tickets);
        StandIns.waitFor("ticket listed", () -> items(tickets).contains("Card missing"));
        // Checks the server side too: the helpdesk's own list holds the message body.
        assertTrue(helpdeskTickets().contains("My last order added no card."));
    }

    @Test
    public void emptyMessageIsRefusedByTheForm() throws Exception {
        // Opens support straight from the application rather than through the drawer.
        app.showSupport();
        FeedbackActivity support = startedSupport();
        support.findViewById(com.ralrolor.mobihelp.R.id.mobihelp_contact).performClick();
        FeedbackActivity form = startedForm(support, true);
        // A message of only a space counts as empty.
        fill(form, "Card missing", " ");
        form.findViewById(com.ralrolor.mobihelp.R.id.mobihelp_send).performClick();
        // Gives any request that might have been sent time to reach the helpdesk before the
        // asserts run.
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(form.isFinishing());
        assertTrue(((EditText) form.findViewById(com.ralrolor.mobihelp.R.id.mobihelp_description)).getError() != null);
        // An empty JSON array: no ticket reached the helpdesk.
        assertEquals("[]", helpdeskTickets());
    }

    @Test
    public void firstPaidOrderAsksOnceForRatingAndNoOpensTheFeedbackForm() throws Exception {
        Order order = paidOrder();
        AlertDialog prompt = ratingPrompt(order);
        List<String> texts = new ArrayList<>();
        StandIns.texts(prompt.getWindow().getDecorView(), texts);
        assertTrue(texts.toString(), texts.contains(app.getString(R.string.msg_app_rate_dialog)));
        // No on the prompt must open the feedback form from the main screen.
        prompt.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        startedForm(main, true);

        List<Integer> paidAgain = new ArrayList<>();
        // Records only updates carrying this code, so the wait below ends once the second report
        // has been handled.
        app.addUpdateListener((code, args) -> { if (code == 46860) paidAgain.add(code); });
        app.getApiClient().updateOrder(order);
        StandIns.waitFor("order paid again", () -> !paidAgain.isEmpty());
        // The latest dialog is still the first prompt, so the second report showed no new one.
        assertEquals(prompt, ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void sdkRaterFromThePromptsYesOpensTheStorePage() throws Exception {
        sdkRater().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Started through the application, not the main screen, which is why the app's shadow is
        // asked.
        Intent store = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        // The store page is addressed by the app's package name.
        assertEquals("market://details?id=" + app.getPackageName(), store.getDataString());
    }

    @Test
    public void sdkRaterFeedbackOpensTheForm() throws Exception {
        sdkRater().getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent form = shadowOf(app).getNextStartedActivity();
        assertEquals(FeedbackActivity.class.getName(), form.getComponent().getClassName());
        // The rater's feedback button opens the form in feedback-only mode.
        assertTrue(form.getBooleanExtra("DIRECT_FEEDBACK_ONLY", false));
    }

    @Test
    public void sdkRaterNotNowOpensNothing() throws Exception {
        AlertDialog rater = sdkRater();
        rater.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(rater.isShowing());
        // Both the application and the main screen are checked, since either one could have
        // started an activity.
        assertEquals(null, shadowOf(app).getNextStartedActivity());
        assertEquals(null, shadowOf(main).getNextStartedActivity());
    }

    /** The SDK's rater, as the app's rating prompt opens it with yes. */
    private AlertDialog sdkRater() throws Exception {
        AlertDialog prompt = ratingPrompt(paidOrder());
        prompt.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog rater = ShadowAlertDialog.getLatestAlertDialog();
        // The rater is a second dialog, not the prompt reused.
        assertTrue(rater != prompt && rater.isShowing());
        assertEquals(app.getString(R.string.mobihelp_rating_dialog_title), shadowOf(rater).getTitle().toString());
        return rater;
    }

    /** The app's rating prompt, shown when the order is reported paid. */
    private AlertDialog ratingPrompt(Order order) throws Exception {
        // No dialog may exist yet, so the latest dialog after the wait must be the one this update
        // opened.
        assertEquals(null, ShadowAlertDialog.getLatestAlertDialog());
        app.getApiClient().updateOrder(order);
        StandIns.waitFor("rating prompt", () -> ShadowAlertDialog.getLatestAlertDialog() != null);
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /**
     * The headphones ordered as the order flow does, and paid: the test plays the payment provider,
     * which tells the API server (README "Stand-in API server").
     */
    private Order paidOrder() throws Exception {
        // Redeems three codes; the wait below only goes on once the deal's set counts as complete.
        for (String code : new String[] {"CARD1002", "CARD1003", "CARD1004"}) app.getApiClient().redeemCode(code);
        Deal deal = app.getDataStore().getDealByServerId(1);
        app.getApiClient().refreshDealProducts(deal);
        StandIns.waitFor("cards and products", () -> app.getDataStore().hasCompleteSet(deal)
                && app.getDataStore().findProductByDealAndAge(deal.getDbId(), null) != null);
        Order order = app.getApiClient().createOrder(deal); // sent at once when the deal has no options
        Product product = order.getProduct();
        // With options the product has to be set explicitly; without them createOrder has already
        // sent the order.
        if (!deal.getOptions().isEmpty()) app.getApiClient().setOrderProduct(order, product);
        StandIns.waitFor("order", () -> {
            // Reloads the order from the database until the server's answer has given it a server
            // id and a payment.
            app.getDataStore().refresh(order);
            return order.getServerId() > 0 && order.getPayment() != null;
        });
        Address address = new Address();
        address.setFirstName("Anna");
        address.setLastName("Keller");
        address.setStreet("Seestrasse 1");
        address.setPostalCode("8000");
        address.setCity("Zurich");
        app.getApiClient().setOrderAddresses(order, address, true, null);
        String[] answer = {"none"}; // the last answer, for a failure's message
        try {
            StandIns.waitFor("payment reported", () -> {
                app.getDataStore().refresh(order);
                Product ordered = order.getProduct(); // the order's product as the server's answer saved it
                // The amount is price plus shipping in cents, for example a price of 9900 and
                // shipping of 500 send 10400, signed with the payment's own sign.
                String payment = "{\"amount\":" + (ordered.getPriceInCents() + ordered.getShippingCostsInCents())
                        + ",\"sign\":\"" + order.getPayment().getSign() + "\"}";
                // Sent without a cookie, as the payment provider would send it rather than the
                // app.
                HttpResponse<String> paid = standIns.send(null, "POST", "payments/" + order.getPayment().getServerId(), payment);
                answer[0] = paid.statusCode() + " " + paid.body();
                return paid.statusCode() == 200; // 409 until the order has its address
            });
        } catch (AssertionError e) {
            // Adds the last status and body to the timeout, so a failure shows why the payment was
            // refused.
            throw new AssertionError(e.getMessage() + ", last answer: " + answer[0], e);
        }
        return order;
    }

    /**
     * Clicks the drawer's support item wherever it sits and returns the support screen it starts.
     */
    private FeedbackActivity openSupport() {
        ExpandableListView list = (ExpandableListView) main.findViewById(R.id.navigation_drawer);
        ExpandableListAdapter adapter = list.getExpandableListAdapter();
        for (int g = 0; g < adapter.getGroupCount(); g++) {
            // Expanding each group first gives its children positions in the flat list that
            // performItemClick uses.
            list.expandGroup(g);
            // A child index of -1 stands for the group's own item, so groups and children are
            // checked alike.
            for (int c = -1; c < adapter.getChildrenCount(g); c++) {
                NavigationItem item = (NavigationItem) (c < 0 ? adapter.getGroup(g) : adapter.getChild(g, c));
                if (item.getTextId() == R.string.nav_support) {
                    list.performItemClick(null, list.getFlatListPosition(c < 0
                            ? ExpandableListView.getPackedPositionForGroup(g)
                            : ExpandableListView.getPackedPositionForChild(g, c)), 0);
                    return startedSupport();
                }
            }
        }
        // Reached only when no group or child carries the support text.
        throw new AssertionError("no support item in the drawer");
    }

    private FeedbackActivity startedSupport() {
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(FeedbackActivity.class.getName(), intent.getComponent().getClassName());
        // The default true means a missing extra fails too: the support screen needs the flag
        // present and false.
        assertFalse(intent.getBooleanExtra("DIRECT_FEEDBACK_ONLY", true));
        return Robolectric.buildActivity(FeedbackActivity.class, intent).setup().get();
    }

    private static FeedbackActivity startedForm(android.app.Activity from, boolean feedbackOnly) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(FeedbackActivity.class.getName(), intent.getComponent().getClassName());
        // With the default false, feedbackOnly true needs the extra present and true, while false
        // also accepts it missing.
        assertEquals(feedbackOnly, intent.getBooleanExtra("DIRECT_FEEDBACK_ONLY", false));
        return Robolectric.buildActivity(FeedbackActivity.class, intent).setup().get();
    }

    private static void fill(FeedbackActivity form, String subject, String message) {
        ((EditText) form.findViewById(com.ralrolor.mobihelp.R.id.mobihelp_subject)).setText(subject);
        ((EditText) form.findViewById(com.ralrolor.mobihelp.R.id.mobihelp_description)).setText(message);
    }

    private String helpdeskTickets() throws Exception {
        URL url = new URL("http://localhost:" + standIns.helpdesk.port() + "/mobihelp/tickets");
        try (java.io.InputStream in = url.openStream()) {
            return new String(in.readAllBytes(), "UTF-8");
        }
    }

    private static List<String> items(ListView list) {
        List<String> items = new ArrayList<>();
        ListAdapter adapter = list.getAdapter();
        // A list without an adapter yields no items, so waitFor can poll before the list has been
        // filled.
        for (int i = 0; adapter != null && i < adapter.getCount(); i++) items.add(adapter.getItem(i).toString());
        return items;
    }
}
