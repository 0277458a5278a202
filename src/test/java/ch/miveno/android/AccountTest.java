/*
 * Runs the account flows that start on the welcome screen, anonymous start, registration, email
 * and Facebook login, upgrade of an anonymous user, logout and renewed login, under Robolectric
 * against the API run by StandIns. setUp registers an update listener that records every token the
 * app dispatches, in order, and tests wait for or check those tokens to learn which request
 * finished. A successful flow ends in openedMain, which polls for the MainActivity intent the app
 * starts and builds that activity; a failed one ends in assertStaysOnTheForm.
 */
package ch.miveno.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.EditText;
import android.os.Looper;
import android.widget.ExpandableListView;

import ch.miveno.android.activity.MainActivity;
import ch.miveno.android.activity.WelcomeActivity;
import ch.miveno.android.fragment.navigation.NavigationListAdapter;
import ch.miveno.android.fragment.scan.ScanFragment;
import ch.miveno.android.fragment.welcome.LoginFragment;
import ch.miveno.android.util.crypto.CredentialStore;
import ch.miveno.entities.User;
import ch.miveno.mediamarkt.android.R;

import com.facebook.AccessToken;
import com.facebook.AccessTokenSource;
import com.facebook.LoginActivity;

import java.io.Serializable;
import java.lang.reflect.Method;
import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.URI;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** The account jobs, from the welcome screen's buttons against the API stand-in. */
@RunWith(RobolectricTestRunner.class)
public class AccountTest {

    /**
     * Created in setUp and closed in tearDown, so each test gets its own.
     */
    private StandIns standIns;
    private MivenoApplication app;
    private WelcomeActivity welcome;
    /** The UI tokens the app dispatched, in order. */
    private final List<Integer> tokens = new CopyOnWriteArrayList<>();

    @Before
    public void setUp() throws Exception {
        standIns = new StandIns(RuntimeEnvironment.getApplication());
        app = (MivenoApplication) RuntimeEnvironment.getApplication();
        // Every token the app reports is recorded, whatever its arguments.
        app.addUpdateListener((token, args) -> tokens.add(token));
        // The welcome screen, whose buttons start every flow below.
        welcome = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
    }

    @After
    public void tearDown() {
        standIns.close();
    }

    @Test
    public void albumButtonRegistersTheDeviceAnonymouslyAndOpensTheAlbum() throws Exception {
        welcome.findViewById(R.id.action_welcome_album).performClick();
        MainActivity main = openedMain();
        // The album button needs no credentials: the device is registered and marked as such in
        // the preferences.
        assertTrue(app.isAnonymous());
        assertTrue(app.getPrefs().getBoolean("anonymous_registered", false));
        assertEquals(3, app.getDataStore().getCurrentUser().getServerId()); // a new user on the stand-in
        // The album is shown once its contents have loaded, so a known entry is polled for.
        waitForText(main, "Headphones");
    }

    @Test
    public void scanButtonOfARegisteredDeviceLogsItInAgainAndOpensTheScanner() throws Exception {
        // Registers the device first, so that the second launch below finds it known.
        welcome.findViewById(R.id.action_welcome_album).performClick();
        openedMain();
        // Only the tokens of the second launch are checked.
        tokens.clear();
        welcome = Robolectric.buildActivity(WelcomeActivity.class).setup().get(); // the launcher again
        welcome.findViewById(R.id.action_welcome_scan).performClick();
        MainActivity main = openedMain();
        assertTrue(tokens.toString(), tokens.contains(46865) && !tokens.contains(31506)); // a session, no new user
        assertEquals(3, app.getDataStore().getCurrentUser().getServerId());
        // The scanner is put in the container asynchronously, so it is polled for.
        StandIns.waitFor("scanner", () -> main.getSupportFragmentManager().findFragmentById(R.id.container) instanceof ScanFragment);
    }

