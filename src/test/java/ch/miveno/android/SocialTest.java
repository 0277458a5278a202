/*
 * Exercises the social screens of MainActivity under Robolectric against the API server run by
 * StandIns. It covers friend lists and requests, user search, profiles, the profile picture upload
 * and card trades. Each test acts through the app's fragments as one signed-in user, and through
 * call() as other users with sessions of their own. It then checks both the screens and the
 * server's state. until() polls conditions through StandIns.waitFor, and the lookups top(), row()
 * and tab() wait themselves before returning. login() builds a fresh MainActivity and stores it in
 * main and controller, which the later helpers read.
 */
package ch.miveno.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcel;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import ch.miveno.android.activity.MainActivity;
import ch.miveno.android.fragment.cards.CardsFragment;
import ch.miveno.android.fragment.more.FindFriendsFragment;
import ch.miveno.android.fragment.more.FriendsListFragment;
import ch.miveno.android.fragment.more.ProfileFragment;
import ch.miveno.android.fragment.more.SearchUserFragment;
import ch.miveno.android.fragment.trade.TradeFragment;
import ch.miveno.mediamarkt.android.R;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import javax.imageio.ImageIO;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * Friends, friend requests, find friends, profiles, the profile picture and trades, as anna
 * (id 1) on the app's screens; ben (id 2, her friend) and dora (id 3, registered here) act
 * through the API stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class SocialTest {

    /**
     * Holds the picture files the upload tests write; JUnit deletes the folder after each test.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private StandIns standIns;
    /**
     * Set in setUp from Robolectric's application for this test.
     */
    private MivenoApplication app;
    /**
     * Set by login() and replaced after a rotation or restart; sendFirstCardToBen treats null as
     * not yet logged in.
     */
    private MainActivity main;
    private ActivityController<MainActivity> controller;

    @Before
    public void setUp() throws Exception {
        app = (MivenoApplication) RuntimeEnvironment.getApplication();
        // Only the API server is needed here, so no payment server is passed.
        standIns = new StandIns(app);
        // Registers user 3 without a session cookie before each test, so that user exists next to
        // the seeded users 1 and 2.
        standIns.send(null, "POST", "users", "{\"username\":\"dora\",\"email\":\"dora@example.com\",\"password\":\"dora1234\"}");
    }

    @After
    public void tearDown() {
        standIns.close();
    }

    @Test
    public void friendsListCountsRequestsAndSearchesLocally() throws Exception {
        // The request to user 1 exists before login, so the friends list loads it on its first
        // show.
        call("dora", "POST", "users/current/friendRequests", "{\"addressee_id\":1}");
        final FriendsListFragment friends = login().showFragment(FriendsListFragment.class);
        until(() -> shows(friends, "ben") && main.findViewById(R.id.friend_requests_header).isShown());
        // The requests header counts the single pending request.
        assertTrue(shows(main.findViewById(R.id.friend_requests_header), "1"));

        // Selecting the search menu item opens the search field the list filters by.
        friends.onOptionsItemSelected(new RoboMenuItem(R.id.action_search));
        EditText search = (EditText) main.findViewById(R.id.edit_text);
        // The typed text filters the loaded list: "dor" hides the friend's row, and upper-case
        // "BE" brings it back, so the match ignores case.
        search.setText("dor");
        until(() -> !shows(friends, "ben"));
        search.setText("BE");
        until(() -> shows(friends, "ben"));
    }

    @Test
    public void acceptingARequestMakesAFriendAndNotifiesTheSender() throws Exception {
        call("dora", "POST", "users/current/friendRequests", "{\"addressee_id\":1}");
        final Fragment requests = openRequests();
        // The add action on a request row accepts it.
        row(requests, "dora").findViewById(R.id.action_add).performClick();
        // Polls the server from the sender's side until the friendship with user 1 exists.
        until(() -> call("dora", "GET", "users/current/friendships", null).toString().contains("\"friend_id\":1"));
        until(() -> !shows(requests, "dora"));
        // The sender has received a notification with code 22.
        assertTrue(call("dora", "GET", "notifications", null).toString().contains("\"code\":22"));

        // Going back to the friends list must now show the new friend beside the existing one.
        main.getSupportFragmentManager().popBackStackImmediate();
        final Fragment friends = top(FriendsListFragment.class);
        until(() -> shows(friends, "dora") && shows(friends, "ben"));
    }

    @Test
    public void decliningARequestDeletesIt() throws Exception {
        call("dora", "POST", "users/current/friendRequests", "{\"addressee_id\":1}");
        final Fragment requests = openRequests();
        // Declining leaves the server with no request and no friendship, and the screen shows its
        // empty message.
        row(requests, "dora").findViewById(R.id.action_decline).performClick();
        until(() -> shows(requests, app.getString(R.string.find_friends_empty)));
        assertEquals("[]", call("dora", "GET", "users/current/friendRequests", null).get("friendRequests").toString());
        assertTrue(call("dora", "GET", "users/current/friendships", null).get("friendships").isEmpty());
    }

    @Test
    public void findFriendsSearchesUsersAndSendsARequest() throws Exception {
        // Logs in as user 3, who has no friends yet, so find friends and search start empty.
        login("dora@example.com", "dora1234").showFragment(FriendsListFragment.class);
        top(FriendsListFragment.class).onOptionsItemSelected(new RoboMenuItem(R.id.action_add));
        top(FindFriendsFragment.class).onOptionsItemSelected(new RoboMenuItem(R.id.action_search));
        final Fragment search = top(SearchUserFragment.class);
        // Pausing and resuming keeps the same search fragment instance on top.
        controller.pause().resume(); // back from the background: the search stays open
        assertTrue(search == top(SearchUserFragment.class));
        until(() -> main.findViewById(R.id.edit_text) != null);
        EditText text = (EditText) main.findViewById(R.id.edit_text);
        text.setText("nobody");
        // A name that matches no user shows the empty list message.
        until(() -> shows(search, app.getString(R.string.msg_empty_list)));
        text.setText("ann"); // a user with a picture
        row(search, "anna").findViewById(R.id.action_add).performClick();
        // The request reaches user 1, so user 1's pending requests now list user 3.
        until(() -> call("anna", "GET", "users/current/friendRequests", null).toString().contains("dora"));
    }

    @Test
    public void profileShowsTheUserAndRemovesAndAddsAFriend() throws Exception {
        // The profile is first shown for the registered user, then that user logs out before user
        // 1 logs in.
        final ProfileFragment registered = login("dora@example.com", "dora1234").showFragment(ProfileFragment.class);
        until(() -> shows(registered, "dora"));
        app.getApiClient().logout();
        // Waits until the store has no current user, so the next login starts from a signed-out
        // state.
        until(() -> app.getDataStore().getCurrentUser() == null);
        final ProfileFragment own = login().showFragment(ProfileFragment.class);
        // pictureShown(null) accepts any loaded picture for user 1's own profile.
        until(() -> shows(own, "anna") && shows(own, app.getString(R.string.profile_tab_friends)) && pictureShown(null));
        assertTrue(shows(own, app.getString(R.string.profile_tab_cards)));
        assertTrue(shows(own, app.getString(R.string.edit_profile)));

        main.showFragment(FriendsListFragment.class);
        // Tapping the friend's row opens that friend's profile on top.
        row(top(FriendsListFragment.class), "ben").performClick();
        final Fragment ben = top(ProfileFragment.class);
        // ben != own makes sure a new profile fragment replaced user 1's own.
        until(() -> ben != own && shows(ben, app.getString(R.string.action_remove_friend)));
        // The friend button toggles: the first tap removes the friendship on the server.
        ben.getView().findViewById(R.id.action_friend).performClick();
        until(() -> shows(ben, app.getString(R.string.action_add_friend)));
        assertTrue(call("ben", "GET", "users/current/friendships", null).get("friendships").isEmpty());
        // The second tap sends a new request, which then appears in the friend's pending requests.
        ben.getView().findViewById(R.id.action_friend).performClick();
        until(() -> shows(ben, app.getString(R.string.msg_friend_request_sent)));
        until(() -> call("ben", "GET", "users/current/friendRequests", null).toString().contains("\"requester_id\":1"));
    }

    @Test
    public void profileDetailsFollowTheFingerThatDragsTheList() throws Exception {
        final ProfileFragment own = login().showFragment(ProfileFragment.class);
        until(() -> shows(own, "anna"));
        // The list's touch listener is taken from its shadow and fed synthetic events directly.
        View.OnTouchListener drag = shadowOf(list(own)).getOnTouchListener();
        float[] fingerY = {200, 190, 180, 170};
        for (int i = 0; i < fingerY.length; i++) {
            // The first event is a down at 200 and the rest are moves, ending at 170, so the
            // finger travels 30 up.
            drag.onTouch(list(own), MotionEvent.obtain(0, 0, i == 0 ? MotionEvent.ACTION_DOWN : MotionEvent.ACTION_MOVE, 0, fingerY[i], 0));
        }
        View details = own.getView().findViewById(R.id.profile_details);
        // The details follow the finger: a 30 upward drag gives a top margin of -30.
        assertEquals(-30, ((ViewGroup.MarginLayoutParams) details.getLayoutParams()).topMargin);
    }

    @Test
    public void pickedPictureIsUploadedAndShown() throws Exception {
        File picture = tmp.newFile("picture.png");
        // An 8 by 8 PNG written to the temporary folder is the picked file.
        ImageIO.write(new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB), "png", picture);
        pickPicture(picture, R.id.profile_image);
        until(() -> app.getString(R.string.msg_upload_profile_picture_success).equals(ShadowToast.getTextOfLatestToast()));
        final String url = call("anna", "GET", "users/current", null).get("user").get("image").get("url").asText();
        // The user's image URL now points into the upload address of the API server.
        assertTrue(url, url.startsWith(standIns.api.getUploadUrl()));
        until(() -> pictureShown(url));
    }

    @Test
    public void tooLargePictureFailsToUpload() throws Exception {
        File picture = tmp.newFile("huge.png");
        // 6 × 1024 × 1024 = 6,291,456 zero bytes are written to the picked file.
        Files.write(picture.toPath(), new byte[6 * 1024 * 1024]);
        // Here the picker is reached through the friend action button and then the change avatar
        // action.
        pickPicture(picture, R.id.action_friend, R.id.change_avatar_action);
        until(() -> app.getString(R.string.msg_upload_profile_picture_failed).equals(ShadowToast.getTextOfLatestToast()));
        // The user's image URL still contains /images/ rather than an upload address.
        assertTrue(call("anna", "GET", "users/current", null).get("user").get("image").get("url").asText().contains("/images/"));
    }

    @Test
    public void cardSentToAFriendIsPostedAsATrade() throws Exception {
        sendFirstCardToBen();
        until(() -> app.getString(R.string.msg_send_card_success).equals(ShadowToast.getTextOfLatestToast()));
        JsonNode trade = call("ben", "GET", "trades", null).get("trades").get(0);
        // The trade's sender is user 1, and the card now belongs to user 2.
        assertEquals(1, trade.get("from_user").get("id").asInt());
        assertTrue(call("ben", "GET", "users/current/cards", null).toString().contains("\"deal_id\":1,\"number\":1"));

        // Opens the trades tabs on the outbox page.
        main.showFragment(TradeFragment.Tabs.class).setStartTab(TradeFragment.OutboxFragment.class);
        until(() -> tab(TradeFragment.OutboxFragment.class) != null);
        // The outbox row shows the card as 01.1 with the state label at index 2 of trade_states.
        until(() -> shows(tab(TradeFragment.OutboxFragment.class), "01.1, " + app.getResources().getStringArray(R.array.trade_states)[2]));
    }

    @Test
    public void refusedTradeShowsTheFailure() throws Exception {
        openCards();
        // the cards left on another device meanwhile: the stand-in refuses to trade them again
        for (JsonNode card : call("anna", "GET", "users/current/cards", null).get("cards")) {
            // Each card goes to user 2 in an accepted trade, so the app still lists cards that
            // user 1 no longer owns.
            call("anna", "POST", "trades", "{\"to_user\":{\"id\":2},\"state\":\"accepted\",\"trade_cards\":[{\"deal_id\":"
                    + card.get("deal_id") + ",\"number\":" + card.get("number") + ",\"quantity\":" + card.get("quantity") + "}]}");
        }
        sendFirstCardToBen();
        // Sending such a card fails, and the failure toast is shown.
        until(() -> app.getString(R.string.msg_send_card_failure).equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void tradeTabsStayAfterARotationAndARestart() throws Exception {
        openInbox();
        ((ViewPager) main.findViewById(R.id.pager)).setCurrentItem(1);
        controller.recreate();
        main = controller.get();
        until(() -> tab(TradeFragment.OutboxFragment.class) != null);

        Bundle saved = new Bundle(); // the process ends and the app starts again from the saved state
        // The saved state goes through a Parcel, so only state that survives parceling is
        // restored.
        controller.saveInstanceState(saved);
        Parcel parcel = Parcel.obtain();
        saved.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        // The test's class loader is passed so classes in the saved state can be read back.
        Bundle restored = parcel.readBundle(getClass().getClassLoader());
        // A new activity is set up from the restored bundle, as after a restart.
        main = Robolectric.buildActivity(MainActivity.class, new Intent(app, MainActivity.class)).setup(restored).get();
        until(() -> tab(TradeFragment.OutboxFragment.class) != null);
        assertEquals(1, ((ViewPager) main.findViewById(R.id.pager)).getCurrentItem());
        // The restored tabs are the two trade pages, with no duplicates.
        assertEquals(2, main.getTabLayout().getTabCount());
    }

    @Test
    public void receiverAcceptsOneTradeAndDeclinesAnother() throws Exception {
        // User 2 offers cards 3 and 4 in two separate sent trades.
        offerFromBen(3);
        offerFromBen(4);
        final Fragment inbox = openInbox();
        until(() -> rows(inbox) == 2);
        row(inbox, "01.3").performClick();
        // Item 0 of the trade's choices accepts it, moving card 3 from user 2 to user 1.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        until(() -> call("anna", "GET", "users/current/cards", null).toString().contains("\"deal_id\":1,\"number\":3"));
        assertFalse(call("ben", "GET", "users/current/cards", null).toString().contains("\"deal_id\":1,\"number\":3"));
        until(() -> shows(inbox, "01.3, " + app.getResources().getStringArray(R.array.trade_states)[2]));

        row(inbox, "01.4").performClick();
        // Item 1 declines it: the server marks the trade declined and card 4 stays with user 2.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        until(() -> call("ben", "GET", "trades", null).toString().contains("\"state\":\"declined\""));
        assertFalse(call("anna", "GET", "users/current/cards", null).toString().contains("\"deal_id\":1,\"number\":4"));
    }

    // ------------------------------------------------------------------ helpers

    private MainActivity login() throws Exception {
        return login("anna@example.com", "anna1234");
    }

    private MainActivity login(String email, String password) throws Exception {
        // Signs in, then builds a fresh MainActivity whose controller and instance later helpers
        // use.
        StandIns.signIn(app, () -> app.getApiClient().login(email, password));
        controller = Robolectric.buildActivity(MainActivity.class, new Intent(app, MainActivity.class)).setup();
        main = controller.get();
        return main;
    }

    private Fragment openRequests() throws Exception {
        login().showFragment(FriendsListFragment.class);
        // The header is shown only once requests have loaded, so the wait includes the first load.
        until(() -> main.findViewById(R.id.friend_requests_header) != null && main.findViewById(R.id.friend_requests_header).isShown());
        main.findViewById(R.id.friend_requests_header).performClick();
        // Tapping the header opens the requests list as a FindFriendsFragment.
        final Fragment requests = top(FindFriendsFragment.class);
        until(() -> shows(requests, "dora"));
        StandIns.waitForSaved(app); // the screen's own load of the requests, which would bring an answered one back
        return requests;
    }

    private Fragment openInbox() throws Exception {
        login().showFragment(TradeFragment.Tabs.class);
        until(() -> tab(TradeFragment.InboxFragment.class) != null);
        return tab(TradeFragment.InboxFragment.class);
    }

    /** The page of the trades tabs of this type, once it has its view. */
    private Fragment tab(Class<? extends Fragment> type) {
        // Walks the top-level fragments to the trades Tabs, then its child fragments, because the
        // pages live in the child manager.
        for (Fragment f : main.getSupportFragmentManager().getFragments()) {
            if (f instanceof TradeFragment.Tabs) {
                for (Fragment tab : f.getChildFragmentManager().getFragments()) {
                    if (type.isInstance(tab) && tab.getView() != null) return tab;
                }
            }
        }
        return null;
    }

    private void offerFromBen(int number) throws Exception {
        // The offer is posted as user 2 in the sent state, addressed to user 1, for one copy of
        // deal 1's card.
        call("ben", "POST", "trades", "{\"to_user\":{\"id\":1},\"state\":\"sent\",\"trade_cards\":[{\"deal_id\":1,\"number\":"
                + number + ",\"quantity\":1,\"user_id\":2}]}");
    }

    /** The cards screen, right after login. */
    private Fragment openCards() throws Exception {
        login().showFragment(CardsFragment.class);
        final Fragment cards = top(CardsFragment.class);
        // Waits for at least one card row and no pending work, so the list is complete before it
        // is used.
        until(() -> rows(cards) > 0 && !app.hasPendingWork());
        return cards;
    }

    private void sendFirstCardToBen() throws Exception {
        // Reuses the open cards screen when a test has already logged in, such as
        // refusedTradeShowsTheFailure.
        final Fragment cards = main == null ? openCards() : top(CardsFragment.class);
        // Tapping the first card's image opens its choices.
        list(cards).getChildAt(0).findViewById(R.id.image).performClick();
        StandIns.waitForSaved(app); // the friends, loaded as the card's choices open
        // Item 1 of the card's choices leads to the friends dialog, whose first entry must be user
        // 2.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        AlertDialog friends = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("ben", friends.getListView().getAdapter().getItem(0).toString());
        shadowOf(friends).clickOnItem(0);
    }

    /** Picks the picture after tapping the views one after the other, starting on the own profile. */
    private void pickPicture(File picture, int... taps) throws Exception {
        // Registers Gallery under the media authority, so the picked content URI resolves to the
        // test file.
        Robolectric.setupContentProvider(Gallery.class, "media");
        login().showFragment(ProfileFragment.class);
        for (int tap : taps) {
            until(() -> main.findViewById(tap) != null);
            // Each tap waits for its view first, because a tap may open the view the next tap
            // needs.
            main.findViewById(tap).performClick();
        }
        Intent pick = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        shadowOf(main).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://media" + picture)));
    }

    /** The gallery the picker reads: the path of the picked file and its type. */
    public static class Gallery extends ContentProvider {
        @Override public boolean onCreate() { return true; }
        /**
         * MatrixCursor.addRow needs one value per column, so callers must ask for exactly two
         * columns: the path, then the type.
         */
        @Override public Cursor query(Uri uri, String[] columns, String s, String[] a, String o) {
            MatrixCursor cursor = new MatrixCursor(columns);
            cursor.addRow(new Object[]{uri.getPath(), "image/png"});
            return cursor;
        }
        @Override public String getType(Uri uri) { return "image/png"; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String s, String[] a) { return 0; }
    }

    /** Whether the current user's picture (the one under the URL, if given) is loaded for the screen's density. */
    private boolean pictureShown(String url) {
        // Reads the current user's mdpi image URL, which is the one this screen's density loads.
        String shown = app.getDataStore().getCurrentUser().getImage().getUrlMdpi();
        // With a URL given, the shown image must start with it; either way, the image must already
        // be in the app's cache.
        return shown != null && (url == null || shown.startsWith(url)) && app.isCached(shown);
    }

    /** The fragment on screen, once it is of the type and has its view. */
    private Fragment top(Class<? extends Fragment> type) throws Exception {
        // A one-element array lets the lambda hand the found fragment back out.
        final Fragment[] top = new Fragment[1];
        until(() -> {
            // Only the fragment in the main container counts, so fragments in the back stack are
            // ignored.
            top[0] = main.getSupportFragmentManager().findFragmentById(R.id.container);
            return type.isInstance(top[0]) && top[0].getView() != null;
        });
        return top[0];
    }

    private static RecyclerView list(Fragment f) {
        // Every list screen here holds its RecyclerView under android.R.id.list.
        return (RecyclerView) f.getView().findViewById(android.R.id.list);
    }

    private static int rows(Fragment f) {
        // Counts the adapter's items, including rows not laid out on screen.
        return list(f).getAdapter().getItemCount();
    }

    /** The visible list row that shows the text. */
    private static View row(Fragment f, String text) throws Exception {
        final View[] found = new View[1];
        until(() -> {
            RecyclerView list = list(f);
            // Only the laid-out children are searched, so the row must be visible; the loop stops
            // at the first match.
            for (int i = 0; i < list.getChildCount() && found[0] == null; i++) {
                if (shows(list.getChildAt(i), text)) found[0] = list.getChildAt(i);
            }
            return found[0] != null;
        });
        return found[0];
    }

    private static boolean shows(Fragment f, String text) {
        return f.getView() != null && shows(f.getView(), text);
    }

    private static boolean shows(View v, String text) {
        List<String> texts = new ArrayList<>();
        // Matches any collected text that contains the given text as a substring.
        StandIns.texts(v, texts);
        for (String t : texts) {
            if (t.contains(text)) return true;
        }
        return false;
    }

    private static void until(Callable<Boolean> condition) throws Exception {
        // The lambda's toString serves as the wait's description.
        StandIns.waitFor(condition.toString(), condition);
    }

    /**
     * A request to the API stand-in as the given seeded or registered user (password: name + 1234,
     * ben12345), with a client of its own: the app's cookies stay the app's.
     */
    private JsonNode call(String user, String method, String path, String body) throws Exception {
        String login = "{\"email\":\"" + user + "@example.com\",\"password\":\"" + user + (user.equals("ben") ? "12345" : "1234") + "\"}";
        // Each call logs in afresh and keeps only the name=value part of the session cookie, the
        // part before the first semicolon.
        String cookie = standIns.send(null, "POST", "sessions", login).headers().firstValue("Set-Cookie").get().split(";")[0];
        // Sends the request with that cookie and parses the response body as JSON.
        return new ObjectMapper().readTree(standIns.send(cookie, method, path, body).body());
    }
}
