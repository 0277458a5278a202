/*
 * Drives the deal order flow end to end under Robolectric. Each test signs a user in, collects a
 * deal's cards, opens the deal through the application and walks the price, product, address,
 * payment, overview and success screens. It then checks toasts, dialogs, shown texts and the
 * stored orders. The step helpers build on one another (toOverview calls toNewCard, which calls
 * toAddress, which calls headphones), so a test starts from the deepest step it needs.
 * Asynchronous work is awaited by polling conditions through StandIns.waitFor rather than by fixed
 * sleeps. The flow and controller fields are replaced whenever a new OrderFlowActivity is started
 * or recreated, and later lookups read them.
 */
package ch.miveno.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.TextView;

import ch.miveno.android.activity.MainActivity;
import ch.miveno.android.activity.OrderFlowActivity;
import ch.miveno.android.fragment.order.AddPaymentMeanFragment;
import ch.miveno.android.fragment.order.DealPriceFragment;
import ch.miveno.android.fragment.order.OrderOverviewFragment;
import ch.miveno.android.fragment.order.OrderSuccessfulFragment;
import ch.miveno.android.fragment.order.PaymentSelectionFragment;
import ch.miveno.android.fragment.order.ShippingSelectionFragment;
import ch.miveno.android.util.AppUtils;
import ch.miveno.dao.MivenoDao;
import ch.miveno.entities.Deal;
import ch.miveno.entities.Order;
import ch.miveno.entities.PaymentMean;
import ch.miveno.mediamarkt.android.R;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import paymentserver.PaymentServer;

/** The order flow from MivenoApplication.openDeal to the success screen, against the stand-ins. */
@RunWith(RobolectricTestRunner.class)
public class OrderFlowTest {

    /**
     * The application Robolectric created for this test; every helper reaches the API client and
     * the data store through it.
     */
    private final MivenoApplication app = (MivenoApplication) RuntimeEnvironment.getApplication();
    /**
     * Created in setUp with the payment server and closed in tearDown, so each test gets its own
     * servers.
     */
    private StandIns standIns;
    /** Whether the payment stand-in accepts payments: only tests switch it to paid. */
    private boolean paid;
    /**
     * The activity under test. started() sets it, and so does reading controller.get() again after
     * a recreate, because the old instance is destroyed by then.
     */
    private OrderFlowActivity flow;
    /**
     * Kept so tests can recreate the flow activity as a rotation would.
     */
    private ActivityController<OrderFlowActivity> controller;

    @Before
    public void setUp() throws Exception {
        // The port comes from the app's own payment server URL, so the PaymentServer listens
        // exactly where the app sends its payments.
        int port = Uri.parse(app.getString(R.string.payment_server_url)).getPort();
        // accepts reads the paid field at call time, so a test that sets paid to true before
        // placing its order gets an accepted payment; the default false declines every payment.
        standIns = new StandIns(app, new PaymentServer(port) {
            @Override
            protected boolean accepts(Map<String, String> payment) {
                return paid;
            }
        });
        // Signs the seeded user in before any screen starts; the callback performs the login
        // through the app's API client.
        StandIns.signIn(app, () -> app.getApiClient().login("anna@example.com", "anna1234"));
        Robolectric.buildActivity(MainActivity.class).setup();
    }

    @After
    public void tearDown() {
        // Releases what StandIns opened, including the payment server, once the test ends.
        standIns.close();
    }