    @Test
    public void registrationCreatesTheUserAndLogsIn() throws Exception {
        // A name makes fillForm open the registration form.
        fillForm(true, "carla", "carla@example.com", "carla123");
        openedMain();
        assertTrue(tokens.contains(31506));
        assertTrue(app.isLoggedIn());
        User user = app.getDataStore().getCurrentUser();
        assertEquals("carla@example.com", user.getEmail());
        assertEquals(3, user.getServerId());
    }

    @Test
    public void registrationWithATakenEmailShowsTheServersMessage() throws Exception {
        fillForm(true, "carla", "anna@example.com", "carla123");
        // Waits for the failure token before the toast is read.
        StandIns.waitFor("register_failed", () -> tokens.contains(46868));
        // The text from the API is put into the app's register_failed message.
        assertEquals(app.getString(R.string.register_failed, "this e-mail address is already registered"),
                ShadowToast.getTextOfLatestToast());
        assertStaysOnTheForm();
    }

    @Test
    public void anEmptyFieldIsRefusedByTheForm() throws Exception {
        fillForm(true, "", "carla@example.com", "carla123");
        // The empty name is refused at once, before anything is sent.
        assertEquals(app.getString(R.string.login_data_invalid), ShadowToast.getTextOfLatestToast());
        Thread.sleep(300);
        // A pause and an idle give a request the chance to start before its absence is checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(tokens.toString(), !tokens.contains(46848)); // no request started
        assertStaysOnTheForm();
    }

    @Test
    public void emailLoginOpensMainAndStoresTheCredentialsEncrypted() throws Exception {
        fillForm(false, null, "ben@example.com", "ben12345");
        openedMain();
        assertTrue(tokens.contains(46865));
        assertTrue(app.isLoggedIn());
        assertEquals(2, app.getDataStore().getCurrentUser().getServerId());
        // Each stored value must be present and must not contain the plain text, yet
        // CredentialStore, with the device identifier, must give the plain text back.
        for (String[] stored : new String[][]{{"last_username", "ben@example.com"}, {"last_password", "ben12345"}}) {
            String raw = app.getPrefs().getString(stored[0], "");
            assertTrue(stored[0], raw.length() > 0 && !raw.contains(stored[1]));
            assertEquals(stored[1], CredentialStore.load(app.getPrefs(), app.getDeviceIdentifier(), stored[0]));
        }
    }

    @Test
    public void wrongPasswordShowsLoginFailedOnTheForm() throws Exception {
        fillForm(false, null, "ben@example.com", "wrong-one");
        // Waits for the failure token before the toast is read.
        StandIns.waitFor("login_failed", () -> tokens.contains(46867));
        assertEquals(app.getString(R.string.login_failed), ShadowToast.getTextOfLatestToast());
        assertStaysOnTheForm();
    }

