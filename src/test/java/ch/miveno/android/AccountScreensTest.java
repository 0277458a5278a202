/*
 * Drives the drawer screens of MainActivity under Robolectric while the app talks to the API run
 * by StandIns, and checks both what the screens show and what the API stored. Each test reaches
 * its screen through open, which clicks the drawer group whose NavigationItem text id matches and
 * idles the main looper so the new fragment sits in the container. Changes made outside the app go
 * through session and call, which log in with a cookie of their own. The app's answers arrive
 * asynchronously, so results are polled with StandIns.waitFor or waitForTexts rather than read at
 * once.
 */
package ch.miveno.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.TextView;

import ch.miveno.android.activity.MainActivity;
import ch.miveno.android.activity.WelcomeActivity;
import ch.miveno.android.fragment.navigation.NavigationItem;
import ch.miveno.android.fragment.trade.TradeFragment;
import ch.miveno.mediamarkt.android.R;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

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
import org.robolectric.shadows.ShadowToast;

/** The account screens of the drawer: notifications, settings, user settings, payment means, orders. */
@RunWith(RobolectricTestRunner.class)
public class AccountScreensTest {

    /**
     * Parses response bodies in call.
     */
    private final ObjectMapper mapper = new ObjectMapper();
    /**
     * Created in setUp and closed in tearDown, so each test gets its own.
     */
    private StandIns standIns;
    private MivenoApplication app;
    private MainActivity main;

    @Before
    public void setUp() throws Exception {
        standIns = new StandIns(RuntimeEnvironment.getApplication());
        app = (MivenoApplication) RuntimeEnvironment.getApplication();
        // Signs the app's own ApiClient in through the given login call; the sessions the tests
        // open for checking are separate from it.
        StandIns.signIn(app, () -> app.getApiClient().login("anna@example.com", "anna1234"));
        // a user who has opened the drawer before: it starts closed
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("navigation_drawer_learned", true).commit();
        // Runs only after the sign-in and the drawer preference are in place, so MainActivity
        // finds both when it is built.
        startMain();
    }

    @After
    public void tearDown() {
        standIns.close();
    }

    @Test
    public void notificationsNewestFirstAreSeenAndLeadToTheirScreen() throws Exception {
        // A second user sends two trades to user 1 with his own cookie; the pause of just over a
        // second puts the two posts apart in time, so their order in the list is fixed.
        String ben = session("ben@example.com", "ben12345");
        call(ben, "POST", "trades", "{\"to_user\":{\"id\":1},\"state\":\"sent\",\"trade_cards\":[{\"deal_id\":1,\"number\":4}]}");
        Thread.sleep(1100);
        call(ben, "POST", "trades", "{\"to_user\":{\"id\":1},\"state\":\"accepted\",\"trade_cards\":[{\"deal_id\":1,\"number\":3}]}");
        // Loading is started by hand; once both notifications are in and unseen, the drawer badge
        // reads 2.
        app.getApiClient().loadAllNotifications();
        StandIns.waitFor("badge", () -> "2".equals(badge(R.string.nav_notifications)));

        Fragment list = open(R.string.nav_notifications);
        // Waits for the older notification's text; the accepted trade's text must then stand
        // before it, newest first.
        List<String> texts = waitForTexts(list.getView(), "ben offers you a trade.");
        assertTrue(texts.toString(), texts.indexOf("ben sent you a card.") < texts.indexOf("ben offers you a trade."));
        // Showing the list marks the notifications as seen: the badge disappears (badge returns
        // null) and the first "seen" field found in the API's answer is true.
        StandIns.waitFor("badge gone", () -> badge(R.string.nav_notifications) == null);
        assertTrue(call(anna(), "GET", "notifications", null).findValue("seen").asBoolean());

        row(list.getView(), "ben offers you a trade.").performClick();
        // The click only schedules the fragment change; idling the looper lets it run before the
        // container is checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(current() instanceof TradeFragment.Tabs);
    }