    @Test
    public void variablePriceWithoutAllCardsIsRefused() throws Exception {
        // Deal 3's cards are never collected here, so openDeal only toasts and starts no activity,
        // which is why getNextStartedActivity returns null.
        app.openDeal(loadedDeal(3));
        assertEquals(app.getString(R.string.not_enough_cards), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void requestedPriceShowsWithCountdown() throws Exception {
        priceStep();
        // The price screen shows 1990 formatted by AppUtils.formatPrice, the same amount the paid
        // order later carries.
        assertTrue(texts().contains(AppUtils.formatPrice(1990)));
        // Advancing the main looper by 600 ms lets the countdown run, so the time label switches
        // to text that starts with the redeem label.
        ShadowLooper.idleMainLooper(600, TimeUnit.MILLISECONDS);
        TextView time = (TextView) flow.findViewById(R.id.text_time);
        // The label's text doubles as the assertion message, so a failure shows what the countdown
        // actually printed.
        assertTrue(time.getText().toString(), time.getText().toString().startsWith(app.getString(R.string.deal_price_redeem_btn_start)));
    }

    @Test
    public void productWithMinimumAgeRefusesYoungerUser() throws Exception {
        priceStep();
        next();
        await(ShippingSelectionFragment.class);
        fillAddress("Bahnhofstrasse 1");
        ((TextView) flow.findViewById(R.id.input_phone)).setText("0441234567");
        // The birth date picker is left untouched, so the user appears too young for a product
        // with a minimum age.
        next(); // the birth date is today's
        // The minimum age 18 is formatted into the toast, and the flow stays on the shipping step
        // instead of moving on.
        assertEquals(app.getString(R.string.not_old_enough_product, 18), ShadowToast.getTextOfLatestToast());
        assertTrue(current() instanceof ShippingSelectionFragment);
    }

    @Test
    public void variablePriceDealIsPaidAtTheUsersPrice() throws Exception {
        // Set before the flow starts, because the payment server reads it only when the order is
        // paid.
        paid = true;
        priceStep();
        next();
        await(ShippingSelectionFragment.class);
        fillAddress("Bahnhofstrasse 1");
        ((TextView) flow.findViewById(R.id.input_phone)).setText("0791112233");
        ((DatePicker) flow.findViewById(R.id.input_birthdate)).updateDate(1990, 2, 15);
        next();
        await(AddPaymentMeanFragment.class);
        // Waits for the app's pending saves of the address before the card is typed, so no late
        // save lands in the middle of the card step.
        StandIns.waitForSaved(app);
        enterCard("12/30");
        next();
        await(OrderOverviewFragment.class);
        // The overview shows 1990, the price the user requested, rather than the product's list
        // price.
        assertTrue(texts().toString(), texts().contains(AppUtils.formatPrice(1990)));
        // Answers the quiz first: without an answer, placing the order only raises the quiz alert,
        // as overviewShowsOrderAndAsksQuizOnce shows.
        flow.findViewById(R.id.action_quiz_positive).performClick();
        placeOrder();
        await(OrderSuccessfulFragment.class);
        assertEquals(Order.Status.PAID, order().getStatus());
        assertEquals("0791112233", order().getBillingAddress().getPhone());
    }

    @Test
    public void productPickedByItsOptions() throws Exception {
        headphones();
        click("White");
        // Picking the option reloads the product; the wait ends only once the option's product
        // name is shown.
        StandIns.waitFor("white product", () -> texts().contains("Headphones white"));
        next();
        await(ShippingSelectionFragment.class);
        // The order holds the product chosen through the options, server id 102.
        assertEquals(102, order().getProduct().getServerId());
    }

    @Test
    public void incompleteAddressIsRefused() throws Exception {
        toAddress();
        // An empty street leaves the billing address incomplete, so Next is refused with a toast.
        fillAddress("");
        next();
        assertEquals(app.getString(R.string.msg_shipping_incomplete), ShadowToast.getTextOfLatestToast());
        assertTrue(current() instanceof ShippingSelectionFragment);
    }

    @Test
    public void addressesSavedOnOrderAndSettingsServeTheNextOrder() throws Exception {
        toNewCard();
        // The address typed in the flow is stored on the order and also copied into the user's
        // settings, which the second order reads.
        assertEquals("Bahnhofstrasse 1", order().getBillingAddress().getStreet());
        assertEquals("Bahnhofstrasse 1", store().getCurrentUser().getSettings().getBillingAddress().getStreet());
        flow.finish();
        // Reopening deal 1 creates a second order; its cards stay collected from headphones().
        flow = open(1);
        StandIns.waitFor("product", () -> !app.hasPendingWork() && texts().contains("Headphones black"));
        next();
        await(AddPaymentMeanFragment.class); // the address step is skipped
        StandIns.waitFor("saved", () -> !app.hasPendingWork() && order().getBillingAddress() != null);
        // Both orders are stored, and the newer one got its billing address from the saved
        // settings without a new entry.
        assertEquals(2, store().getOrders().size());
        assertEquals("Bahnhofstrasse 1", order().getBillingAddress().getStreet());
    }

    @Test
    public void backFromTheNewCardReturnsToTheAddress() throws Exception {
        toNewCard();
        // Back from the new card step returns to the address step rather than leaving the flow.
        flow.onBackPressed();
        await(ShippingSelectionFragment.class);
    }

    @Test
    public void storedPaymentMeanSelectedAfterARotation() throws Exception {
        toStoredCard();
        // Recreating destroys the activity, so flow is read again from the controller before any
        // lookup.
        controller.recreate();
        flow = controller.get();
        await(PaymentSelectionFragment.class);
        // The stored card's row is found by its holder name and clicked.
        click("Anna Keller");
        next();
        await(OrderOverviewFragment.class);
        StandIns.waitForSaved(app);
        // The order carries the stored card, which is identified by the alias set in toStoredCard.
        assertEquals("a1b2c3", order().getPayment().getPaymentMean().getAlias());
    }

    @Test
    public void paymentStepAddsACardBesideTheStoredOne() throws Exception {
        paid = true;
        toStoredCard();
        // With a stored card, the payment step is the selection list with its header rather than
        // the new card form.
        assertTrue(texts().toString(), texts().contains(app.getString(R.string.payment_selection_header)));
        click(app.getString(R.string.action_add_payment_mean));
        await(AddPaymentMeanFragment.class);
        enterCard("12/30");
        next();
        await(OrderOverviewFragment.class);
        // 0086 is the last four digits of the card number that enterCard types.
        assertTrue(texts().toString(), texts().toString().contains("0086"));
        flow.findViewById(R.id.action_quiz_positive).performClick();
        placeOrder();
        await(OrderSuccessfulFragment.class);
        assertEquals(Order.Status.PAID, order().getStatus());
        // The card entered during the order is stored beside the existing one, so two payment
        // means remain.
        StandIns.waitFor("new card stored", () -> store().getPaymentMeans().size() == 2);
    }

    @Test
    public void newCardWithInvalidExpiryOrCvvIsRefused() throws Exception {
        toNewCard();
        // An expiry in a form other than the 12/30 used elsewhere is refused, and the flow stays
        // on the card step.
        enterCard("2030-12");
        next();
        assertEquals(app.getString(R.string.msg_expiry_date_invalid), ShadowToast.getTextOfLatestToast());
        assertTrue(current() instanceof AddPaymentMeanFragment);
        // The expiry is valid now and only the CVV is emptied, so the second toast can only come
        // from the CVV check.
        enterCard("12/30");
        ((TextView) flow.findViewById(R.id.input_cvv)).setText("");
        next();
        assertEquals(app.getString(R.string.msg_cvv_invalid), ShadowToast.getTextOfLatestToast());
        assertTrue(current() instanceof AddPaymentMeanFragment);
    }

    @Test
    public void overviewShowsOrderAndAsksQuizOnce() throws Exception {
        toOverview();
        List<String> texts = texts();
        assertTrue(texts.toString(), texts.contains("Headphones black"));
        // The total is 4990 + 590 = 5580, shown through AppUtils.formatPrice.
        assertTrue(texts.toString(), texts.contains(AppUtils.formatPrice(4990 + 590)));
        assertTrue(texts.toString(), texts.toString().contains("Bahnhofstrasse 1"));
        assertTrue(texts.toString(), texts.toString().contains("0086"));
        placeOrder(); // without an answer
        // Placing the order without a quiz answer only shows the quiz alert, and the overview
        // stays.
        assertTrue(dialogText().contains(app.getString(R.string.quiz_alert_message)));
        assertTrue(current() instanceof OrderOverviewFragment);
    }

    @Test
    public void declinedPaymentReturnsToOverview() throws Exception {
        toOverview();
        flow.findViewById(R.id.action_quiz_positive).performClick();
        placeOrder();
        // paid is still false, so the payment server declines and the app toasts the failure.
        StandIns.waitFor("declined", () -> app.getString(R.string.order_payment_failed).equals(ShadowToast.getTextOfLatestToast()));
        await(OrderOverviewFragment.class);
        // A declined payment leaves the order RESERVED and returns to the overview.
        assertEquals(Order.Status.RESERVED, order().getStatus());
    }

    @Test
    public void paidOrderSucceedsAndSavesCard() throws Exception {
        paid = true;
        toOverview();
        flow.findViewById(R.id.action_quiz_positive).performClick();
        placeOrder();
        await(OrderSuccessfulFragment.class);
        assertEquals(Order.Status.PAID, order().getStatus());
        // The success title embeds the order's server id.
        assertTrue(texts().toString(), texts().contains(app.getString(R.string.title_order_successful, order().getServerId())));
        assertTrue(dialogText().contains(app.getString(R.string.msg_app_rate_dialog)));
        // Kept so the later call can be checked to show no new dialog.
        Dialog prompt = ShadowAlertDialog.getLatestAlertDialog();
        app.updateUi(46860, order()); // a later order's success asks no more
        // assertSame holds only if no new alert dialog was shown after the second success.
        assertSame(prompt, ShadowAlertDialog.getLatestAlertDialog());
        // The card's alias arrives after the success screen, so the test polls until the single
        // stored payment mean has one.
        StandIns.waitFor("card alias", () -> store().getPaymentMeans().size() == 1 && store().getPaymentMeans().get(0).getAlias() != null);
    }

    @Test
    public void freeOrderCompletesWithoutPayment() throws Exception {
        // Deal 2 needs only two codes, and its order skips the payment step entirely.
        collect(2, "CARD2001", "CARD2002");
        flow = open(2);
        await(ShippingSelectionFragment.class);
        fillAddress("Bahnhofstrasse 1");
        // From the address step the free order goes straight to the overview.
        next();
        await(OrderOverviewFragment.class);
        flow.findViewById(R.id.action_quiz_positive).performClick();
        placeOrder();
        await(OrderSuccessfulFragment.class);
        assertEquals(Order.Status.PAID, order().getStatus());
        assertTrue(dialogText().contains(app.getString(R.string.msg_app_rate_dialog)));
        controller.recreate(); // a rotation keeps the success screen and starts no second order
        flow = controller.get();
        await(OrderSuccessfulFragment.class);
        StandIns.waitForSaved(app);
        // Exactly one order is stored, so the recreated success screen placed no second order.
        assertEquals(1, store().getOrders().size());
    }

    // ------------------------------------------------------------------ steps

    private void priceStep() throws Exception {
        // Four codes complete deal 3, the variable-price deal, so openDeal offers the price
        // request instead of refusing.
        collect(3, "CARD3001", "CARD3002", "CARD3003", "CARD3004");
        app.openDeal(loadedDeal(3));
        // Opening this deal shows a dialog first; redeeming it requests the price before any flow
        // starts.
        Dialog dialog = ShadowDialog.getLatestDialog();
        dialog.findViewById(R.id.action_redeem_deal).performClick();
        // peekNextStartedActivity leaves the intent queued, so started() can still take it.
        StandIns.waitFor("price", () -> store().hasValidPrice(3) && shadowOf(app).peekNextStartedActivity() != null); // the flow opens once the app hears of the saved price
        // started() consumes the queued intent and builds the flow from it.
        flow = started();
        await(DealPriceFragment.class);
    }

    private void headphones() throws Exception {
        // Three codes complete deal 1, the headphones deal, which needs a product choice.
        collect(1, "CARD1002", "CARD1003", "CARD1004");
        flow = open(1);
        // The wait needs both no pending work and the default product's name, so the product has
        // fully loaded.
        StandIns.waitFor("product", () -> !app.hasPendingWork() && texts().contains("Headphones black"));
    }

    private void toAddress() throws Exception {
        headphones();
        next();
        await(ShippingSelectionFragment.class);
    }

    /** The payment step, with one card stored (ending in 4242). */
    private void toStoredCard() throws Exception {
        PaymentMean stored = new PaymentMean();
        stored.setAlias("a1b2c3");
        stored.setCardNumberSuffix("4242");
        stored.setHolder("Anna Keller");
        stored.setType(PaymentMean.Type.VISA);
        // The expiry is parsed with the entity's own format, so it matches what the app expects.
        stored.setExpiryDate(PaymentMean.EXPIRY_DATE_FORMAT.parse("12/30"));
        // Stored through the API before the flow opens, so the payment step already lists the
        // card.
        app.getApiClient().addPaymentMean(stored);
        toAddress();
        fillAddress("Bahnhofstrasse 1");
        next();
        await(PaymentSelectionFragment.class);
        // Waits for the order's saves so later reads of order() see the stored address.
        StandIns.waitForSaved(app);
    }

    private void toNewCard() throws Exception {
        toAddress();
        fillAddress("Bahnhofstrasse 1");
        next();
        await(AddPaymentMeanFragment.class);
        // The address saves are waited for so later assertions on order() see the stored billing
        // address.
        StandIns.waitForSaved(app);
    }

    private void toOverview() throws Exception {
        toNewCard();
        enterCard("12/30");
        next();
        await(OrderOverviewFragment.class);
    }

    private void fillAddress(String street) {
        View billing = flow.findViewById(R.id.address_billing);
        ((TextView) billing.findViewById(R.id.text_first_name)).setText("Anna");
        ((TextView) billing.findViewById(R.id.text_last_name)).setText("Keller");
        ((TextView) billing.findViewById(R.id.text_street)).setText(street);
        ((TextView) billing.findViewById(R.id.text_area_code)).setText("8001");
        ((TextView) billing.findViewById(R.id.text_city)).setText("Zürich");
    }

    /**
     * The card number ends in 0086, the suffix the overview tests look for.
     */
    private void enterCard(String expiry) {
        ((TextView) flow.findViewById(R.id.input_card_number)).setText("4900000000000086");
        ((TextView) flow.findViewById(R.id.input_expiry_date)).setText(expiry);
        ((TextView) flow.findViewById(R.id.input_cvv)).setText("123");
    }

    // ------------------------------------------------------------------ helpers

    private MivenoDao store() {
        // The app's data store, which holds the user, the orders, the deals and the payment means
        // checked by the tests.
        return app.getDataStore();
    }

    private Order order() {
        // The newest order is last in the stored list; with no orders, get(-1) throws
        // IndexOutOfBoundsException.
        List<Order> orders = store().getOrders();
        return orders.get(orders.size() - 1);
    }

    /** Gives Anna the deal's missing cards by their codes. */
    private void collect(long deal, String... codes) throws Exception {
        for (String code : codes) {
            // Each code is redeemed through the API client; the calls return before the store has
            // the cards.
            app.getApiClient().redeemCode(code);
        }
        // Polls until no work is pending and the deal's set is complete; a missing or wrong code
        // makes this wait fail.
        StandIns.waitFor("cards", () -> !app.hasPendingWork() && store().hasCompleteSet(store().getDealByServerId(deal)));
    }

    private Deal loadedDeal(long id) throws Exception {
        // Requests the deal's details, then waits until the store reports them loaded.
        app.getApiClient().loadDealDetails(store().getDealByServerId(id));
        StandIns.waitFor("deal details", () -> !app.hasPendingWork() && store().getDealByServerId(id).detailsLoaded());
        // Read from the store again after the wait, so the returned deal reflects the loaded
        // details.
        return store().getDealByServerId(id);
    }

    private OrderFlowActivity open(long deal) throws Exception {
        app.openDeal(loadedDeal(deal));
        return started();
    }

    private OrderFlowActivity started() {
        // getNextStartedActivity removes the intent from the queue, so each started intent is
        // consumed only once.
        Intent intent = shadowOf(app).getNextStartedActivity();
        // The latest toast goes into the message, since a refused deal toasts instead of starting
        // the flow.
        assertNotNull("no activity started: " + ShadowToast.getTextOfLatestToast(), intent);
        assertEquals(OrderFlowActivity.class.getName(), intent.getComponent().getClassName());
        // The flow activity is built from the started intent itself, so it receives whatever the
        // app put into it.
        controller = Robolectric.buildActivity(OrderFlowActivity.class, intent).setup();
        return controller.get();
    }

    private Fragment current() {
        // Each step fragment is looked up under the same tag, so this returns whichever step is
        // showing.
        return flow.getSupportFragmentManager().findFragmentByTag("order_flow_fragment");
    }

    private void await(Class<? extends Fragment> step) throws Exception {
        // The description is built once, before waiting, so it reports the step and toast seen at
        // the start of the wait.
        StandIns.waitFor(step.getSimpleName() + " (now " + current() + ", " + ShadowToast.getTextOfLatestToast() + ")",
                () -> step.isInstance(current()) && current().isResumed());
    }

    /** Taps Next once the step shows it: a step hides it until it can go on (e.g. while its product loads). */
    private void next() throws Exception {
        // The button may not exist yet, so the null check comes before isShown.
        StandIns.waitFor("Next", () -> flow.findViewById(R.id.action_next) != null && flow.findViewById(R.id.action_next).isShown());
        flow.findViewById(R.id.action_next).performClick();
        // Idling runs the work posted by the click, so the next assertion sees its toast or
        // fragment change.
        ShadowLooper.idleMainLooper();
    }

    private void placeOrder() {
        // The start-order control wraps an inner button, and only that inner button takes the
        // click.
        flow.findViewById(R.id.action_start_order).findViewById(R.id.button).performClick();
        ShadowLooper.idleMainLooper();
    }

    private List<String> texts() {
        List<String> texts = new ArrayList<>();
        // Collects every text under the window's decor view, toolbar included.
        StandIns.texts(flow.getWindow().getDecorView(), texts);
        return texts;
    }

    private String dialogText() {
        List<String> texts = new ArrayList<>();
        // Reads the latest alert dialog's own window, which is separate from the activity's
        // window.
        StandIns.texts(ShadowAlertDialog.getLatestAlertDialog().getWindow().getDecorView(), texts);
        // The texts are joined through List.toString, so callers check for substrings across all
        // of them.
        return texts.toString();
    }

    /** Clicks the row that shows the text. */
    private void click(String text) {
        // find searches the whole window for exact, visible text matches.
        View view = find(flow.getWindow().getDecorView(), text);
        assertNotNull(text + " in " + texts(), view);
        // Climbs from the text up to the nearest ancestor with a click listener, usually the list
        // row that holds the text.
        while (!view.hasOnClickListeners()) {
            view = (View) view.getParent();
        }
        view.performClick();
        ShadowLooper.idleMainLooper();
    }

    private static View find(View v, String text) {
        // Needs an exact match and a shown view, so hidden copies of the text are skipped.
        if (v instanceof TextView && text.equals(((TextView) v).getText().toString()) && v.isShown()) return v;
        if (v instanceof ViewGroup) {
            // Depth first, in child order; the first match wins.
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View found = find(((ViewGroup) v).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }
}