    @Test
    public void facebookLoginOfAnUnknownAccountRegistersIt() throws Exception {
        // Opens the login form first; its Facebook button starts the SDK's login screen.
        welcome.findViewById(R.id.action_login).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        welcome.findViewById(R.id.action_fb_login).performClick();
        shadowOf(Looper.getMainLooper()).idle(); // the session reports OPENING while the login screen shows
        returnFacebookToken(welcome, "fb-token-carla");
        // the stand-in answers 14 to the session, then asks to confirm the new account
        StandIns.waitFor("confirmation", () -> ShadowAlertDialog.getLatestAlertDialog() != null);
        ((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // OK on the confirmation registers the account and opens the main screen.
        openedMain();
        assertTrue(tokens.contains(31506));
        assertTrue(app.isLoggedIn());
        assertEquals(3, app.getDataStore().getCurrentUser().getServerId());
        // The Facebook token is kept encrypted in the same way as email and password.
        assertEquals("fb-token-carla", CredentialStore.load(app.getPrefs(), app.getDeviceIdentifier(), "last_fb_token"));
    }

    @Test
    public void anonymousUserRegistersThroughALoginRequiredDrawerItem() throws Exception {
        welcome.findViewById(R.id.action_welcome_album).performClick();
        MainActivity main = openedMain();
        // The friends item needs a login, so an anonymous user is sent to the welcome screen
        // instead.
        clickDrawerItem(main, R.string.nav_friends);
        Intent upgrade = shadowOf(app).getNextStartedActivity();
        // The welcome intent carries the upgrade extra, and the next welcome screen is built from
        // it.
        assertTrue(upgrade.getBooleanExtra(WelcomeActivity.ANON_UPGRADE_EXTRA, false));
        welcome = Robolectric.buildActivity(WelcomeActivity.class, upgrade).setup().get();
        welcome.findViewById(R.id.action_register).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The fields are filled here rather than through fillForm, because the registration form
        // must be opened on the upgrade's welcome screen.
        fill(R.id.input_name, "dora");
        fill(R.id.input_email, "dora@example.com");
        fill(R.id.input_password, "dora1234");
        welcome.findViewById(R.id.action_login).performClick();
        openedMain();
        assertTrue(app.isLoggedIn());
        User user = app.getDataStore().getCurrentUser();
        assertEquals(3, user.getServerId()); // the anonymous user itself (PUT users/3)
        assertEquals("dora@example.com", user.getEmail());
    }

    @Test
    public void logoutConfirmsEndsTheSessionAndReturnsToWelcome() throws Exception {
        fillForm(false, null, "anna@example.com", "anna1234");
        MainActivity main = openedMain();
        clickDrawerItem(main, R.string.nav_logout);
        // The logout item asks first; its question is read from the dialog's views.
        AlertDialog confirm = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        List<String> texts = new ArrayList<>();
        StandIns.texts(confirm.getWindow().getDecorView(), texts);
        assertTrue(texts.toString(), texts.contains(app.getString(R.string.msg_confirm_logout)));
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Waits for the logout token before checking what was cleared.
        StandIns.waitFor("logout", () -> tokens.contains(46869));
        // After logout the welcome screen is started, the session and stored username are gone,
        // and no cookie is left for the API's address.
        assertEquals(WelcomeActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        assertTrue(!app.hasSession());
        assertNull(app.getPrefs().getString("last_username", null));
        CookieManager cookies = (CookieManager) CookieHandler.getDefault();
        assertEquals(0, cookies.getCookieStore().get(URI.create(app.getString(R.string.api_url))).size());
    }

    @Test
    public void expiredSessionLogsInWithTheStoredCredentialsAndReplays() throws Exception {
        fillForm(false, null, "anna@example.com", "anna1234");
        openedMain();
        // Waits until the app has finished its pending work before the sessions are expired.
        StandIns.waitFor("user data", () -> !app.hasPendingWork());
        // Every session the API knows becomes invalid, including the app's.
        standIns.api.expireSessions();
        app.onCreate(); // the next start: credentials come from the encrypted store
        // The listener is added again after onCreate, and older tokens are cleared, so only the
        // new start counts.
        app.addUpdateListener((token, args) -> tokens.add(token));
        tokens.clear();
        // Built with no intent, so the credentials must come from the encrypted store.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        StandIns.waitFor("new login", () -> tokens.contains(46865));
        // The user's name shows up once the renewed login has loaded the user data.
        waitForText(main, "anna");
        assertTrue(app.isLoggedIn());
    }

    // ------------------------------------------------------------------ helpers

    /** Opens the login form from the welcome screen, fills it and sends it. */
    private void fillForm(boolean register, String name, String email, String password) {
        // The register or login button opens the same LoginFragment, and idling puts it in place
        // before its fields are looked up; a null name skips the name field, and action_login
        // sends the form in both modes.
        welcome.findViewById(register ? R.id.action_register : R.id.action_login).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        if (name != null) fill(R.id.input_name, name);
        fill(R.id.input_email, email);
        fill(R.id.input_password, password);
        welcome.findViewById(R.id.action_login).performClick();
    }

    private void fill(int id, String text) {
        ((EditText) welcome.findViewById(id)).setText(text);
    }

    private void assertStaysOnTheForm() {
        // The form must still be shown and the welcome screen not finishing.
        assertTrue(welcome.getSupportFragmentManager().findFragmentById(android.R.id.content) instanceof LoginFragment);
        assertTrue(!welcome.isFinishing());
        // Drains every started intent and fails if any of them is for MainActivity.
        for (Intent next; (next = shadowOf(app).getNextStartedActivity()) != null; ) {
            assertNotEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        }
    }

    /** Waits for the app to open MainActivity and starts it. */
    private MainActivity openedMain() throws Exception {
        // A one-element array lets the lambda hand back the intent it found.
        final Intent[] next = new Intent[1];
        StandIns.waitFor("MainActivity", () -> {
            // Each poll takes one started intent; those for other activities are dropped.
            Intent i = shadowOf(app).getNextStartedActivity();
            if (i != null && i.getComponent().getClassName().equals(MainActivity.class.getName())) next[0] = i;
            return next[0] != null;
        });
        return Robolectric.buildActivity(MainActivity.class, next[0]).setup().get();
    }

    private static void waitForText(Activity activity, String text) throws Exception {
        StandIns.waitFor(text, () -> {
            List<String> texts = new ArrayList<>();
            StandIns.texts(activity.getWindow().getDecorView(), texts);
            // Also matches a text that is only part of a longer one, through the joined list.
            return texts.contains(text) || texts.toString().contains(text);
        });
    }

    private static void clickDrawerItem(MainActivity main, int text) {
        ExpandableListView list = (ExpandableListView) main.getNavigationDrawer().getView(); // the fragment's view takes the tag's id
        // Unlike open in the screen tests, the click passes a freshly built group view, the raw
        // group index as position and the group id; only the first match is clicked.
        NavigationListAdapter adapter = (NavigationListAdapter) list.getExpandableListAdapter();
        for (int i = 0; i < adapter.getGroupCount(); i++) {
            if (adapter.getGroup(i).getTextId() == text) {
                list.performItemClick(adapter.getGroupView(i, false, null, list), i, adapter.getGroupId(i));
                // Idles so the item's action, a fragment, a dialog or a started activity, is in
                // place when the caller checks it.
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        }
        // No group with that text fails the test with the item's string.
        throw new AssertionError("no drawer item " + main.getString(text));
    }

    /** Hands the Facebook login screen's result back to the activity, as the SDK's LoginActivity returns it. */
    private static void returnFacebookToken(Activity activity, String token) throws Exception {
        // Takes the intent the Facebook button started for a result and checks it targets the
        // SDK's LoginActivity.
        ShadowActivity.IntentForResult login = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(LoginActivity.class.getName(), login.intent.getComponent().getClassName());
        Serializable request = login.intent.getSerializableExtra("request");
        // The token is valid for an hour from now, 3600000 ms, and carries the profile and email
        // permissions.
        AccessToken accessToken = AccessToken.createFromExistingAccessToken(token, new Date(System.currentTimeMillis() + 3600000),
                new Date(), AccessTokenSource.WEB_VIEW, Arrays.asList("public_profile", "email"));
        // The SDK's result type is built through its non-public factory, reached by reflection
        // with the request taken from the intent.
        Method tokenResult = Class.forName("com.facebook.AuthorizationClient$Result")
                .getDeclaredMethod("createTokenResult", request.getClass(), AccessToken.class);
        tokenResult.setAccessible(true);
        Intent data = new Intent().putExtra("com.facebook.LoginActivity:Result", (Serializable) tokenResult.invoke(null, request, accessToken));
        // Delivers the result as RESULT_OK, as if the login screen had closed with the token.
        shadowOf(activity).receiveResult(login.intent, Activity.RESULT_OK, data);
    }
}