    @Test
    public void settingsAreSavedAndComeBackAfterRestart() throws Exception {
        View form = open(R.string.nav_settings).getView();
        View billing = form.findViewById(R.id.address_billing);
        // Fills first name, last name, street, area code and city of the billing block.
        fill(billing, "Anna", "Keller", "Seestrasse 1", "8000", "Zurich");
        ((EditText) form.findViewById(R.id.input_phone)).setText("0441234567");
        ((CompoundButton) form.findViewById(R.id.switch_billing_is_shipping)).setChecked(false);
        fill(form.findViewById(R.id.address_shipping), "Anna", "Keller", "Bergweg 2", "3000", "Bern");
        shadowOf(main).clickMenuItem(R.id.action_save);
        // The toast is the only sign that the save went through, so it is polled for.
        StandIns.waitFor("saved", () -> main.getString(R.string.msg_user_settings_updated).equals(ShadowToast.getTextOfLatestToast()));
        JsonNode stored = call(anna(), "GET", "users/current/settings", null).get("settings");
        assertEquals("Seestrasse 1", stored.path("billing_address").path("street").asText());
        assertEquals("0441234567", stored.path("billing_address").path("phone").asText());
        assertEquals("Bergweg 2", stored.path("shipping_address").path("street").asText());
        assertFalse(stored.path("use_billing_address_as_shipping_address").asBoolean());

        // A new onCreate, the launcher activity and a fresh MainActivity together play a restart
        // of the app.
        app.onCreate(); // the next start of the app
        Robolectric.buildActivity(WelcomeActivity.class).setup();
        startMain();
        View again = open(R.string.nav_settings).getView();
        // The form is filled once the settings have loaded, so the street is polled for before the
        // other fields are read.
        StandIns.waitFor("settings", () -> "Seestrasse 1".equals(text(again.findViewById(R.id.address_billing), R.id.text_street)));
        assertEquals("Bergweg 2", text(again.findViewById(R.id.address_shipping), R.id.text_street));
        assertEquals("0441234567", text(again, R.id.input_phone));
        assertFalse(((CompoundButton) again.findViewById(R.id.switch_billing_is_shipping)).isChecked());
    }

    @Test
    public void incompleteAddressIsNotSaved() throws Exception {
        View form = open(R.string.nav_settings).getView();
        // Only the area code is empty; that alone makes the form refuse to save.
        fill(form.findViewById(R.id.address_billing), "Anna", "Keller", "Seestrasse 1", "", "Zurich");
        shadowOf(main).clickMenuItem(R.id.action_save);
        shadowOf(Looper.getMainLooper()).idle();
        // The refusal is shown at once after idling, without a request.
        assertEquals(main.getString(R.string.msg_shipping_incomplete), ShadowToast.getTextOfLatestToast());
        // An absence cannot be polled for, so a fixed pause gives any stray request time to reach
        // the API before the stored billing address is checked for a street.
        Thread.sleep(300);
        assertFalse(call(anna(), "GET", "users/current/settings", null).get("settings").path("billing_address").has("street"));
    }

    @Test
    public void userSettingsSaveNameEmailAndPassword() throws Exception {
        View form = open(R.string.nav_user_settings).getView();
        ((EditText) form.findViewById(R.id.settings_name_input)).setText("annak");
        ((EditText) form.findViewById(R.id.settings_email_input)).setText("anna.keller@example.com");
        shadowOf(main).clickMenuItem(R.id.action_save);
        // Changing the email asks for confirmation before anything is sent.
        confirm(R.string.msg_confirm_change_email);
        StandIns.waitFor("saved", () -> main.getString(R.string.msg_user_updated).equals(ShadowToast.getTextOfLatestToast()));

        // The password form replaces the user settings in the container, so its fields are read
        // from current().
        form.findViewById(R.id.change_password_action).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        View password = current().getView();
        ((EditText) password.findViewById(R.id.settings_pwd_input)).setText("secret99");
        ((EditText) password.findViewById(R.id.settings_pwd_repeat_input)).setText("secret99");
        shadowOf(main).clickMenuItem(R.id.action_save);
        // Polls a fresh login with the new email and password until it answers 200, which shows
        // both changes reached the API.
        StandIns.waitFor("new password", () -> standIns.send(null, "POST", "sessions",
                "{\"email\":\"anna.keller@example.com\",\"password\":\"secret99\"}").statusCode() == 200);
        // The name is read through a session opened with the new credentials.
        JsonNode user = call(session("anna.keller@example.com", "secret99"), "GET", "users/current", null).get("user");
        assertEquals("annak", user.get("username").asText());
    }

