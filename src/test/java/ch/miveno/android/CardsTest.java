/*
 * Robolectric tests of the card list, credit packs, instant prizes, code redemption by camera or
 * typing, and link sharing, run against the API served by StandIns. Each test signs a user in with
 * start, opens a fragment with show, then polls with StandIns.waitFor until background work
 * settles before checking views, the app's data store, toasts, dialogs or started intents. call
 * acts as a second device with a session of its own, so a test can change or read server state
 * apart from the app's session. setUp must run before any helper touches app, and tearDown closes
 * standIns after every test.
 */
package ch.miveno.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.hardware.Camera;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.SurfaceView;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import ch.miveno.android.activity.MainActivity;
import ch.miveno.android.fragment.cards.CardsFragment;
import ch.miveno.android.fragment.cards.CreditFragment;
import ch.miveno.android.fragment.generic.WebViewFragment;
import ch.miveno.android.fragment.more.FindFriendsFragment;
import ch.miveno.android.fragment.more.InstantPrizesFragment;
import ch.miveno.android.fragment.scan.ScanFragment;
import ch.miveno.entities.Card;
import ch.miveno.mediamarkt.android.R;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.client.android.camera.CameraManager;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class CardsTest {

    /**
     * Owns the API that the app and call both talk to; built anew in setUp and closed in tearDown.
     */
    private StandIns standIns;
    private MivenoApplication app;
    /**
     * Set by start, so show, top, type and sharedCode all need start to have run first.
     */
    private MainActivity main;

    @Before
    public void setUp() throws Exception {
        standIns = new StandIns(RuntimeEnvironment.getApplication());
        app = (MivenoApplication) RuntimeEnvironment.getApplication();
    }

    @After
    public void tearDown() {
        // An @After method runs even when the test failed, so what StandIns opened is always
        // released.
        standIns.close();
    }

    @Test
    public void cardsListsOwnCardsWithCountsAndClearsBadge() throws Exception {
        start(false);
        // The counter is set before the fragment opens, so the final assertion shows that showing
        // the list brings getCardCount(false) down to 0.
        app.getPrefs().edit().putInt("new_card_counter", 2).commit();
        final CardsFragment cards = show(CardsFragment.class);
        final RecyclerView list = (RecyclerView) cards.getView().findViewById(android.R.id.list);
        // The adapter count is polled because the cards arrive from the server after the view
        // exists.
        StandIns.waitFor("cards", () -> list.getAdapter().getItemCount() == 3);
        List<String> texts = texts(list);
        assertTrue(texts.toString(), texts.containsAll(Arrays.asList("2x", "3x")));
        // Each entry is deal/number x quantity, so "2/4x3" is three copies of card 4 of deal 2;
        // the TreeSet in cards sorts them as strings.
        assertEquals("[1/1x2, 2/3x1, 2/4x3]", cards(1));
        assertEquals(0, app.getCardCount(false));
    }

    @Test
    public void creditPackRevealsItsCardsThenCloses() throws Exception {
        // A freshly registered account is used, because this test needs a credit that has not been
        // spent.
        start(true);
        final CardsFragment cards = show(CardsFragment.class);
        final View header = cards.getView().findViewById(R.id.credits_header);
        // The header turns visible only once the credits have loaded.
        StandIns.waitFor("credit", () -> header.getVisibility() == View.VISIBLE);
        header.performClick();
        final CreditFragment credit = (CreditFragment) top();
        credit.getView().findViewById(R.id.content).performClick();
        credit.getView().findViewById(R.id.content).performClick(); // a second tap before the answer asks no more
        // The pack fragment removes itself after the last card is shown, so isAdded turning false
        // marks the end.
        StandIns.waitFor("pack done", () -> !credit.isAdded());
        // No log lines under this tag means the pack ran without reporting an error.
        assertTrue(ShadowLog.getLogsForTag("CreditFragment").isEmpty());
        StandIns.waitForSaved(app); // each revealed card is saved by a write of its own
        // The new account's id comes from the store, because a registered account's id is not
        // known ahead of time.
        assertEquals("[2/1x1, 2/2x1]", cards(app.getDataStore().getCurrentUserId()));
        assertEquals(1, app.getDataStore().getInstantPrizeCards().size());
        // Reading the cards through a separate session confirms the server holds them too, not
        // only the local store.
        String onServer = call("carl@example.com", "carl1234", "GET", "users/current/cards");
        assertTrue(onServer, onServer.contains("\"number\":1") && onServer.contains("\"number\":2"));
    }

    @Test
    public void creditUsedElsewhereClosesThePack() throws Exception {
        start(true);
        final CardsFragment cards = show(CardsFragment.class);
        final View header = cards.getView().findViewById(R.id.credits_header);
        StandIns.waitFor("credit", () -> header.getVisibility() == View.VISIBLE);
        // The first "id":digits in the credits JSON is taken as the credit to spend.
        Matcher id = Pattern.compile("\"id\":(\\d+)").matcher(call("carl@example.com", "carl1234", "GET", "users/current/credits"));
        assertTrue(id.find());
        // The credit is deleted from the other session before the tap, so the app's open request
        // finds it already used.
        call("carl@example.com", "carl1234", "DELETE", "users/current/credits/" + id.group(1));
        header.performClick();
        final CreditFragment credit = (CreditFragment) top();
        credit.getView().findViewById(R.id.content).performClick();
        // Both the pack closing and the header hiding are required, so the card list has reloaded
        // its credits too.
        StandIns.waitFor("pack closed", () -> !credit.isAdded()
                && cards.getView().findViewById(R.id.credits_header).getVisibility() == View.GONE);
        // A used credit closes the pack without showing any alert dialog.
        assertEquals(null, ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void instantPrizeOpensItsPage() throws Exception {
        // The other session of the same account redeems the prize code, so the prize list has
        // exactly one row to tap.
        call("anna@example.com", "anna1234", "DELETE", "codes/PRIZE001");
        start(false);
        final InstantPrizesFragment prizes = show(InstantPrizesFragment.class);
        final RecyclerView list = (RecyclerView) prizes.getView().findViewById(android.R.id.list);
        StandIns.waitFor("prizes", () -> list.getChildCount() == 1);
        list.getChildAt(0).performClick();
        // Runs the fragment transaction the tap posted, so the web page fragment is on top before
        // its arguments are read.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        String url = top().getArguments().getString(WebViewFragment.ARG_URL);
        assertTrue(url, url.startsWith(standIns.api.getUrl() + "pages/prize/"));
    }

    @Test
    public void scannedQrCodeIsRedeemedAsCard() throws Exception {
        start(false);
        // A back-facing camera has to be registered before ScanFragment starts, or there is no
        // camera for it to open.
        Camera.CameraInfo back = new Camera.CameraInfo();
        back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        ShadowCamera.addCameraInfo(0, back);
        ScanFragment scan = show(ScanFragment.class);
        SurfaceView surface = (SurfaceView) scan.getView().findViewById(R.id.camera_surface);
        // Emitting a surface change starts the preview; 640x480 is only the surface size.
        shadowOf(surface).getFakeSurfaceHolder().emitSurfaceChanged(PixelFormat.OPAQUE, 640, 480);
        // The camera is read from the fragment's private field through reflection.
        Camera camera = ((CameraManager) ReflectionHelpers.getField(scan, "m_camera")).getCamera();
        // The frame must match the preview size the camera chose, which may differ from the
        // surface size.
        Camera.Size size = camera.getParameters().getPreviewSize();
        shadowOf(camera).invokePreviewCallback(qrFrame("miveno://code/CARD1002", size.width, size.height));
        // The success toast means the decoded link was redeemed as a card.
        StandIns.waitFor("card", () -> app.getString(R.string.code_redeem_success_card).equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(cards(1), cards(1).contains("1/2x1"));
    }

    @Test
    public void typedCodesAreRedeemedOrRefused() throws Exception {
        // Another account redeems CARD1003 first, so the app later gets the answer that someone
        // else used it.
        call("ben@example.com", "ben12345", "DELETE", "codes/CARD1003");
        start(false);
        ScanFragment scan = show(ScanFragment.class);
        // Typed in lower case, yet redeemed as a prize, which opens a web page.
        type(scan, "prize001");
        StandIns.waitFor("prize", () -> top() instanceof WebViewFragment);
        assertEquals(app.getString(R.string.code_redeem_success_instant_prize), ShadowToast.getTextOfLatestToast());
        // Popping the prize page brings the scan fragment back on top.
        main.getSupportFragmentManager().popBackStackImmediate();
        scan = (ScanFragment) top();
        // The same prize code again is refused as already used by this user.
        type(scan, "PRIZE001");
        assertDialog(R.string.code_already_used_by_you);
        // The code is typed with a space, and the refusal names the other account's use, not an
        // unknown code.
        type(scan, "CARD 1003");
        assertDialog(R.string.code_already_used);
        type(scan, "NOSUCH");
        assertDialog(R.string.code_does_not_exist);
        // A link that is not an app code is refused with a toast instead of a dialog.
        app.handleQrCode("https://example.com/CARD1004");
        assertEquals(app.getString(R.string.code_does_not_exist), ShadowToast.getTextOfLatestToast());
        // None of the refused codes left a card of deal 1, number 3, in the store.
        assertTrue(cards(1), !cards(1).contains("1/3x"));
    }

    @Test
    public void inviteSharesTheLinkTheServerMade() throws Exception {
        // The flag is written before the main screen is built, so it starts with it already set.
        app.getPrefs().edit().putBoolean("navigation_drawer_learned", true).commit();
        start(false);
        show(FindFriendsFragment.class);
        // clickMenuItem returns true only if the invite item exists and was handled.
        assertTrue(shadowOf(main).clickMenuItem(R.id.action_invite));
        String code = sharedCode();
        // Redeeming the shared code from another account proves the server made it; an invite
        // carries no card_unit.
        String used = call("ben@example.com", "ben12345", "DELETE", "codes/" + code);
        assertTrue(used, used.contains("\"code\":\"" + code + "\"") && !used.contains("card_unit"));
    }

    @Test
    public void sharedCardGoesWithTheLink() throws Exception {
        start(false);
        final CardsFragment cards = show(CardsFragment.class);
        final RecyclerView list = (RecyclerView) cards.getView().findViewById(android.R.id.list);
        StandIns.waitFor("cards", () -> list.getChildCount() == 3);
        // Tapping a card image opens a dialog of actions; its first item shares the card.
        list.getChildAt(0).findViewById(R.id.image).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        String code = sharedCode();
        String used = call("ben@example.com", "ben12345", "DELETE", "codes/" + code);
        // The code redeemed from the shared link carries the card that was tapped: deal 1, number
        // 1.
        assertTrue(used, used.contains("\"deal_id\":1") && used.contains("\"number\":1"));
    }

    /** Waits for the text the app shares, checks it and gives the code of the link in it. */
    private String sharedCode() throws Exception {
        // peek leaves the intent queued, so the wait does not consume it before it is read.
        StandIns.waitFor("share", () -> {
            Intent next = shadowOf(main).peekNextStartedActivity();
            return next != null && Intent.ACTION_SEND.equals(next.getAction());
        });
        String text = shadowOf(main).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT);
        // The code in the link is LINK followed by six digits.
        Matcher code = Pattern.compile("LINK\\d{6}").matcher(text);
        assertTrue(text, code.find());
        // The whole text must equal the formatted invite message built from the link's URL and
        // that same code.
        assertEquals(app.getString(R.string.msg_send_invite_link, standIns.api.getUrl() + "pages/link/" + code.group(), code.group()), text);
        return code.group();
    }

    private void start(boolean newUser) throws Exception {
        // signIn runs the given login as the welcome screen would.
        StandIns.signIn(app, () -> {
            if (newUser) {
                app.getApiClient().register("carl", "carl@example.com", "carl1234", false);
            } else {
                app.getApiClient().login("anna@example.com", "anna1234");
            }
        });
        // setup drives the activity through create, start and resume.
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The wait lets the data the login triggered finish loading before the test goes on.
        StandIns.waitFor("start", () -> !app.hasPendingWork());
    }

    private <T extends Fragment> T show(Class<T> type) throws Exception {
        T fragment = main.showFragment(type);
        // The class's simple name labels the wait, so a timeout names which fragment never
        // appeared.
        StandIns.waitFor(type.getSimpleName(), () -> fragment.getView() != null && !app.hasPendingWork());
        return fragment;
    }

    private Fragment top() {
        // Idling first commits any pending fragment transaction, so the container holds the
        // fragment now on top.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        return main.getSupportFragmentManager().findFragmentById(R.id.container);
    }

    private void type(ScanFragment scan, String code) {
        // Opens the redeem-code input; then the text is set and IME_ACTION_GO submits it as the
        // keyboard would.
        scan.getView().findViewById(R.id.action_redeem_code).performClick();
        EditText edit = (EditText) scan.getView().findViewById(R.id.edit_text);
        edit.setText(code);
        edit.onEditorAction(EditorInfo.IME_ACTION_GO);
    }

    private void assertDialog(int message) throws Exception {
        // Checking isShowing keeps an earlier, already dismissed dialog from passing the wait.
        StandIns.waitFor("dialog", () -> ShadowAlertDialog.getLatestAlertDialog() != null
                && ShadowAlertDialog.getLatestAlertDialog().isShowing());
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(texts(dialog.getWindow().getDecorView()).contains(app.getString(message)));
        // Confirming dismisses the dialog, and idling afterwards lets the next typed code start
        // with no dialog up.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    private static List<String> texts(View view) {
        List<String> texts = new ArrayList<>();
        StandIns.texts(view, texts);
        return texts;
    }

    /** The user's cards in the app's store, as deal/number x quantity. */
    private String cards(long userId) {
        // A TreeSet gives a stable sorted order, so the string can be compared as a whole, for
        // example "[1/1x2, 2/3x1]".
        TreeSet<String> out = new TreeSet<>();
        for (Card card : app.getDataStore().getCardsForUser(userId)) {
            out.add(card.getDealServerId() + "/" + card.getNumber() + "x" + card.getQuantity());
        }
        return out.toString();
    }

    /** A grey NV21 preview frame with the QR code of the text in its middle, as a camera sends it. */
    private static byte[] qrFrame(String text, int width, int height) throws Exception {
        // The code matrix is asked for at 200x200 pixels.
        BitMatrix qr = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 200, 200);
        // An NV21 frame is a full luminance plane plus half as many chroma bytes: 640x480 gives
        // 307200 + 153600 = 460800 bytes.
        byte[] frame = new byte[width * height * 3 / 2];
        // 128 is the neutral chroma value; the loop below overwrites only the luminance plane, so
        // the chroma stays grey.
        Arrays.fill(frame, (byte) 128);
        // Centres the code: for 640x480 it starts at x 220 and y 140.
        int left = (width - qr.getWidth()) / 2;
        int top = (height - qr.getHeight()) / 2;
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                boolean dark = x >= left && y >= top && x < left + qr.getWidth() && y < top + qr.getHeight() && qr.get(x - left, y - top);
                // Only luminance is written: 0 for a dark module and 255 for everything else,
                // including the border around the code.
                frame[y * width + x] = (byte) (dark ? 0 : 255);
            }
        }
        return frame;
    }

    /** One request of the user's other device: a session of its own, apart from the app's. */
    private String call(String email, String password, String method, String path) throws Exception {
        String login = "{\"email\":\"" + email + "\",\"password\":\"" + password + "\"}";
        // Logs in without a cookie and keeps only name=value from the first Set-Cookie; with no
        // such header, get throws and the test fails.
        String cookie = standIns.send(null, "POST", "sessions", login).headers().firstValue("Set-Cookie").get().split(";")[0];
        // The request carries that cookie and no body, so it runs as the given account but apart
        // from the app's session.
        return standIns.send(cookie, method, path, null).body();
    }
}
