/*
 * Robolectric tests that run payment processes against a PaymentServer listening on localhost.
 * Every state a process reports goes into the states queue. awaitEnd drains the main looper and
 * polls the queue until COMPLETED, ERROR or CANCELED arrives or 20 seconds pass. The network-error
 * tests point the process at a port where nothing listens, then act on the dialog that appears.
 */
package ch.datatrans.payment.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.Looper;
import android.widget.FrameLayout;

import ch.datatrans.payment.AliasPaymentMethodCreditCard;
import ch.datatrans.payment.BusinessException;
import ch.datatrans.payment.Payment;
import ch.datatrans.payment.PaymentMethod;
import ch.datatrans.payment.PaymentMethodCreditCard;
import ch.datatrans.payment.PaymentMethodType;
import ch.datatrans.payment.PaymentProcessState;

import java.io.IOException;
import java.net.ServerSocket;
import java.util.Map;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import paymentserver.PaymentServer;

/** The payment process as MivenoApplication.startPayment runs it, against the payment-server stand-in. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class PaymentProcessAndroidTest {

    /**
     * JUnit builds a new instance for each test, so every test gets a fresh activity and an empty
     * states queue.
     */
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    private final LinkedBlockingQueue<PaymentProcessState> states = new LinkedBlockingQueue<>();
    private PaymentServer server;

    @After
    public void tearDown() {
        // Null in tests that never start a server, such as the cancel-from-dialog test.
        if (server != null) {
            server.stop();
        }
    }

    /** The stand-in, switched to paid: only tests do that. */
    private static PaymentServer paidServer(int port) throws IOException {
        // Overriding accepts to return true makes the server accept every payment. The default
        // PaymentServer, used in defaultStandInDeclinesStoredAlias, ends the payment in ERROR.
        return new PaymentServer(port) {
            @Override
            protected boolean accepts(Map<String, String> payment) {
                return true;
            }
        };
    }

    /** A port where nothing listens: the payment server is out of reach. */
    private static int freePort() throws IOException {
        // Port 0 lets the OS pick a free port. The socket is closed when the try block ends, so
        // the port is free but nothing listens on it.
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    private PaymentProcessAndroid startPayment(int port, PaymentMethod mean) {
        Payment payment = new Payment("1100004624", "4711", "CHF", 1990 + 500, "30916165706580013", null);
        ResourceProvider resources = new ResourceProvider() {
            @Override
            public String getServerUrl(Context context) {
                // The trailing slash is part of the base URL the process receives.
                return "http://localhost:" + port + "/";
            }
        };
        PaymentProcessAndroid process = new PaymentProcessAndroid(resources, new FrameLayout(activity), payment, mean);
        process.setTestingEnabled(true);
        // The listener is added before start(), so the earliest states also reach the queue.
        process.addStateListener(p -> states.add(p.getState()));
        process.start();
        return process;
    }

    private static PaymentMethodCreditCard newCard() {
        return new PaymentMethodCreditCard(PaymentMethodType.VISA, "4900000000000086", 2030, 12, 123, "Anna Muster");
    }

    private PaymentProcessState awaitEnd() throws InterruptedException {
        long end = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < end) {
            // Listener callbacks and dialogs posted to the main looper run only when it is idled,
            // so the loop idles it before each poll.
            shadowOf(Looper.getMainLooper()).idle();
            // Waits up to 20 ms per round. Non-terminal states are taken from the queue and
            // dropped.
            PaymentProcessState state = states.poll(20, TimeUnit.MILLISECONDS);
            if (state == PaymentProcessState.COMPLETED || state == PaymentProcessState.ERROR
                    || state == PaymentProcessState.CANCELED) {
                return state;
            }
        }
        throw new AssertionError("the payment did not end");
    }

    private AlertDialog awaitNetworkErrorDialog() throws InterruptedException {
        long end = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
            // ProgressDialog extends AlertDialog, so it is excluded to avoid mistaking a progress
            // spinner for the error dialog.
            if (dialog != null && dialog.isShowing() && !(dialog instanceof ProgressDialog)) {
                return dialog;
            }
            // Nothing here can be blocked on, so the loop sleeps 20 ms between checks.
            Thread.sleep(20);
        }
        throw new AssertionError("no network-error dialog");
    }

    @Test
    public void newCardPaidCompletesWithAlias() throws Exception {
        // With port 0 the server picks its own port; getPort reports the one actually in use.
        server = paidServer(0);
        server.start();
        PaymentProcessAndroid process = startPayment(server.getPort(), newCard());

        assertEquals(PaymentProcessState.COMPLETED, awaitEnd());
        assertEquals(PaymentProcessState.COMPLETED, process.getState());
        assertTrue(process.getAliasPaymentMethod() instanceof AliasPaymentMethodCreditCard);
        // A completed new-card payment must yield a credit-card alias of exactly 16 characters.
        assertEquals(16, process.getAliasPaymentMethod().getAlias().length());
    }

    @Test
    public void cancelAfterCompletionLeavesThePaymentCompleted() throws Exception {
        server = paidServer(0);
        server.start();
        // Built directly rather than through startPayment, so the server URL is given by
        // setServerUrl and states come through addListener.
        WebViewPaymentProcess process = new WebViewPaymentProcess(new ResourceProvider(), new FrameLayout(activity),
                new Payment("1100004624", "4711", "CHF", 2490, "30916165706580013", null), newCard());
        process.setServerUrl("http://localhost:" + server.getPort() + "/");
        process.addListener(p -> states.add(p.getState()));
        process.start();
        assertEquals(PaymentProcessState.COMPLETED, awaitEnd());

        // Cancelling after COMPLETED must neither change the state nor report a new one, so poll
        // finds the queue empty and returns null.
        process.cancel();
        assertEquals(PaymentProcessState.COMPLETED, process.getState());
        assertEquals(null, states.poll());
    }

    @Test
    public void defaultStandInDeclinesStoredAlias() throws Exception {
        server = new PaymentServer(0);
        server.start();
        PaymentProcessAndroid process = startPayment(server.getPort(), new AliasPaymentMethodCreditCard(
                PaymentMethodType.MASTERCARD, "70119122433810042", "4111", 2030, 6, "Anna Muster"));

        assertEquals(PaymentProcessState.ERROR, awaitEnd());
        assertTrue(process.getException() instanceof BusinessException);
    }

    @Test
    public void lostConnectionShowsDialogWhoseRetryResumes() throws Exception {
        int port = freePort();
        PaymentProcessAndroid process = startPayment(port, newCard());

        AlertDialog dialog = awaitNetworkErrorDialog();
        // While the error dialog is showing, the process stays STARTED rather than failing.
        assertEquals(PaymentProcessState.STARTED, process.getState());
        assertEquals(activity.getString(ch.miveno.mediamarkt.android.R.string.nw_error_button_retry),
                dialog.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());

        // The server comes up on the same port before the retry is clicked, so the retried request
        // reaches it and the payment completes.
        server = paidServer(port);
        server.start();
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertEquals(PaymentProcessState.COMPLETED, awaitEnd());
        assertNotNull(process.getAliasPaymentMethod().getAlias());
    }

    @Test
    public void cancelInNetworkErrorDialogCancels() throws Exception {
        PaymentProcessAndroid process = startPayment(freePort(), newCard());

        // The negative button cancels the payment, which must end in CANCELED.
        awaitNetworkErrorDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        assertEquals(PaymentProcessState.CANCELED, awaitEnd());
        assertEquals(PaymentProcessState.CANCELED, process.getState());
    }
}
