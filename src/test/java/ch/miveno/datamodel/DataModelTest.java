/*
 * Drives DataModel end to end: each test builds it with the same arguments, on Robolectric's
 * SQLite and a local ApiServer reached through cookie sessions, then calls one model method and
 * polls until the expected notice tokens or database rows appear. UI notices and Listener calls
 * are recorded in two thread-safe lists, which the helper methods search. await pumps the main
 * looper between polls, so work handed to the main-thread executor runs while the test waits.
 * setUp must wait for both table-creation tasks and then clear the notices, so that each test sees
 * only the tokens its own calls produced.
 */
package ch.miveno.datamodel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import ch.miveno.android.util.DatabaseHelper;
import ch.miveno.android.util.MainThreadExecutor;
import ch.miveno.entities.ApiError;
import ch.miveno.entities.Category;
import ch.miveno.entities.Deal;
import ch.miveno.entities.DealOption;
import ch.miveno.entities.InstantPrizeCard;
import ch.miveno.entities.Product;
import ch.miveno.entities.Trade;
import ch.miveno.entities.User;
import ch.miveno.mediamarkt.android.R;
import ch.miveno.query.QueryOptions;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.j256.ormlite.android.AndroidConnectionSource;
import com.j256.ormlite.dao.BaseDaoImpl;
import com.j256.ormlite.dao.DaoManager;

import java.net.CookieHandler;
import java.net.CookieManager;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import stubs.apiserver.ApiServer;

