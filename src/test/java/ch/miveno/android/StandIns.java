package ch.miveno.android;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import ch.miveno.android.activity.WelcomeActivity;
import ch.miveno.entities.Image;
import ch.miveno.mediamarkt.android.R;

import com.j256.ormlite.dao.BaseDaoImpl;
import com.j256.ormlite.dao.Dao;

import helpdesk.HelpdeskServer;
import paymentserver.PaymentServer;
import stubs.apiserver.ApiServer;

import org.robolectric.Robolectric;

import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.sql.SQLException;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicBoolean;

import net.brineza.util.ConsumerFunction;

/**
 * The stand-ins the app talks to (API, payment and helpdesk server), started on the ports of the
 * app's settings, and what tests and the launcher need to drive the app under Robolectric.
 */
public final class StandIns implements AutoCloseable {

    public final ApiServer api;
    public final PaymentServer payment;
    public final HelpdeskServer helpdesk;

    public StandIns(Context context) throws IOException {
        this(context, new PaymentServer(port(context, R.string.payment_server_url)));
    }

    /** With a payment server of the caller's (a test may make one that accepts payments). */
    public StandIns(Context context, PaymentServer payment) throws IOException {
        // what a device gives: its id, which the anonymous start registers
        Settings.Secure.putString(context.getContentResolver(), Settings.Secure.ANDROID_ID, "device-1");
        BaseDaoImpl.clearAllInternalObjectCaches(); // ORMLite's object cache is static: it outlives earlier runs' databases
        api = new ApiServer(port(context, R.string.api_url));
        this.payment = payment;
        payment.setMerchantUrl(api.getUrl()); // accepted payments are reported to the API stand-in
        payment.start();
        helpdesk = HelpdeskServer.start(port(context, R.string.fd_domain));
    }

    private static int port(Context context, int url) {
        return Uri.parse(context.getString(url)).getPort();
    }

    @Override
    public void close() {
        api.stop();
        payment.stop();
        helpdesk.stop();
    }

    /**
     * A request to the API stand-in as another client would send it, with a client of its own, so
     * the app's cookies stay the app's; cookie is that client's session cookie, or null.
     */
    public HttpResponse<String> send(String cookie, String method, String path, String body) throws Exception {
        HttpRequest.Builder request = HttpRequest.newBuilder(URI.create(api.getUrl() + path))
                .header("Content-Type", "application/json")
                .method(method, body == null ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofString(body));
        if (cookie != null) request.header("Cookie", cookie);
        return HttpClient.newHttpClient().send(request.build(), HttpResponse.BodyHandlers.ofString());
    }

    /**
     * Signs in from the welcome screen with the request (the app's login or register call), waits
     * for the user's data and returns the last activity the app started (its main screen), taking
     * every started activity off the queue.
     */
    public static Intent signIn(MivenoApplication app, Runnable request) throws Exception {
        Robolectric.buildActivity(WelcomeActivity.class).setup();
        request.run();
        waitFor("user data", () -> app.getDataStore().getCurrentUser() != null && !app.hasPendingWork());
        Intent next = null;
        for (Intent started; (started = shadowOf(app).getNextStartedActivity()) != null; ) next = started;
        return next;
    }

    /** Runs the main looper until the condition holds, while the stand-ins answer. */
    public static void waitFor(String what, Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 15000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) return;
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting for " + what);
            Thread.sleep(20);
        }
    }

    /**
     * Waits until the app has no request and no database write pending: the write that saves an
     * answer is queued on the app's database thread only after its request has ended, so a marker
     * queued there behind it must have run too.
     */
    public static void waitForSaved(MivenoApplication app) throws Exception {
        waitFor("requests", () -> !app.hasPendingWork());
        AtomicBoolean ran = new AtomicBoolean();
        app.getDataStore().runAsync(Image.class, new ConsumerFunction<Dao<Image, Long>, SQLException>() {
            @Override
            public void accept(Dao<Image, Long> dao) {
                ran.set(true);
            }
        });
        waitFor("saved", () -> ran.get() && !app.hasPendingWork());
    }

    /** The texts of the visible text views below the view, in layout order. */
    public static void texts(View v, List<String> out) {
        if (v.getVisibility() != View.VISIBLE) return;
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
            out.add(((TextView) v).getText().toString());
        }
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) texts(g.getChildAt(i), out);
        }
    }
}
