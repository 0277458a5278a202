/*
 * Robolectric tests of the main screen against the API served by StandIns. startMain signs a user
 * in through StandIns.signIn, builds MainActivity from the intent that returns, and waits until
 * the album shows "Headphones" with no pending work. Helpers read drawer rows and badges, the
 * action-bar spinner, the album grid and the fragment in the container; settleDrawer advances the
 * looper and calls computeScroll so drawer animations finish. asBen holds a session of another
 * account, so a test can change server state before the app loads it. push hands a message through
 * PushService and passes the intent it starts to the activity controller.
 */
package ch.miveno.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.Spinner;
import android.widget.TextView;

import ch.miveno.android.activity.MainActivity;
import ch.miveno.android.activity.OrderFlowActivity;
import ch.miveno.android.activity.WelcomeActivity;
import ch.miveno.android.fragment.BaseFragment;
import ch.miveno.android.fragment.album.AlbumFragment;
import ch.miveno.android.fragment.album.adapter.AlbumItemAdapter;
import ch.miveno.android.fragment.cards.CardsFragment;
import ch.miveno.android.fragment.navigation.NavigationItem;
import ch.miveno.android.fragment.generic.WebViewFragment;
import ch.miveno.android.fragment.more.FriendsListFragment;
import ch.miveno.android.fragment.trade.TradeFragment;
import ch.miveno.android.receiver.LinkReceiver;
import ch.miveno.android.view.deal.DealCardsView;
import ch.miveno.android.view.deal.DealView;
import ch.miveno.android.view.img.NetworkImageView;
import ch.miveno.entities.CardUnit;
import ch.miveno.entities.Deal;
import ch.miveno.entities.Image;
import ch.miveno.mediamarkt.android.R;

import com.parse.PushService;