/**
 * DataModel built as MivenoApplication builds it, on Robolectric's SQLite, against the API
 * stand-in started on a free port.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class DataModelTest {

    /**
     * Recreated on a free port in every setUp and loaded from seed.json there, so each test starts
     * against freshly seeded server data.
     */
    private ApiServer server;
    private DataModel model;
    /** Each UI notice as {token, args}, in the order DataModel sent them. */
    private final List<Object[]> notices = new CopyOnWriteArrayList<>();
    /** Each DataModel.Listener call as {method, current, error}. */
    private final List<Object[]> listenerCalls = new CopyOnWriteArrayList<>();

    @Before
    public void setUp() throws Exception {
        // Installed before DataModel sends anything, so every request, the login included, shares
        // this one cookie store; the expired-session test empties exactly this store.
        CookieHandler.setDefault(new CookieManager()); // sessions are cookies, as in MivenoApplication.initCookies
        // Port 0 lets the OS choose a free port; getUrl then gives the base URL with its trailing
        // slash.
        server = new ApiServer(0);
        // ORMLite keeps DAOs and its object cache in statics, which outlive the test's database
        BaseDaoImpl.clearAllInternalObjectCaches();
        DaoManager.clearCache();
        Application app = RuntimeEnvironment.getApplication();
        ObjectMapper mapper = new ObjectMapper();
        // With this Jackson feature, an enum value the client does not know becomes null instead
        // of failing the whole read.
        mapper.configure(DeserializationFeature.READ_UNKNOWN_ENUM_VALUES_AS_NULL, true);
        // the arguments MivenoApplication.onCreate gives it (THREAD_POOL_SIZE is 2 or 5)
        model = new DataModel(server.getUrl(), new MainThreadExecutor(),
                new AndroidConnectionSource(new DatabaseHelper(app)), new DataModel.Listener() {
                    @Override
                    public void onFailed(boolean current, ApiError error, QueryOptions options) {
                        // Listener calls are only recorded here; tests check their order, the
                        // current flag and the ApiError afterwards.
                        listenerCalls.add(new Object[]{"onFailed", current, error});
                    }

                    @Override
                    public void onCompleted(boolean current, ApiError error, QueryOptions options) {
                        listenerCalls.add(new Object[]{"onCompleted", current, error});
                    }
                }, mapper, 2, app.getResources().getInteger(R.integer.network_retry_count), "test-agent");
        // Set before initDatabase, so the notices of the table-creation tasks are already caught.
        model.setUiListener((token, args) -> notices.add(new Object[]{token, args}));
        model.initDatabase();
        // MivenoDao.initialize creates the tables in two tasks, each ends with 34818 and no table
        await(() -> notices.stream().filter(n -> (int) n[0] == 34818 && ((Object[]) n[1])[0] == null).count() == 2);
        // Cleared so that position checks such as tokens().get(0) count only the notices of the
        // test's own calls.
        notices.clear();
    }

    @After
    public void tearDown() {
        server.stop();
        // Leaves no cookie handler installed after the test; the next setUp installs a fresh,
        // empty CookieManager.
        CookieHandler.setDefault(null);
    }

    /** Runs what the main looper holds until done, for at most 20 s. */
    private void await(BooleanSupplier done) throws InterruptedException {
        // The condition is checked first, so one that already holds returns at once. Otherwise the
        // loop asserts the deadline, runs all queued main-looper work, sleeps 10 ms so background
        // threads can progress, and checks again. On timeout the failure message lists the tokens
        // seen so far.
        for (long end = System.currentTimeMillis() + 20000; !done.getAsBoolean(); Thread.sleep(10)) {
            assertTrue("timed out, notices: " + tokens(), System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private List<Integer> tokens() {
        // Casts each token to Integer, so every token the listener records must be an Integer.
        return notices.stream().map(n -> (Integer) n[0]).collect(Collectors.toList());
    }

    private Object[] args(int token) {
        // Returns the args of the first notice carrying that token, or null if none was sent;
        // later notices with the same token are ignored.
        return notices.stream().filter(n -> (int) n[0] == token).findFirst().map(n -> (Object[]) n[1]).orElse(null);
    }

    private void awaitToken(int token) throws InterruptedException {
        await(() -> tokens().contains(token));
    }

    /** Email login, then what MivenoApplication.restoreSession does on 46865. */
    private User logIn() throws InterruptedException {
        model.login("anna@example.com", "anna1234");
        awaitToken(46865);
        // loadUserData starts only after 46865 has arrived, the same order the comment above
        // names.
        model.loadUserData();
        awaitToken(46880);
        // The user is read only after 46880 has been sent, so the database holds the current user
        // by then.
        return model.database.getCurrentUser();
    }

    @Test
    public void emailLoginSendsTokenAndStoresTheUser() throws Exception {
        User user = logIn();

        // The args of 46865 must be exactly {false, the email}; Arrays.asList turns the Object[]
        // into a List so equals compares the elements.
        assertEquals(Arrays.asList(false, "anna@example.com"), Arrays.asList(args(46865)));
        // request started (+1) before request finished (-1), as MivenoApplication counts them
        assertEquals(46848, (int) tokens().get(0));
        // indexOf > 0 requires that 46849 was sent, and sent after the first notice, which the
        // line above fixed as 46848.
        assertTrue(tokens().indexOf(46849) > 0);
        assertEquals("anna", user.getName());
        // The current user id kept by the database is the server id of the stored user.
        assertEquals(model.database.getCurrentUserId(), user.getServerId());
        // A successful login reaches the listener neither as onFailed nor as onCompleted.
        assertTrue(listenerCalls.isEmpty());
    }

    @Test
    public void wrongPasswordForgetsTheCredentials() throws Exception {
        model.login("anna@example.com", "wrong-password");
        awaitToken(46867);

        // The server's error code 11 arrives as the ApiError in the first argument of 46867.
        assertEquals(11, ((ApiError) args(46867)[0]).getErrorCode());
        assertTrue(tokens().contains(46876));
        // The success token 46865 must never come, and afterwards the model holds neither username
        // nor password.
        assertFalse(tokens().contains(46865));
        assertNull(model.getUsername());
        assertNull(model.getPassword());
    }

    @Test
    public void registrationStoresTheNewUser() throws Exception {
        model.register("carla", "carla@example.com", "carla123", true);
        // The token and the user row are awaited separately, so the test does not depend on the
        // row being written before 31506 is sent.
        awaitToken(31506);

        assertEquals(Arrays.asList(false), Arrays.asList(args(31506)));
        await(() -> model.database.queryAll(User.class).stream().anyMatch(u -> "carla@example.com".equals(u.getEmail())));
        // After registration the model keeps the email as its username.
        assertEquals("carla@example.com", model.getUsername());
    }

    @Test
    public void appDataLoadsDealsAndCategoriesAndPurgesStaleOnes() throws Exception {
        // Saved before loading with server id 99; the test expects loadAppData to delete it, so 99
        // must not be one of the server's categories.
        Category stale = new Category();
        stale.setServerId(99);
        stale.setName("Gone");
        model.database.createOrUpdateSync(stale);

        model.loadAppData();
        awaitToken(46881);
        awaitToken(46885);
        await(() -> model.database.getAllDeals().size() == 3 && model.database.getCategories().size() == 3
                && model.database.getCategory(99) == null); // the purge is a write of its own, after the new rows

        assertNull(model.database.getCategory(99));
        Deal headphones = model.database.getDealByServerId(1);
        assertEquals("Headphones", headphones.getName());
        // The first deal listed under category 3 must be the deal with server id 3.
        assertEquals(3, model.database.getDealsByCategory(model.database.getCategory(3)).get(0).getServerId());
    }

    @Test
    public void likeTogglesOnAndOff() throws Exception {
        logIn();
        model.loadDeals();
        await(() -> model.database.getDealByServerId(2) != null);
        Deal coffee = model.database.getDealByServerId(2);
        // Like count before toggling; the refresh calls below re-read the row, because the loaded
        // Deal object is not updated in place.
        int likes = coffee.getNumLikes();

        model.toggleDealLike(coffee);
        // A like is confirmed by 46896, an unlike by 46897 below.
        awaitToken(46896);
        await(() -> model.database.isDealLiked(coffee));
        await(() -> { model.database.refresh(coffee); return coffee.getNumLikes() == likes + 1; }); // counted after the like row

        model.toggleDealLike(coffee);
        awaitToken(46897);
        await(() -> !model.database.isDealLiked(coffee));
        await(() -> { model.database.refresh(coffee); return coffee.getNumLikes() == likes; });
    }

    @Test
    public void expiredSessionLogsInAgainAndReplaysTheRequest() throws Exception {
        logIn();
        model.loadDeals();
        await(() -> model.database.getDealByServerId(1) != null);
        Deal headphones = model.database.getDealByServerId(1);
        ((CookieManager) CookieHandler.getDefault()).getCookieStore().removeAll(); // the session is gone
        notices.clear();

        model.toggleDealLike(headphones); // answered with code 2, logs in, then sent again
        awaitToken(46896);

        // The re-login notice 46865 must come before the like is confirmed.
        assertTrue(tokens().indexOf(46865) < tokens().indexOf(46896));
        await(() -> model.database.isDealLiked(headphones));
        // Logging in again and replaying the request happen without any listener call.
        assertTrue(listenerCalls.isEmpty());
    }

    @Test
    public void noConnectionReachesTheRetryDialogListener() throws Exception {
        // With the server stopped, the login cannot connect and goes to the listener instead of
        // producing a notice.
        server.stop();

        model.login("anna@example.com", "anna1234");
        await(() -> !listenerCalls.isEmpty());

        // MivenoApplication answers onFailed for a current request with the retry-connect dialog
        assertEquals("onFailed", listenerCalls.get(0)[0]);
        // The failure is reported as current (true), with error code -2, the code
        // AsyncJsonClientTest also expects when nothing answers.
        assertEquals(true, listenerCalls.get(0)[1]);
        assertEquals(-2, ((ApiError) listenerCalls.get(0)[2]).getErrorCode());
    }

    @Test
    public void friendshipRowsMakeFriends() throws Exception {
        User anna = logIn();
        // ben is never saved and carries only server id 2, yet hasFriendship and areFriends must
        // still match him against the loaded rows.
        User ben = new User();
        ben.setServerId(2);
        model.loadFriendships(anna.getServerId());
        await(() -> model.database.hasFriendship(anna, ben));

        assertTrue(model.database.areFriends(anna, ben));
        // The friendship has to hold in both directions.
        assertTrue(model.database.areFriends(ben, anna));
    }

    @Test
    public void productsFitTheBuyersAgeAndKeepOnlyKnownOptionValues() throws Exception {
        model.loadDeals();
        // Both deals must be stored before their details are requested.
        await(() -> model.database.getDealByServerId(3) != null && model.database.getDealByServerId(1) != null);
        model.loadDealDetails(model.database.getDealByServerId(3));
        model.loadDealDetails(model.database.getDealByServerId(1));
        // Waits for all 3 products and the 1 option of the two deals.
        await(() -> model.database.queryAll(Product.class).size() == 3 && model.database.queryAll(DealOption.class).size() == 1);

        // the game is sold from 18 on
        assertEquals(301, model.database.findProductByDealAndAge(model.database.getDealByServerId(3).getDbId(), 18).getServerId());
        // value 21 is no value of option 1 (colour)
        Product product = new ObjectMapper().readValue(
                "{\"id\":103,\"price_in_cents\":1,\"list_price_in_cents\":1,\"configuration\":{\"1\":\"21\"}}", Product.class);
        // The product is attached to deal 1, whose options its configuration is checked against.
        product.setDeal(model.database.getDealByServerId(1));
        model.database.initProductConfiguration(product);
        assertNotNull(model.database.createOrUpdateSync(product)); // null: the save failed
    }

    @Test
    public void entitiesReadFromJsonKeepTheirParts() throws Exception {
        ObjectMapper mapper = new ObjectMapper();
        // A card read with instant_prize null must still save: exactly one row afterwards.
        model.database.createOrUpdateSync(mapper.readValue("{\"id\":9,\"instant_prize\":null}", InstantPrizeCard.class));
        assertEquals(1, model.database.queryAll(InstantPrizeCard.class).size());

        Trade trade = mapper.readValue("{\"id\":4,\"from_user\":{\"id\":1},\"to_user\":{\"id\":2},\"trade_cards\":["
                + "{\"deal_id\":1,\"number\":1,\"user_id\":1},{\"deal_id\":1,\"number\":3,\"user_id\":2}]}", Trade.class);
        // trade_cards are split by user_id: the card of user 1, the from_user, goes to the
        // from-user cards and the card of user 2 goes to the to-user cards.
        assertEquals(1, trade.getFromUserCards().iterator().next().getUserServerId());
        assertEquals(2, trade.getToUserCards().iterator().next().getUserServerId());
    }
}
