package ch.miveno.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.widget.TextView;

import ch.miveno.android.activity.MainActivity;
import ch.miveno.android.activity.WelcomeActivity;
import ch.miveno.android.util.DatabaseHelper;
import ch.miveno.android.util.cookies.PrefsCookieStore;
import ch.miveno.mediamarkt.android.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    /**
     * Replaced before every test and closed after it, so no server outlives its test and its ports
     * are free for the next one.
     */
    private StandIns standIns;

    @Before
    public void setUp() throws Exception {
        // Must run before any activity is built, because the constructor also sets the device id
        // and clears ORMLite's caches.
        standIns = new StandIns(RuntimeEnvironment.getApplication());
    }

    @After
    public void tearDown() {
        standIns.close();
    }

    @Test
    public void firstStartShowsWelcome() throws Exception {
        WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
        List<String> texts = new ArrayList<>();
        // Only visible, non-empty text views are collected, so the asserts below see what a user
        // would see.
        StandIns.texts(welcome.getWindow().getDecorView(), texts);
        assertTrue(texts.toString(), texts.contains(welcome.getString(R.string.action_login)));
        assertTrue(texts.toString(), texts.contains(welcome.getString(R.string.welcome_page_album)));
        // Nothing was started, so on a first start the welcome screen stays instead of forwarding
        // to the main screen.
        assertEquals(null, shadowOf(welcome).getNextStartedActivity());
    }

    @Test
    public void registerScreenStaysAfterRecreation() throws Exception {
        ActivityController<WelcomeActivity> controller = Robolectric.buildActivity(WelcomeActivity.class).setup();
        // Switches the screen into register mode; the idle lets posted view changes run before the
        // activity is recreated.
        controller.get().showLogin(true);
        shadowOf(Looper.getMainLooper()).idle();
        controller.recreate();
        shadowOf(Looper.getMainLooper()).idle();
        TextView button = (TextView) controller.get().findViewById(R.id.action_login);
        // The button with the login id must still read the register text, so the mode survived
        // recreate.
        assertEquals(controller.get().getString(R.string.action_register), button.getText().toString());
    }

    @Test
    public void mainScreenWithoutSessionOpensWelcomeAndBackLeavesIt() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Without a session the main screen starts the welcome screen.
        assertEquals(WelcomeActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        main.onBackPressed();
        // Back must finish the main screen, so the user is not left on it without a session.
        assertTrue(main.isFinishing());
    }

    @Test
    public void storedSessionOpensMainWithDrawerAndAlbum() throws Exception {
        final MivenoApplication app = (MivenoApplication) RuntimeEnvironment.getApplication();
        StandIns.signIn(app, () -> app.getApiClient().login("anna@example.com", "anna1234"));

        // Runs the application's start-up again on the same storage, so what follows depends only
        // on what the sign in stored.
        app.onCreate(); // the next start of the app, from what it stored
        assertEquals("anna@example.com", app.getApiClient().getUsername()); // credentials decrypted
        Robolectric.buildActivity(WelcomeActivity.class).setup();
        // With a stored session the welcome screen forwards straight to the main screen.
        Intent next = shadowOf(app).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        final MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        final List<String> texts = new ArrayList<>();
        StandIns.waitFor("album", () -> {
            // StandIns.texts appends, so the list is emptied before each poll; the asserts below
            // use the last poll's texts.
            texts.clear();
            StandIns.texts(main.getWindow().getDecorView(), texts);
            String all = texts.toString();
            return all.contains("Headphones") && all.contains("Coffee");
        });
        assertTrue(texts.toString(), texts.contains(main.getString(R.string.nav_friends)));
        assertTrue(texts.toString(), texts.contains("anna"));
    }

    @Test
    public void aSessionEndedByLogoutIsNotLoadedAtTheNextStart() throws Exception {
        final MivenoApplication app = (MivenoApplication) RuntimeEnvironment.getApplication();
        StandIns.signIn(app, () -> app.getApiClient().login("anna@example.com", "anna1234"));
        app.getApiClient().logout(); // the server ends the session cookie with Max-Age=0
        // The cookie store may be written after logout's answer arrives, so this polls instead of
        // checking once.
        StandIns.waitFor("no session cookie in the next start's store", () -> {
            // A new store loaded from the same preferences stands for what the next start would
            // read.
            PrefsCookieStore next = new PrefsCookieStore();
            next.load(app.getSharedPreferences("cookies", Context.MODE_PRIVATE));
            return next.getCookies().isEmpty();
        });
    }

    /**
     * A plain Application means none of the app's own start-up code runs before the test writes
     * its old database.
     */
    @Test
    @Config(application = Application.class)
    public void upgradeAddsTheColumnsOfAStepWhoseOtherStatementsFail() {
        Context context = RuntimeEnvironment.getApplication();
        // Builds a store at version 3 that has only an Address table, so the other statements of
        // the upgrade step fail.
        SQLiteDatabase old = context.openOrCreateDatabase("data.db", Context.MODE_PRIVATE, null);
        old.execSQL("create table Address (id integer primary key)"); // a version 3 store without the step's other tables
        old.setVersion(3);
        old.close();
        // Opening through DatabaseHelper runs its upgrade from version 3; the query then shows
        // whether Address gained its phone column anyway.
        Cursor address = new DatabaseHelper(context).getWritableDatabase().rawQuery("select * from Address", null);
        assertTrue(Arrays.toString(address.getColumnNames()), address.getColumnIndex("phone") >= 0);
        address.close();
    }
}