    @Test
    public void refusedEmailAndUnequalPasswordsShowTheirMessages() throws Exception {
        View form = open(R.string.nav_user_settings).getView();
        ((EditText) form.findViewById(R.id.settings_email_input)).setText("anna at example");
        shadowOf(main).clickMenuItem(R.id.action_save);
        confirm(R.string.msg_confirm_change_email);
        // The API refuses the malformed email and the app shows its message in a dialog, whose
        // texts are polled for.
        StandIns.waitFor("refusal", () -> ShadowAlertDialog.getLatestAlertDialog() != null
                && dialogTexts().contains(main.getString(R.string.msg_invalid_email)));
        // The refused change leaves the stored email as it was.
        assertEquals("anna@example.com", call(anna(), "GET", "users/current", null).get("user").get("email").asText());

        form.findViewById(R.id.change_password_action).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        View password = current().getView();
        ((EditText) password.findViewById(R.id.settings_pwd_input)).setText("secret99");
        ((EditText) password.findViewById(R.id.settings_pwd_repeat_input)).setText("secret98");
        // Unequal passwords are refused on the device: the toast is there right after idling.
        shadowOf(main).clickMenuItem(R.id.action_save);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(main.getString(R.string.msg_passwords_not_equal), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void paymentMeansShowCardsAndRemoveOne() throws Exception {
        // The card is stored through the API, so the app learns of it only by loading the list.
        call(anna(), "POST", "paymentMeans", "{\"alias\":\"A1\",\"card_number_suffix\":\"4242\",\"expiry_date\":\"2028-09-01\","
                + "\"holder\":\"Anna Keller\",\"type\":\"visa\"}");
        Fragment list = open(R.string.nav_payment_means);
        List<String> texts = waitForTexts(list.getView(), "Anna Keller");
        // The row shows the suffix behind four stars, a tab and the expiry as month/year:
        // 2028-09-01 becomes 09/28.
        assertTrue(texts.toString(), texts.contains("**** 4242\t09/28"));
        View card = row(list.getView(), "Anna Keller");
        // The icon must come from the drawable for the card type visa.
        assertEquals(R.drawable.visa, shadowOf(((ImageView) card.findViewById(R.id.icon)).getDrawable()).getCreatedFromResId());

        card.performClick();
        // The delete question carries the holder's name as its format argument.
        confirm(R.string.msg_confirm_delete_payment_mean, "Anna Keller");
        // Waits for the app's own data store to drop the card, then checks the API holds none
        // either.
        StandIns.waitFor("removed", () -> app.getDataStore().getPaymentMeans().isEmpty());
        assertEquals(0, call(anna(), "GET", "paymentMeans", null).get("paymentMeans").size());
    }

    @Test
    public void ordersShowTheirStatus() throws Exception {
        String anna = anna();
        // Both requests go through the API with the user's cookie before the orders screen is
        // opened.
        call(anna, "POST", "deals/3/dealPrices", "{}");
        call(anna, "POST", "orders", "{\"product_id\":301}");
        List<String> texts = waitForTexts(open(R.string.nav_orders).getView(), "Shooter game");
        // The order's row shows its status and its price as text.
        assertTrue(texts.toString(), texts.contains("Reserved"));
        assertTrue(texts.toString(), texts.contains("CHF 59.90"));
    }

    private String anna() throws Exception {
        // Logs in anew on every call, so each caller gets a fresh cookie apart from the app's.
        return session("anna@example.com", "anna1234");
    }

    /** The badge of the drawer item, or null while it is hidden. */
    private String badge(int textId) {
        // Only the rows the list has laid out are searched; a row matches when its text1 equals
        // the string for textId. A hidden badge, whether gone or invisible, gives null, and no
        // matching row fails the test.
        ExpandableListView list = (ExpandableListView) main.getNavigationDrawer().getView();
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView text = (TextView) list.getChildAt(i).findViewById(android.R.id.text1);
            TextView badge = (TextView) list.getChildAt(i).findViewById(R.id.text_badge);
            if (text != null && main.getString(textId).equals(text.getText().toString())) {
                return badge.getVisibility() == View.VISIBLE ? badge.getText().toString() : null;
            }
        }
        throw new AssertionError("no drawer row " + main.getString(textId));
    }

    private static void fill(View address, String first, String last, String street, String code, String city) {
        // Ids and values are paired by index, in the order of the parameters.
        int[] ids = {R.id.text_first_name, R.id.text_last_name, R.id.text_street, R.id.text_area_code, R.id.text_city};
        String[] values = {first, last, street, code, city};
        for (int i = 0; i < ids.length; i++) ((EditText) address.findViewById(ids[i])).setText(values[i]);
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    private static List<String> dialogTexts() {
        List<String> texts = new ArrayList<>();
        // Reads the newest dialog; a dialog must already be showing.
        StandIns.texts(ShadowAlertDialog.getLatestAlertDialog().getWindow().getDecorView(), texts);
        return texts;
    }

    /** Answers the dialog that asks the question with OK. */
    private void confirm(int question, Object... args) {
        // Idling first lets the dialog posted by the click appear; the question is formatted with
        // args before comparing.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(dialogTexts().toString(), dialogTexts().contains(main.getString(question, args)));
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Idles again so the work started by OK runs before the caller goes on.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private Fragment current() {
        // The fragment shown in the main container, or null while none is there.
        return main.getSupportFragmentManager().findFragmentById(R.id.container);
    }

    /** Starts the main screen as the app does for a stored session. */
    private void startMain() throws Exception {
        Intent next = null;
        // Drains every started intent and keeps the last one for MainActivity; the others are
        // dropped, and next stays null if there was none.
        for (Intent i; (i = shadowOf(app).getNextStartedActivity()) != null; ) {
            if (MainActivity.class.getName().equals(i.getComponent().getClassName())) next = i;
        }
        main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        // Lets the activity's posted work run before the test touches it.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Selects the drawer item with the text and returns the fragment it shows. */
    private Fragment open(int textId) {
        ExpandableListView list = (ExpandableListView) main.getNavigationDrawer().getView();
        ExpandableListAdapter items = list.getExpandableListAdapter();
        // Every group whose text id matches is clicked, at its flat position in the list; if none
        // matches, whatever is already in the container is returned.
        for (int i = 0; i < items.getGroupCount(); i++) {
            if (((NavigationItem) items.getGroup(i)).getTextId() == textId) {
                list.performItemClick(null, list.getFlatListPosition(ExpandableListView.getPackedPositionForGroup(i)), i);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
        return current();
    }

    /** The list row that shows the text. */
    private static View row(View view, String text) {
        // Depth-first search for a TextView with exactly this text; from there it climbs until the
        // parent is the RecyclerView, giving the whole item view, or null if no view has the text.
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
            while (!(view.getParent() instanceof RecyclerView)) view = (View) view.getParent();
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = row(((ViewGroup) view).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    private static List<String> waitForTexts(View view, String wanted) throws Exception {
        List<String> texts = new ArrayList<>();
        // The same list is cleared on each poll, so it ends with the snapshot that contained the
        // wanted text, which callers use to check order.
        StandIns.waitFor(wanted, () -> {
            texts.clear();
            StandIns.texts(view, texts);
            return texts.contains(wanted);
        });
        return texts;
    }

    /** Logs in at the API stand-in as another client would (with no share in the app's cookies). */
    private String session(String email, String password) throws Exception {
        // Sends no cookie, so the login is independent of any session the app holds.
        HttpResponse<String> reply = standIns.send(null, "POST", "sessions", "{\"email\":\"" + email + "\",\"password\":\"" + password + "\"}");
        assertEquals(reply.body(), 200, reply.statusCode());
        // Keeps the cookie's name=value part before the first semicolon, as a request header would
        // carry it.
        return reply.headers().firstValue("Set-Cookie").get().split(";")[0];
    }

    private JsonNode call(String cookie, String method, String path, String json) throws Exception {
        HttpResponse<String> reply = standIns.send(cookie, method, path, json);
        // The response body is used as the failure message, so a refusal from the API shows its
        // reason.
        assertEquals(reply.body(), 200, reply.statusCode());
        return mapper.readTree(reply.body());
    }
}