import java.net.http.HttpResponse;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/** The main screen's jobs: drawer, album, like, deal page, images, links and push messages. */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {

    private StandIns standIns;
    private MivenoApplication app;
    private MainActivity main;
    /**
     * Kept so tests can recreate the activity or hand it new intents.
     */
    private ActivityController<MainActivity> controller;
    /**
     * Null until asBen's first POST to sessions stores the cookie the server sets.
     */
    private String benCookie;

    @Before
    public void setUp() throws Exception {
        standIns = new StandIns(RuntimeEnvironment.getApplication());
        app = (MivenoApplication) RuntimeEnvironment.getApplication();
    }

    @After
    public void tearDown() {
        standIns.close();
    }

    /** Logs anna in as the welcome screen does and opens the main screen it starts. */
    private void startMain(boolean drawerLearned) throws Exception {
        startMain(drawerLearned, () -> app.getApiClient().login("anna@example.com", "anna1234"));
    }

    private void startMain(boolean drawerLearned, Runnable login) throws Exception {
        // The flag is in the default preferences before the activity is built, so the drawer is
        // set up with it.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("navigation_drawer_learned", drawerLearned).commit();
        // signIn gives back the intent the sign-in flow would start, and the activity is built
        // from it so its extras arrive.
        Intent next = StandIns.signIn(app, login);
        controller = Robolectric.buildActivity(MainActivity.class, next).setup();
        main = controller.get();
        StandIns.waitFor("album", () -> texts().contains("Headphones") && !app.hasPendingWork());
    }

    private String texts() {
        List<String> texts = new ArrayList<>();
        StandIns.texts(main.getWindow().getDecorView(), texts);
        // The texts are joined as one list string, so contains checks any text shown anywhere on
        // the screen.
        return texts.toString();
    }

    private Fragment shown() {
        return main.getSupportFragmentManager().findFragmentById(R.id.container);
    }

    private void idle() throws Exception {
        StandIns.waitForSaved(app);
    }

    /** DrawerLayout moves in computeScroll, which only drawing calls. */
    private void settleDrawer() {
        DrawerLayout drawer = (DrawerLayout) main.findViewById(R.id.drawer_layout);
        // 100 steps of 16 ms advance 1.6 s of looper time, each followed by one computeScroll.
        for (int i = 0; i < 100; i++) {
            ShadowLooper.idleMainLooper(16, TimeUnit.MILLISECONDS);
            drawer.computeScroll();
        }
    }

    private ExpandableListView drawerList() {
        return (ExpandableListView) main.getNavigationDrawer().getView();
    }

    /** The drawer row showing the text, scrolled into view. */
    private View drawerRow(int text) {
        ExpandableListView list = drawerList();
        for (int position = 0; position < list.getCount(); position++) {
            if (((NavigationItem) list.getItemAtPosition(position)).getTextId() == text) {
                // setSelection scrolls the row into view; after settling, its child index is its
                // position minus the first visible position.
                list.setSelection(position);
                settleDrawer();
                return list.getChildAt(position - list.getFirstVisiblePosition());
            }
        }
        // Fails the test with the text of the missing item.
        throw new AssertionError("no drawer item " + main.getString(text));
    }

    /** Taps the drawer row showing the text. */
    private void clickDrawerItem(int text) throws Exception {
        View row = drawerRow(text);
        ExpandableListView list = drawerList();
        int position = list.getPositionForView(row);
        // The click passes the row, its position and its id, the same arguments a real tap
        // delivers.
        list.performItemClick(row, position, list.getItemIdAtPosition(position));
        idle();
    }

    private String badge(int text) {
        TextView badge = (TextView) drawerRow(text).findViewById(R.id.text_badge);
        // A hidden badge reads as "", so a missing count and a count of "" compare the same.
        return badge.getVisibility() == View.VISIBLE ? badge.getText().toString() : "";
    }

    /** A request of ben's to the API stand-in, as his own app would send it. */
    private void asBen(String method, String path, String body) throws Exception {
        HttpResponse<String> answer = standIns.send(benCookie, method, path, body);
        // Every request of ben's must answer 200; the method and path label a failure.
        assertEquals(method + " " + path, 200, answer.statusCode());
        // The cookie is replaced only when the answer sets one, so later calls keep the session
        // from the login.
        answer.headers().firstValue("Set-Cookie").ifPresent(cookie -> benCookie = cookie.split(";")[0]);
    }

    @Test
    public void drawerShowsItemsWithBadges() throws Exception {
        // The session comes first, since every later call needs the cookie it sets.
        asBen("POST", "sessions", "{\"email\":\"ben@example.com\",\"password\":\"ben12345\"}");
        // Removing the friendship, sending a friend request and offering a trade give the friends
        // and trades badges something to count.
        asBen("DELETE", "users/current/friendships/1", null);
        asBen("POST", "users/current/friendRequests", "{\"addressee_id\":1}");
        asBen("POST", "trades", "{\"to_user\":{\"id\":1},\"trade_cards\":[{\"deal_id\":1,\"number\":3}]}");
        startMain(false);
        // A redeemed card gives the cards badge its count.
        app.getApiClient().redeemCode("CARD1002");
        settleDrawer();
        StandIns.waitFor("card badge", () -> !app.hasPendingWork() && badge(R.string.nav_cards).equals("1")); // the card is saved after the answer
        assertTrue(main.getNavigationDrawer().isDrawerOpen());
        // A signed-in user sees 17 drawer rows.
        assertEquals(17, drawerList().getCount());
        for (int item : new int[] {R.string.nav_album, R.string.nav_more, R.string.nav_news, R.string.nav_logout}) {
            assertEquals(main.getString(item), ((TextView) drawerRow(item).findViewById(android.R.id.text1)).getText().toString());
        }
        assertEquals("1", badge(R.string.nav_cards));
        assertEquals("", badge(R.string.nav_instant_prizes));
        assertEquals("2", badge(R.string.nav_notifications));
        assertEquals("1", badge(R.string.nav_trades));
        assertEquals("1", badge(R.string.nav_friends));
    }

    @Test
    public void drawerItemShowsItsFragmentAndBackReturns() throws Exception {
        startMain(false);
        settleDrawer();
        clickDrawerItem(R.string.nav_friends);
        settleDrawer();
        assertFalse(main.getNavigationDrawer().isDrawerOpen());
        assertTrue(String.valueOf(shown()), shown() instanceof FriendsListFragment);
        assertEquals(main.getString(R.string.nav_friends), main.getSupportActionBar().getTitle());

        // The home button opens the drawer again.
        shadowOf(main).clickMenuItem(android.R.id.home);
        settleDrawer();
        assertTrue(main.getNavigationDrawer().isDrawerOpen());
        // The first back press only closes the drawer and leaves the friends list shown.
        main.onBackPressed();
        settleDrawer();
        assertFalse(main.getNavigationDrawer().isDrawerOpen());
        assertTrue(shown() instanceof FriendsListFragment);
        // The second back press returns to the album, and the third finishes the activity.
        main.onBackPressed();
        idle();
        assertTrue(String.valueOf(shown()), shown() instanceof AlbumFragment);
        main.onBackPressed();
        idle();
        assertTrue(main.isFinishing());
    }

    @Test
    public void anonymousUserMissesInvisibleItemsAndIsAskedToLogIn() throws Exception {
        // Gives the device an ANDROID_ID before anonymous registration runs.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "device-1");
        startMain(false, app::registerAnonymous);
        assertTrue(app.isAnonymous());
        settleDrawer();
        // An anonymous user sees 15 rows, none of them marked INVISIBLE for anonymous use.
        assertEquals(15, drawerList().getCount());
        for (int i = 0; i < 15; i++) {
            NavigationItem item = (NavigationItem) drawerList().getItemAtPosition(i);
            assertTrue(item.getAnonymousAvailability() != NavigationItem.AnonymousAvailability.INVISIBLE);
        }

        // The friends item needs a full account, so it starts WelcomeActivity with the upgrade
        // extra instead of showing the list.
        clickDrawerItem(R.string.nav_friends);
        Intent upgrade = shadowOf(main).getNextStartedActivity();
        assertEquals(WelcomeActivity.class.getName(), upgrade.getComponent().getClassName());
        assertTrue(upgrade.getBooleanExtra(WelcomeActivity.ANON_UPGRADE_EXTRA, false));
        assertFalse(shown() instanceof FriendsListFragment);
        // Cards are open to anonymous users and show directly.
        clickDrawerItem(R.string.nav_cards);
        assertTrue(String.valueOf(shown()), shown() instanceof CardsFragment);
    }

    private Spinner spinner() {
        // The category spinner is the action bar's custom view.
        return (Spinner) main.getSupportActionBar().getCustomView();
    }

    private RecyclerView grid() {
        return ((BaseFragment) shown()).getRecyclerView();
    }

    @Test
    public void spinnerSwitchesTheGridBetweenCategories() throws Exception {
        startMain(true);
        // Deal 1 is liked first, so selections that filter on liked deals have something to list.
        app.getApiClient().toggleDealLike(app.getDataStore().getDealByServerId(1));
        StandIns.waitFor("like", () -> !app.hasPendingWork() && app.getDataStore().isDealLiked(app.getDataStore().getDealByServerId(1)));
        Spinner spinner = spinner();
        assertEquals(6, spinner.getCount());
        String[] expected = {"Headphones Coffee Shooter", "Headphones Coffee Shooter", "Headphones", "Headphones", "Coffee", "Shooter"};
        // Each selection must list the expected deal names in grid order; idle lets the grid
        // reload in between.
        for (int i = 0; i < 6; i++) {
            spinner.setSelection(i);
            idle();
            List<String> deals = new ArrayList<>();
            for (int d = 0; d < grid().getAdapter().getItemCount(); d++) deals.add(((AlbumItemAdapter) grid().getAdapter()).getItem(d).getName());
            assertEquals(expected[i], String.join(" ", deals));
        }
    }

    private EditText startSearch() throws Exception {
        // The search item places an edit text on screen; its absence fails the test at once.
        shadowOf(main).clickMenuItem(R.id.action_search);
        idle();
        EditText search = (EditText) main.findViewById(R.id.edit_text);
        assertNotNull(search);
        return search;
    }

    @Test
    public void searchFiltersTheDealsAsTheUserTypes() throws Exception {
        startMain(true);
        EditText search = startSearch();
        // "co" matches Coffee and not Headphones.
        search.setText("co");
        idle();
        String texts = texts();
        assertTrue(texts, texts.contains("Coffee"));
        assertFalse(texts, texts.contains("Headphones"));
    }

    @Test
    public void emptyResultShowsTheEmptyText() throws Exception {
        startMain(true);
        startSearch().setText("nothing like this");
        idle();
        String texts = texts();
        assertTrue(texts, texts.contains(main.getString(R.string.msg_empty_list)));
    }

    @Test
    public void likeButtonLikesAndUnlikesTheDeal() throws Exception {
        startMain(true);
        View tile = grid().getChildAt(0);
        TextView count = (TextView) tile.findViewById(R.id.text_num_likes);
        TextView state = (TextView) tile.findViewById(R.id.text_like_state);
        // The count is read before tapping, so each wait compares it with that starting value.
        int before = Integer.parseInt(count.getText().toString());
        state.performClick();
        StandIns.waitFor("liked", () -> count.getText().toString().equals(String.valueOf(before + 1)));
        // The label switches to the uncollect text while the deal is liked, and back after the
        // second tap.
        assertEquals(main.getString(R.string.uncollect_deal), state.getText().toString());
        state.performClick();
        StandIns.waitFor("unliked", () -> count.getText().toString().equals(String.valueOf(before)));
        assertEquals(main.getString(R.string.collect_deal), state.getText().toString());
    }

    @Test
    public void dealPageShowsTheDealAndItsOrderActionOpensTheDeal() throws Exception {
        startMain(true);
        View tile = grid().getChildAt(0);
        tile.performClick();
        StandIns.waitFor("deal page", () -> texts().contains("Collect all four cards"));
        String texts = texts();
        for (String text : new String[] {"Wireless headphones", "40% off", "About the headphones", "One order per user"}) {
            assertTrue(texts, texts.contains(text));
        }
        View cards = main.findViewById(R.id.deal_cards);
        TextView owned = (TextView) cards.findViewById(R.id.card1).findViewById(R.id.text_count);
        // The user owns card 1 of this deal but not card 2, so only card 1 shows a count.
        assertEquals(View.VISIBLE, owned.getVisibility());
        assertEquals(View.GONE, cards.findViewById(R.id.card2).findViewById(R.id.text_count).getVisibility());

        // The page is the view of the fragment tagged "deal_details".
        DealView page = (DealView) main.getSupportFragmentManager().findFragmentByTag("deal_details").getView();
        StandIns.waitFor("deal details", () -> page.getDeal().detailsLoaded()); // loaded by the page, so that the order starts
        main.findViewById(R.id.action_order).performClick();
        idle();
        Intent order = shadowOf(main).getNextStartedActivity();
        assertEquals(OrderFlowActivity.class.getName(), order.getComponent().getClassName());
        // The order gets the deal's database id, not its server id; a missing extra reads as 0.
        assertEquals(app.getDataStore().getDealByServerId(1).getDbId(), order.getLongExtra("deal_id", 0));
    }

    @Test
    public void reboundViewsDropWhatTheyShowedBefore() throws Exception {
        startMain(true);
        AlbumItemAdapter adapter = (AlbumItemAdapter) grid().getAdapter();
        grid().getChildAt(0).performClick();
        StandIns.waitFor("deal page", () -> texts().contains("Collect all four cards"));
        DealView page = (DealView) main.getSupportFragmentManager().findFragmentByTag("deal_details").getView();
        Deal deal = page.getDeal();
        // Binding first with empty terms and then with real terms on the same page checks that the
        // terms page comes back.
        for (String terms : new String[] {"", "Valid in every store."}) { // terms come with the deal's details
            deal.setTerms(terms);
            app.getDataStore().createOrUpdateAll(Deal.class, Collections.singletonList(deal));
            page.setDealDbId(deal.getDbId());
        }
        assertEquals(View.VISIBLE, page.findViewById(R.id.deal_detail_terms_page).getVisibility());

        List<CardUnit> tapped = new ArrayList<>();
        View slot = page.findViewById(R.id.card1);
        DealCardsView.bindCardUnitView(app, slot, app.getDataStore().getCardUnits(deal).get(0), 1, tapped::add, null);
        // After rebinding the slot to no card, tapping its image must not report the unit of the
        // earlier binding.
        DealCardsView.bindCardUnitView(app, slot, null, 0, tapped::add, null); // a slot reused for no card
        slot.findViewById(R.id.image).performClick();
        assertEquals(Collections.emptyList(), tapped);

        List<Deal> deals = app.getDataStore().getAllDeals();
        deals.remove(0);
        adapter.setValues(deals);
        // Setting the same list object again after changing it must still update the count to its
        // new size.
        deals.remove(0); // the same list, given again after it changed
        adapter.setValues(deals);
        assertEquals(deals.size(), adapter.getItemCount());
    }

    @Test
    @Config(qualifiers = "xhdpi")
    public void imagesLoadAtTheScreenDensityThroughTheCache() throws Exception {
        startMain(true);
        Image logo = app.getDataStore().getDealByServerId(1).getImageLogo();
        StandIns.waitFor("logo", () -> app.getCachedBitmap(logo.getUrlXhdpi()) != null);
        // The cached bitmap has the width stored for the logo, so it was not scaled.
        assertEquals(logo.getWidth(), app.getCachedBitmap(logo.getUrlXhdpi()).getWidth());
        // Only the URL for this density is fetched; the xxhdpi one stays out of the cache.
        assertFalse(app.isCached(logo.getUrlXxhdpi()));
        NetworkImageView view = (NetworkImageView) grid().getChildAt(0).findViewById(R.id.image_logo);
        assertNotNull(view.getDrawable());
    }

    @Test
    public void webviewLinkOpensThePage() throws Exception {
        startMain(true);
        String page = standIns.api.getUrl() + "pages/about";
        Robolectric.buildActivity(LinkReceiver.class,
                new Intent(Intent.ACTION_VIEW, Uri.parse("miveno://webview?title=About&url=" + Uri.encode(page)))).setup();
        idle();
        assertTrue(String.valueOf(shown()), shown() instanceof WebViewFragment);
        // The shown page loaded exactly the URL from the link, and the activity title comes from
        // the link.
        assertEquals(page, shadowOf((WebView) main.findViewById(R.id.web)).getLastLoadedUrl());
        assertEquals("About", main.getTitle().toString());
    }

    @Test
    public void drawerWebItemsOpenTheirPages() throws Exception {
        startMain(false);
        settleDrawer();
        clickDrawerItem(R.string.nav_news);
        // The news item opens its page inside the app's web view.
        assertTrue(String.valueOf(shown()), shown() instanceof WebViewFragment);
        assertEquals(main.getString(R.string.url_news), shadowOf((WebView) main.findViewById(R.id.web)).getLastLoadedUrl());

        Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse(main.getString(R.string.url_about)));
        // A resolver for the about URL is registered so ACTION_VIEW finds an activity to open it.
        ResolveInfo browser = new ResolveInfo();
        browser.activityInfo = new ActivityInfo();
        browser.activityInfo.packageName = "browser";
        browser.activityInfo.name = "Browser";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(view, browser);
        shadowOf(main).clickMenuItem(android.R.id.home);
        settleDrawer();
        clickDrawerItem(R.string.nav_about);
        // The about item leaves the app, starting a view intent for the about URL.
        Intent sent = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, sent.getAction());
        assertEquals(main.getString(R.string.url_about), sent.getDataString());
        controller.recreate(); // a rotation opens no link again
        main = controller.get();
        idle();
        assertNull(shadowOf(main).getNextStartedActivity());
    }

    /** A push to anna's channel, as the push service hands it to the running main screen. */
    private void push(int code, String message) throws Exception {
        // The channel belongs to the signed-in user, so the push service accepts the message for
        // this app.
        String channel = app.getDataStore().getCurrentUser().getPushNotificationChannel();
        // receive must return true; the payload is JSON with a code and a message.
        assertTrue(PushService.receive(app, channel, "{\"code\":" + code + ",\"message\":\"" + message + "\"}"));
        // The intent the push started is handed to the running activity as onNewIntent would
        // receive it.
        controller.newIntent(shadowOf(app).getNextStartedActivity());
        idle();
    }

    @Test
    public void pushMessagesOpenTheScreenTheirCodeNames() throws Exception {
        startMain(true);
        // A push for another channel must leave the album shown.
        Intent foreign = new Intent(app, MainActivity.class).putExtra("com.parse.Channel", "someone-else")
                .putExtra("com.parse.Data", "{\"code\":11,\"message\":\"trade\"}");
        controller.newIntent(foreign);
        idle();
        assertTrue(String.valueOf(shown()), shown() instanceof AlbumFragment);
        // Code 11 opens the trade tabs, 21 the friends list (found by its tag), and 31 the card
        // list.
        push(11, "trade");
        assertTrue(String.valueOf(shown()), shown() instanceof TradeFragment.Tabs);
        push(21, "friend");
        assertNotNull(main.getSupportFragmentManager().findFragmentByTag(FriendsListFragment.class.getName()));
        push(31, "credit");
        assertTrue(String.valueOf(shown()), shown() instanceof CardsFragment);
        // Code 1 shows the message itself in a dialog.
        push(1, "Hello anna");
        List<String> texts = new ArrayList<>();
        StandIns.texts(ShadowDialog.getLatestDialog().getWindow().getDecorView(), texts);
        assertTrue(texts.toString(), texts.contains("Hello anna"));
    }
}
