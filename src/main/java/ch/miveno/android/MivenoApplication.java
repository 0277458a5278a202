/*
 * Keeps app-wide state for the whole process and builds the API client in onCreate, registering
 * itself as that client's UI listener. Each API update reaches updateUi, which handles login
 * state, credential storage, image decoding into the LRU cache, pending counters and
 * code-redemption messages, then forwards the same token to the registered listeners on the
 * current activity's UI thread. Activities report themselves through onCreateActivity and
 * onResumeActivity; the activity they report anchors every dialog and activity start, and is
 * redirected to the welcome or main screen depending on the login state kept in the default
 * SharedPreferences. Card payments, push-message routing, QR codes and deal opening are also
 * handled here.
 */
package ch.miveno.android;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.net.http.HttpResponseCache;
import android.os.Build;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.support.v4.util.LruCache;
import android.support.v7.app.AppCompatActivity;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.webkit.CookieSyncManager;
import android.widget.TextView;
import android.widget.Toast;

import ch.datatrans.payment.AliasPaymentMethodCreditCard;
import ch.datatrans.payment.Payment;
import ch.datatrans.payment.PaymentMethod;
import ch.datatrans.payment.PaymentMethodCreditCard;
import ch.datatrans.payment.PaymentMethodType;
import ch.datatrans.payment.PaymentProcessState;
import ch.datatrans.payment.android.IPaymentProcessStateListener;
import ch.datatrans.payment.android.PaymentProcessAndroid;
import ch.datatrans.payment.android.ResourceProvider;
import ch.miveno.android.activity.BaseActivity;
import ch.miveno.android.activity.MainActivity;
import ch.miveno.android.activity.NavigationDrawerActivity;
import ch.miveno.android.activity.OrderFlowActivity;
import ch.miveno.android.activity.WelcomeActivity;
import ch.miveno.android.fragment.BaseFragment;
import ch.miveno.android.fragment.cards.CardsFragment;
import ch.miveno.android.fragment.generic.WebViewFragment;
import ch.miveno.android.fragment.more.FindFriendsFragment;
import ch.miveno.android.fragment.more.FriendsListFragment;
import ch.miveno.android.fragment.trade.TradeFragment;
import ch.miveno.android.util.AnalyticsTracker;
import ch.miveno.android.util.AppUtils;
import ch.miveno.android.util.DatabaseHelper;
import ch.miveno.android.util.FacebookSessionUtil;
import ch.miveno.android.util.MainThreadExecutor;
import ch.miveno.android.util.NotificationData;
import ch.miveno.android.util.ThemedContextWrapper;
import ch.miveno.android.util.cookies.PrefsCookieStore;
import ch.miveno.android.util.crypto.CredentialStore;
import ch.miveno.datamodel.DataModel;
import ch.miveno.dao.MivenoDao;
import ch.miveno.query.QueryOptions;
import ch.miveno.entities.ApiError;
import ch.miveno.entities.CardUnit;
import ch.miveno.entities.Credit;
import ch.miveno.entities.Deal;
import ch.miveno.entities.DealPrice;
import ch.miveno.entities.Notification;
import ch.miveno.entities.Order;
import ch.miveno.entities.PartnerLinkResponse;
import ch.miveno.entities.PaymentMean;
import ch.miveno.entities.Product;
import ch.miveno.entities.User;
import ch.miveno.mediamarkt.android.R;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.ralrolor.mobihelp.Mobihelp;
import com.ralrolor.mobihelp.MobihelpConfig;
import com.j256.ormlite.android.AndroidConnectionSource;
import com.newrelic.agent.android.NewRelic;
import com.newrelic.agent.android.instrumentation.BitmapFactoryInstrumentation;
import com.parse.Parse;
import com.parse.PushService;

import uk.co.chrisjenx.calligraphy.CalligraphyConfig;
import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;
import uk.co.chrisjenx.calligraphy.TypefaceUtils;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.CookieManager;
import java.net.HttpCookie;
import java.net.URI;
import java.sql.SQLException;
import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.TimeZone;

import net.hockeyapp.android.CrashManager;
import net.hockeyapp.android.CrashManagerListener;
import net.hockeyapp.android.UpdateManager;
import net.brineza.util.UiUpdateListener;
import net.brineza.util.ValueConsumer;

/**
 * Application class that always lives for the whole run time of the app. Serves
 * as a <i>God-class</i> for any global dependency that needs to be used
 * throughout all {@link Activity Activities} and {@link Fragment Fragments},
 * but ideally should be accessed in a central place.
 */
public class MivenoApplication extends Application implements UiUpdateListener {

  /**
   * Log tag shared by every log call in this class and in its inner and anonymous classes.
   */
  private static final String TAG = MivenoApplication.class.getSimpleName();

  /**
   * Shared 1x1 placeholder stored in the image cache while a download is pending or after it
   * returned no bytes. It is compared by identity: getCachedBitmap hides it, and the cache's
   * entryRemoved never recycles it.
   */
  private static final Bitmap EMPTY_BITMAP = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_4444);

  /**
   * Thread count passed to the DataModel: for example, 4 processors give 5 and a single processor
   * gives 2.
   */
  public static final int THREAD_POOL_SIZE = Runtime.getRuntime().availableProcessors() > 1 ? 5 : 2;

  /**
   * Set to true for the duration of updateUi. While it is set, addUpdateListener ignores new
   * listeners and removeUpdateListener queues removals in deferredListeners instead of changing
   * the set.
   */
  private boolean isUpdatingUi = false;

  /**
   * {@link LayoutInflater} instance used to inflate views throughout the app.
   */
  private LayoutInflater inflater;

  /**
   * Collection of {@link UiUpdateListener UiUpdateListeners} that will receive
   * update messages triggered by the API layer. An Activity or Fragment class
   * should create an instance of {@link UiUpdateListener} and register to
   * receive updates when it becomes active, and unregister before or in
   * {@link Activity#onPause()}, {@link Activity#onStop()},
   * {@link Fragment#onPause()} or similar lifecycle methods. Note that updates
   * are only delivered while there is a current {@link Activity} that is not
   * finishing.
   */
  private Set<UiUpdateListener> updateListeners;

  /**
   * Listeners removed while an update is running; dispatchUpdate removes them from updateListeners
   * only after it has finished iterating. This avoids modifying the HashSet in the middle of the
   * loop.
   */
  private List<UiUpdateListener> deferredListeners = new LinkedList<>();

  /**
   * If not null, contains the Activity that is the parent Activity for
   * alerting. This is set in {@link #onCreateActivity(Activity)} and
   * {@link #onResumeActivity(Activity)}.
   */
  private Activity currentActivity;

  /**
   * Image cache for decoded bitmaps. Downloaded images are decoded with
   * {@link Bitmap.Config#RGB_565} to reduce the runtime memory footprint.
   */
  private LruCache<String, Bitmap> imageCache;

  /**
   * Number of API requests in flight. The DataModel's start and end tokens in updateUi increment
   * and decrement it, and hasPendingRequests reads it.
   */
  private int pendingRequests;

  /**
   * Number of uploads in flight, counted the same way as pendingRequests from the upload start and
   * end tokens in updateUi.
   */
  private int pendingUploads;

  /**
   * Deal whose price was requested through requestPrice. The next DealPrice update handled in
   * updateUi consumes it and sets it back to null.
   */
  private Deal pendingDeal;

  /**
   * Created once in onCreate. Nearly every other method reaches the server or the database through
   * it, so none of them may run before onCreate has finished.
   */
  private DataModel apiClient;

  /**
   * Card data typed in by the user through createCreditCard. When it is set, startPayment pays
   * with it and creates an alias; after a completed payment it is cleared, so later payments use
   * the stored alias instead.
   */
  private PaymentMethodCreditCard creditCard;

  /**
   * Object mapper that can read JSON API responses into Java objects. It is
   * configured to pass null for unknown enum values.
   * Singleton instance created on demand in {@link #getMapper()}.
   */
  private ObjectMapper mapper;

  /**
   * Created lazily under the instance lock in getTracker.
   */
  private AnalyticsTracker tracker;

  /**
   * createUser flag from the last loginWithFacebook call. The registration-retry dialog in
   * updateUi passes it back to retryRegistration.
   */
  private boolean facebookCreateUser;

  /**
   * Only stored and returned by this class; setStartFragmentClass writes it and
   * getStartFragmentClass reads it.
   */
  private Class<? extends BaseFragment> startFragmentClass;

  /**
   * Shared callback for the code-redemption dialogs in updateUi. It sends the same UI token
   * whether the user confirmed or cancelled, because the value is ignored.
   */
  private final ValueConsumer<Boolean> codeResultListener = new ValueConsumer<Boolean>() {

    @Override
    public void consume(Boolean value) {
      notifyUi(59409);
    }
  };

  /**
   * QueryOptions of failed requests that could not be retried through a dialog. retryPending
   * re-sends them and then empties the set; being a HashSet, it holds equal options only once.
   */
  private Set<QueryOptions> pendingRetries;
  /**
   * Receives request outcomes from the DataModel and decides whether the user is asked directly or
   * the failure is queued for later.
   */
  private DataModel.Listener apiListener = new DataModel.Listener() {

    @Override
    public void onFailed(final boolean canRetry, final ApiError code,
                         final QueryOptions options) {
      // The dialog path needs both a retryable error and an activity that is not finishing. Every
      // other failure goes to pendingRetries and is broadcast, so a screen can offer the retry
      // later.
      if (canRetry && hasActiveActivity()) {
        // An internal error gets a formatted message with its error code, plus a Cancel button
        // because alert is passed as showDialog's cancel flag. Any other error shows the server's
        // message with only an OK button.
        final boolean alert = code.isInternalError();
        final String message = alert
                ? getString(R.string.dialog_retry_connect_message, code.getErrorCode())
                : code.getMessage();
        showDialog(message, alert, new ValueConsumer<Boolean>() {

          @Override
          public void consume(Boolean value) {
            // The request is retried only when the user pressed OK on an internal-error dialog. An
            // OK on a plain server message only closes the dialog.
            if (value && alert) {
              apiClient.retryRequest(options);
            }
          }
        });
      } else {
        // Queued first and then broadcast, so listeners reacting to the token already see
        // hasPendingRetries() return true.
        pendingRetries.add(options);
        notifyUi(59441, code, options);
      }
    }

    @Override
    public void onCompleted(final boolean canRetry, final ApiError code, final QueryOptions options) {
      // showAnonymousUpgrade throws IllegalStateException unless the stored login state is
      // ANONYMOUS. This path therefore relies on the DataModel reporting canRetry only for
      // anonymous sessions.
      if (canRetry && hasActiveActivity()) {
        showAnonymousUpgrade();
      }
    }
  };
  /**
   * True while the background thread in getLoadingAnimation is loading the drawable. It keeps a
   * second call from starting another thread.
   */
  private boolean loadingAnimationStarting;
  /**
   * Null until the background load has finished, and it stays null if that load fails.
   */
  private AnimationDrawable loadingAnimation;

  /**
   * Installs a process-wide java.net CookieManager backed by the "cookies" preferences file, so
   * cookies persist across restarts.
   */
  private void initCookies() {
    PrefsCookieStore store = new PrefsCookieStore();
    store.load(getSharedPreferences("cookies", MODE_PRIVATE));
    // CookieSyncManager needs createInstance before syncCookies can call getInstance, which is why
    // this runs from onCreate.
    CookieSyncManager.createInstance(getApplicationContext());
    CookieManager cookieManager = new CookieManager(store, null);
    CookieManager.setDefault(cookieManager);
  }

  /**
   * Sets the default font for views created through the Calligraphy-wrapped inflater and context,
   * and maps the fontPath attribute so layouts can pick another font.
   */
  private void initFonts() {
    CalligraphyConfig.initDefault(new CalligraphyConfig.Builder()
            .setDefaultFontPath(getString(R.string.font_regular))
            .setFontAttrId(R.attr.fontPath)
            .build());
  }

  /**
   * Works only when the stored login state is ANONYMOUS or LOGGED_IN. It points the DAO at the
   * stored user id and then starts loading user and app data; with NOT_LOGGED_IN it does nothing.
   */
  private void restoreSession() {
    if (hasSession()) {
      getDataStore().setCurrentUserId(getLoggedInUserId());
      apiClient.loadUserData();
      apiClient.loadAppData();
    }
  }

  /**
   * Needs a current user in the DAO. It is called from updateUi after the user data has arrived,
   * and a push notification opens MainActivity.
   */
  private void subscribePush() {
    PushService.subscribe(getApplicationContext(), getDataStore().getCurrentUser().getPushNotificationChannel(),
            MainActivity.class, R.drawable.ic_notification);
  }

  /**
   * Shown at most once per installation. Showing it needs a current activity, and the
   * "rating_dialog_shown" flag is written right after show() without waiting for the user's
   * choice.
   */
  private void showRatingDialog() {
    // Once the flag is true, later calls return without doing anything.
    if (currentActivity != null && !getPrefs().getBoolean("rating_dialog_shown", false)) {
      new AlertDialog.Builder(currentActivity)
              .setView(createMessageText(R.string.msg_app_rate_dialog))
              .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                  Mobihelp.showAppRater(currentActivity);
                }
              }).setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {

        @Override
        public void onClick(DialogInterface dialog, int which) {
          Mobihelp.showFeedback(currentActivity);
        }
      }).show();
      // Written even if the dialog is dismissed without a choice, so dismissing it also counts as
      // shown.
      getPrefs().edit().putBoolean("rating_dialog_shown", true).apply();
    }
  }

  /**
   * Copies the cookies of the API host from the default
   * {@link CookieManager} into the WebView cookie manager.
   */
  private void syncCookies() {
    // The WebView keeps its own cookie jar, separate from the java.net manager that initCookies
    // installs.
    android.webkit.CookieManager webCookie = android.webkit.CookieManager.getInstance();
    // The cast relies on initCookies having installed a java.net.CookieManager as the default
    // handler.
    CookieManager netCookie = (CookieManager) CookieManager.getDefault();
    String url = getString(R.string.api_url);
    // Only cookies stored for the API URI are copied, and each one is set on the WebView side
    // under the same URL string.
    List<HttpCookie> cookies = netCookie.getCookieStore().get(URI.create(url));
    if (cookies != null) {
      for (HttpCookie cookie : cookies) {
        webCookie.setCookie(url, cookie.toString());
      }
    }
    // Asks the WebView cookie manager to persist the copied cookies now instead of at its next
    // scheduled sync.
    CookieSyncManager.getInstance().sync();
  }

  /**
   * Removes the logged in user from {@link SharedPreferences}, clears the
   * stored notifications, and puts the app into the "not logged in" state.
   */
  private void logout() {
    // The push channel comes from the current user, so unsubscribing has to happen before the
    // session state below is reset.
    User user = getDataStore().getCurrentUser();
    if (user != null) {
      // With no current user nothing is unsubscribed, and the rest of the logout still runs.
      PushService.unsubscribe(getApplicationContext(), user.getPushNotificationChannel());
    }
    setAnalyticsUser(null);
    FacebookSessionUtil.closeSession();
    // Deletes every stored Notification row, so the next user does not see the previous user's
    // notifications.
    getDataStore().deleteAll(Notification.class);
    // After this write hasSession() returns false, so onActivityChanged sends any non-welcome
    // activity to WelcomeActivity.
    saveLoginState(LoginState.NOT_LOGGED_IN);
    setLoggedInUserId(0);
    openWelcome();
    getPrefs().edit().remove("last_password").remove("last_username").remove("last_fb_token").apply();
  }

  /**
   * True only if an activity has been reported and is not finishing. The code uses it as the
   * condition for showing dialogs, posting to the UI thread and starting activities from the
   * current activity.
   */
  private boolean hasActiveActivity() {
    return currentActivity != null && !currentActivity.isFinishing();
  }

  /**
   * Reads the stored code, defaulting to NOT_LOGGED_IN's code. An unknown stored code makes
   * fromCode return null, which hasSession counts as a session while isLoggedIn and isAnonymous
   * return false.
   */
  private LoginState getLoginState() {
    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
    return LoginState.fromCode(prefs.getInt("logged_in", LoginState.NOT_LOGGED_IN.getCode()));
  }

  /**
   * Written once by markAnonymousRegistered and read by registerAnonymous to choose between the
   * two sign-in calls.
   */
  private boolean isAnonymousRegistered() {
    return PreferenceManager.getDefaultSharedPreferences(this).getBoolean("anonymous_registered", false);
  }

  private void markAnonymousRegistered() {
    PreferenceManager.getDefaultSharedPreferences(this).edit().putBoolean("anonymous_registered", true).apply();
  }

  /**
   * Run on each resume with the current activity. The CrashManagerListener sends stored crash
   * reports without asking the user.
   */
  private void registerCrashReporting() {
    // build flavour check, resolved at build time
    int appIdRes = "store".equals("store")
            ? R.string.hockey_app_live_id
            : R.string.hockey_app_id;
    CrashManager.register(currentActivity, getString(appIdRes),
            new CrashManagerListener() {

              @Override
              public boolean shouldAutoUploadCrashes() {
                return true;
              }
            });
  }

  /**
   * Registers update checks with the HockeyApp id only when the two literal strings compare equal.
   */
  private void registerUpdates() {
    if ("store".equals("release")) {
      UpdateManager.register(currentActivity, getString(R.string.hockey_app_id));
    }
  }

  /**
   * Read-modify-write on the counter for one card kind, saved synchronously with commit. For
   * example, a stored count of 3 with add = 2 writes 5, and a missing key counts as 0. The UI is
   * then notified.
   */
  private void incrementCardCounter(int add, boolean instantPrizeCard) {
    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
    prefs.edit().putInt(counterKey(instantPrizeCard), getCardCount(instantPrizeCard) + add).commit();
    notifyUi(59425);
  }

  /**
   * Uses commit, so the new state is on disk before the next getLoginState call reads it.
   */
  private void saveLoginState(LoginState state) {
    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
    prefs.edit().putInt("logged_in", state.getCode()).commit();
  }

  /**
   * A value of 0 is written on logout and is also the default getLoggedInUserId returns when
   * nothing is stored.
   */
  public void setLoggedInUserId(long id) {
    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
    prefs.edit().putLong("logged_in_user", id).commit();
  }

  /**
   * Activity.runOnUiThread runs the task at once when called on the main thread and posts it
   * otherwise. When no usable activity exists, the task is silently dropped.
   */
  private void runOnUiThread(Runnable what) {
    if (hasActiveActivity()) {
      currentActivity.runOnUiThread(what);
    }
  }

  /**
   * Forwarding goes through runOnUiThread, so updates are delivered only while a current,
   * non-finishing activity exists. Without one, the token is lost and not queued.
   */
  private void notifyUi(final int token, final Object... p) {
    runOnUiThread(new Runnable() {

      @Override
      public void run() {
        dispatchUpdate(token, p);
      }
    });
  }

  /**
   * Shows a pending message at once, then asks the server for a partner link. When the response
   * arrives, the text is filled with its URL and code and shared through the ACTION_SEND chooser.
   */
  private void sharePartnerLink(final CardUnit unit) {
    showMessage(R.string.msg_partner_link_pending);
    // invitePartner passes null here, and sharePartnerLinkUnit passes a specific card unit.
    apiClient.linkPartner(unit, new ValueConsumer<PartnerLinkResponse>() {

      @Override
      public void consume(final PartnerLinkResponse response) {
        String partnerLink = response.getUrl();
        String partnerCode = response.getCode();
        // The resource string takes the link as its first format argument and the code as its
        // second.
        String message = getString(R.string.msg_send_invite_link, partnerLink, partnerCode);
        startActivitySafe(new Intent(Intent.ACTION_SEND)
                .putExtra(Intent.EXTRA_TEXT, message)
                .setType("text/plain"));
     }
    });
  }

  /**
   * Does nothing but log if the current activity already has the requested class. Otherwise the
   * target is started at the root of a new task.
   */
  private void goToActivity(Class<? extends Activity> activity) {
    if (activity.isInstance(currentActivity)) {
      Log.i(TAG, "goToActivity() called, but " + activity.getSimpleName() + " is already running.");
    } else {
      Intent intent = new Intent(getApplicationContext(), activity);
      // CLEAR_TASK together with NEW_TASK drops the existing back stack, so Back from the new
      // screen cannot return to the previous one.
      startActivitySafe(intent.addFlags(
              Intent.FLAG_ACTIVITY_CLEAR_TOP
                      | Intent.FLAG_ACTIVITY_NEW_TASK
                      | Intent.FLAG_ACTIVITY_CLEAR_TASK));
    }
  }

  /**
   * Passes the show command to all the {@link #updateListeners UI update listeners}
   * currently known.
   *
   * @param msgToken The message token that describes the UI change to execute.
   * @param p        The parameters for the update.
   */
  private void dispatchUpdate(int msgToken, Object... p) {
    // Each listener is timed. Anything slower than 10 ms is logged with its class name, an
    // anonymous class is shown as its enclosing class plus ".<anon>", and the first parameter and
    // the token are included, the token in hexadecimal.
    for (UiUpdateListener listener : updateListeners) {
      long start = System.currentTimeMillis();
      listener.updateUi(msgToken, p);
      long duration = System.currentTimeMillis() - start;
      if (duration > 10) {
        Class<? extends UiUpdateListener> cls = listener.getClass();
        String what = !cls.isAnonymousClass() ? cls.getSimpleName()
                : cls.getEnclosingClass().getSimpleName() + ".<anon>";
        String s = String.format("updating %s took %dms, p = %s, msg = %x", what, duration, p.length > 0 ? p[0] : null, msgToken);
        Log.d(TAG, s);
      }
    }
    // Removals requested while isUpdatingUi was set are applied only now, after the loop, so the
    // set is not modified while it is being iterated.
    for (UiUpdateListener listener : deferredListeners) {
      updateListeners.remove(listener);
    }
    deferredListeners.clear();
  }

  /**
   * Called from both {@link #onCreateActivity(Activity)} and
   * {@link #onResumeActivity(Activity)} to store a reference to a new "current"
   * {@link Activity}. Also forces {@link WelcomeActivity} to be shown if the
   * new activity is not {@link WelcomeActivity} and there is no session. Will
   * also automatically go to the {@link MainActivity} if the current activity
   * is {@link WelcomeActivity} and the user is logged in.
   *
   * @param activity The new "current" activity.
   * @return True if the new activity is valid, false if the application just
   * switched to another activity.
   */
  private boolean onActivityChanged(Activity activity) {
    // Stored before any redirect, so the activity being replaced is still the current one when
    // goToActivity checks its class.
    currentActivity = activity;
    Log.d(TAG, "current activity = " + currentActivity.getClass().getSimpleName());
    boolean isWelcome = currentActivity instanceof WelcomeActivity;
    /* before we do anything here, ensure that we stay on correct Activity */
    boolean isAcceptable = false;
    // Three cases. A logged-in user on the welcome screen goes to main, and no session on any
    // other screen goes to welcome; both return false. An anonymous session on the welcome screen
    // is accepted, because it has a session but is not LOGGED_IN.
    if (isLoggedIn() && isWelcome) {
      openMain();
    } else if (!hasSession() && !isWelcome) {
      openWelcome();
    } else {
      isAcceptable = true;
    }
    return isAcceptable;
  }

  /**
   * Dismisses the dialog, then hands the fixed value to the callback: OK buttons carry true and
   * Cancel buttons carry false. Closing with Back does not call it.
   */
  private class ConfirmListener implements DialogInterface.OnClickListener {

    private final ValueConsumer<Boolean> callback;
    private final Boolean value;

    ConfirmListener(ValueConsumer<Boolean> callback, boolean value) {
      this.callback = callback;
      this.value = value;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
      dialog.dismiss();
      if (callback != null) {
        callback.consume(value);
      }
    }
  }

  /**
   * Gives the SharedPreferences key for each card kind. getCardCount, incrementCardCounter and
   * resetCardCount all use it.
   */
  private String counterKey(boolean instantPrize) {
    return instantPrize ? "new_instant_prize_card_counter" : "new_card_counter";
  }

  /**
   * Works only when the current activity is an AppCompatActivity, otherwise it does nothing. The
   * redeem button requests a price for the deal and closes the dialog.
   */
  private void showRedeemDialog(final Deal deal) {
    if (currentActivity instanceof AppCompatActivity) {
      final Dialog dialog = new Dialog(currentActivity);
      dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
      // The transparent window background lets the inflated layout define the visible dialog
      // shape.
      dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
      View view = getInflater().inflate(R.layout.dialog_redeem_deal, null, false);
      view.findViewById(R.id.action_redeem_deal).setOnClickListener(new View.OnClickListener() {

        @Override
        public void onClick(View v) {
          requestPrice(deal);
          dialog.dismiss();
        }
      });
      dialog.setContentView(view);
      dialog.show();
    }
  }

  /**
   * A null uid clears the analytics user id, which logout uses.
   */
  private void setAnalyticsUser(String uid) {
    Log.v(TAG, "Set GA user...");
    getTracker().setTrackerField("&uid", uid);
  }

  public boolean isQuizAnswered() {
    return getPrefs().getBoolean("quiz_question_answered", false);
  }

  /**
   * Stores the answered flag locally and also reports it to the server.
   */
  public void markQuizAnswered() {
    setQuizAnswered(true);
    getApiClient().markContestAnswered();
  }

  // Context.getDeviceId() (API 34) returns an int, so this one has its own name.
  public String getDeviceIdentifier() {
    // ANDROID_ID serves as the device identifier for anonymous sign-in and as the key argument for
    // CredentialStore.
    return Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
  }

  public void showSupport() {
    Mobihelp.showSupport(this);
  }

  public Class<? extends BaseFragment> getStartFragmentClass() {
    return startFragmentClass;
  }

  /**
   * Lazily creates one tracker. The method is synchronized so concurrent first calls cannot create
   * two.
   */
  public synchronized AnalyticsTracker getTracker() {
    if (tracker == null) {
      tracker = new AnalyticsTracker(this);
    }
    return tracker;
  }

  /**
   * Returns null while the drawable is still loading or after a failed load. Callers must handle
   * null and call again later: the first call only starts the background thread.
   */
  public synchronized AnimationDrawable getLoadingAnimation() {
    if (loadingAnimation == null && !loadingAnimationStarting) {
      loadingAnimationStarting = true;
      // A separate thread keeps the drawable inflation off the caller's thread; the elapsed time
      // is logged.
      new Thread() {
        @Override
        public void run() {
          try {
            long start = System.currentTimeMillis();
            Resources resources = getResources();
            // Themed resources are unwrapped so the animation is loaded from the base Resources.
            if (resources instanceof ThemedContextWrapper.ThemedResources) {
              resources = ((ThemedContextWrapper.ThemedResources) resources).getBaseResources();
            }
            loadingAnimation = (AnimationDrawable)resources.getDrawable(R.drawable.loading_anim);
            loadingAnimation.start();
            long duration = System.currentTimeMillis() - start;
            Log.d(TAG, "loading the loading animation took " + duration + "ms");
          } catch (Exception e) {
            Log.w(TAG, "could not load loading animation", e);
          } finally {
            // Cleared even on failure, so the next call can try the load again.
            loadingAnimationStarting = false;
          }
        }
      }.start();
    }
    return loadingAnimation;
  }

  public void invitePartner() {
    sharePartnerLink(null);
  }

  /**
   * Returns 0 when the counter has never been written or has been removed by resetCardCount.
   */
  public int getCardCount(boolean instantPrizeCard) {
    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
    return prefs.getInt(counterKey(instantPrizeCard), 0);
  }

  /**
   * Uses the application context's default preferences, the same file as the PreferenceManager
   * calls elsewhere in this class.
   */
  public SharedPreferences getPrefs() {
    return PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
  }

  /**
   * The text view is inflated with the message_dialog_text layout, so dialog messages share one
   * appearance.
   */
  public TextView createMessageText(int res) {
    return createTextView(getString(res));
  }

  /**
   * Keeps the full card data in creditCard for the next startPayment and returns a PaymentMean
   * holding only the last four digits, expiry, holder and detected type. A pan shorter than 4
   * characters throws in substring.
   */
  public PaymentMean createCreditCard(String pan, int cvv, Date expiry, String holder) {
    Calendar expiryCal = Calendar.getInstance();
    expiryCal.setTime(expiry);
    // The time zone is set after setTime, so the year and month fields are computed in GMT.
    expiryCal.setTimeZone(TimeZone.getTimeZone("GMT"));
    PaymentMean.Type type = AppUtils.detectCardType(pan);
    PaymentMethodType pm = AppUtils.toPaymentMethodType(type);
    // Calendar months count from 0, so a March expiry gives 2 + 1 = 3. The card type comes from
    // AppUtils.detectCardType on the pan.
    creditCard = new PaymentMethodCreditCard(pm, pan, expiryCal.get(Calendar.YEAR), expiryCal.get(Calendar.MONTH) + 1, cvv, holder);
    PaymentMean mean = new PaymentMean();
    // A 16-digit pan gives substring(12), which keeps digits 13 to 16.
    mean.setCardNumberSuffix(pan.substring(pan.length() - 4));
    mean.setExpiryDate(expiry);
    mean.setHolder(holder);
    mean.setType(type);
    return mean;
  }

  /**
   * code is the activity result code, not the request code. Only RESULT_OK with an active activity
   * starts the upload.
   */
  public void onImagePicked(int code, Intent imageReturned) {
    if(hasActiveActivity() && code == Activity.RESULT_OK) {
      Uri uri = imageReturned.getData();
      // Queries the picked item's file path and MIME type, then opens the file by path for the
      // upload.
      String[] columns = new String[] { MediaStore.Images.Media.DATA, MediaStore.Images.Media.MIME_TYPE };
      Cursor cursor = currentActivity.getContentResolver().query(uri, columns, null, null, null);
      cursor.moveToFirst();
      String path = cursor.getString(cursor.getColumnIndex(columns[0]));
      String type = cursor.getString(cursor.getColumnIndex(columns[1]));
      cursor.close();
      try {
        String key = getString(R.string.amazon_upload_key);
        String bucket = getString(R.string.amazon_upload_url);
        // The upload is given a key and bucket from string resources. A missing file is only
        // logged.
        getApiClient().uploadProfilePicture(key, new FileInputStream(path), type, bucket);
      } catch (FileNotFoundException e) {
        Log.w(TAG, "selected image not found: " + path, e);
      }
    }
  }

  /**
   * OK only, because cancel is false, so the callback can only receive true.
   */
  public void showConfirm(int msgRes, ValueConsumer<Boolean> callback) {
    showConfirmWithCancel(msgRes, false, callback);
  }

  /**
   * With cancel true, a Cancel button is added that hands false to the callback.
   */
  public void showConfirmWithCancel(int msgRes, boolean cancel, ValueConsumer<Boolean> callback) {
    showDialog(getString(msgRes), cancel, callback);
  }

  /**
   * args are used as format arguments of the string resource.
   */
  public void showMessage(int msgRes, Object... args) {
    showToast(getString(msgRes, args));
  }

  /**
   * Prefers starting from the current activity. Without one, it starts from the application
   * context, which needs FLAG_ACTIVITY_NEW_TASK.
   */
  public void startActivitySafe(Intent intent) {
    if (hasActiveActivity()) {
      currentActivity.startActivity(intent);
    } else {
      Log.w(TAG, "attempting to start activity, but no current activity known");
      startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
    }
  }

  /**
   * Handles only links whose authority is "webview" and only inside a BaseActivity. The "url" and
   * "title" query parameters open a WebViewFragment pushed on the back stack under the tag
   * "webview".
   */
  public void openLink(Uri link) {
    if (hasActiveActivity() && currentActivity instanceof BaseActivity) {
      if (link.getAuthority().equalsIgnoreCase("webview")) {
        final String title = link.getQueryParameter("title");
        final String url = link.getQueryParameter("url");
        BaseFragment frag = WebViewFragment.instantiate(url);
        ((BaseActivity) currentActivity).addFragmentToBackStackWithTitle(frag, title, "webview").commit();
      }
    } else {
      Log.d(TAG, "link clicked, but no activity to show webview. link url = " + link);
    }
  }

  /**
   * The picker result comes back to the given fragment with request code 29553; its result code
   * and data are what onImagePicked expects.
   */
  public void pickImage(Fragment from) {
    from.startActivityForResult(new Intent(Intent.ACTION_PICK).setType("image/*"), 29553);
  }

  /**
   * SHOW_IMPLICIT asks for the keyboard without forcing it; hideKeyboard is the counterpart.
   */
  public void showKeyboard(View view) {
    InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
    imm.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
  }

  /**
   * Maps each push message code to a screen in the given activity. GENERAL only shows the text in
   * an alert, and any unlisted code is logged.
   */
  public void navigateToPushTarget(NavigationDrawerActivity activity, Notification.MessageCode code,
                                    String message) {
    switch (code) {
    case NEW_TRADE_OFFER:
      // New offers open the inbox tab; accepted, declined and sticker messages open the outbox
      // tab.
      activity.showFragment(TradeFragment.Tabs.class)
              .setStartTab(TradeFragment.InboxFragment.class);
      break;
    case TRADE_ACCEPTED:
    case TRADE_DECLINED:
    case STICKER_SENT:
      activity.showFragment(TradeFragment.Tabs.class)
              .setStartTab(TradeFragment.OutboxFragment.class);
      break;
    case NEW_FRIEND_REQUEST:
      // Shows the friends list and then the find-friends screen, so the second call decides what
      // ends up on top.
      activity.showFragment(FriendsListFragment.class);
      activity.showFragment(FindFriendsFragment.class);
      break;
    case FRIEND_REQUEST_ACCEPTED:
      activity.showFragment(FriendsListFragment.class);
      break;
    case GENERAL:
      showAlert(message, null);
      break;
    case NEW_CREDIT_AVAILABLE:
      activity.showFragment(CardsFragment.class);
      break;
    default:
      Log.w(TAG, "push message code was invalid, can not navigate to corresponding view");
      break;
    }
  }

  /**
   * Ignores the message unless a session exists and the channel equals the current user's push
   * channel. The JSON body is parsed with getMapper, where unknown enum values become null.
   */
  public void handlePushMessage(NavigationDrawerActivity activity, String channel, String message) {
    if (hasSession() && channel.equals(getDataStore().getCurrentUser().getPushNotificationChannel())) {
      try {
        NotificationData data = getMapper().readValue(message, NotificationData.class);
        navigateToPushTarget(activity, data.code, data.message);
      } catch (IOException e) {
        Log.w(TAG, "could not parse push message: " + message, e);
      }
    }
  }

  /**
   * Same as invitePartner, but for a specific card unit.
   */
  public void sharePartnerLinkUnit(CardUnit unit) {
    sharePartnerLink(unit);
  }

  /**
   * Opens the given {@link Deal} according to its current state. If its
   * details are not loaded yet, they are requested. If it can not be bought,
   * a message is shown. A variable priced deal without a
   * {@link DealPrice price} offers to {@link #requestPrice(Deal) request} one,
   * otherwise the order flow is started.
   *
   * @param deal The deal to "open".
   */
  public void openDeal(Deal deal) {
    // If details are missing it only requests them. Another call has to open the deal once they
    // arrive.
    if (!deal.detailsLoaded()) {
      apiClient.loadDealDetails(deal);
    } else {
      if (!canBuy(deal)) {
        showMessage(R.string.not_enough_cards);
      } else if (deal.isVariablePricing() && !getDataStore().hasValidPrice(deal.getServerId())) {
        // Only variable-priced deals without a valid stored price reach the redeem dialog. Its
        // button leads to requestPrice, and updateUi calls openDeal again when the price update
        // arrives.
        showRedeemDialog(deal);
      } else {
        startActivitySafe(new Intent(getApplicationContext(), OrderFlowActivity.class)
                .putExtra("deal_id", deal.getDbId()));
      }
    }
  }

  /**
   * Builds a payment from the order, using either the newly entered card or the stored alias, and
   * starts the payment process in the given anchor view. A null product makes it log and return.
   */
  public void startPayment(final Order order, ViewGroup anchor) {
    Product p = order.getProduct();
    if (p == null) {
      Log.i(TAG, "can not start payment if order.product == null");
    } else {
      String merchant = getResources().getString(R.string.merchant_id);
      String ref = String.valueOf(order.getPayment().getServerId());
      String currency = getResources().getString(R.string.currency_code);
      // The amount is in cents: a price of 1990 plus 500 shipping gives 2490.
      int amount = p.getPriceInCents() + p.getShippingCostsInCents();
      String sign = order.getPayment().getSign();
      Payment payment = new Payment(merchant, ref, currency, amount, sign, null);
      // A card entered through createCreditCard takes priority over the order's stored payment
      // mean and requests an alias for it.
      boolean createAlias = creditCard != null;
      boolean temporaryAlias = PaymentProcessAndroid.debug;
      PaymentMethod mean;
      if (createAlias) {
        mean = creditCard;
      } else {
        // Without a new card, the stored mean must exist, otherwise it logs and returns before any
        // payment object is started.
        PaymentMean stored = order.getPayment().getPaymentMean();
        if (stored == null) {
          Log.w(TAG, "can not start payment if no payment mean or credit card is set for order");
          return;
        }
        // The expiry fields are read in GMT, matching createCreditCard, with the month converted
        // from 0-based to 1-based.
        Calendar cal = Calendar.getInstance(Locale.getDefault());
        cal.setTimeZone(TimeZone.getTimeZone("GMT"));
        cal.setTime(stored.getExpiryDate());
        PaymentMethodType type = AppUtils.toPaymentMethodType(stored.getType());
        mean = new AliasPaymentMethodCreditCard(
                type, stored.getAlias(), stored.getCardNumberSuffix(),
                        cal.get(Calendar.YEAR), cal.get(Calendar.MONTH) + 1,
                stored.getHolder());
      }
      ResourceProvider resourceProvider = new ResourceProvider();
      PaymentProcessAndroid payEngine = new PaymentProcessAndroid(resourceProvider, anchor, payment, mean);
      // The testing mode comes from a boolean resource.
      payEngine.setTestingEnabled(getResources().getBoolean(R.bool.datatrans_testing_mode));
      // Each state change is broadcast with the new state. Only COMPLETED and ERROR then get extra
      // handling below.
      payEngine.addStateListener(new IPaymentProcessStateListener() {

        @Override
        public void paymentProcessStateChanged(PaymentProcessAndroid process) {
          Log.d(TAG, "process state changed to " + process.getState().toString());
          // Sent through notifyUi, so this reaches listeners only while an active activity exists.
          notifyUi(59393, process.getState());

          if(process.getState() == PaymentProcessState.COMPLETED) {
            if (process.getAliasPaymentMethod() != null) {
              Log.d(TAG, "alias created");
            }
            Log.i(TAG, "payment completed");
            // When paying with a new card, the order's payment mean must already be set; otherwise
            // this throws. The returned alias is stored on it, and the mean is sent to the server
            // before creditCard is cleared.
            if (createAlias) {
              if (order.getPayment().getPaymentMean() == null) {
                throw new IllegalStateException("payment mean must be set when payment is started");
              }
              order.getPayment().getPaymentMean().setAlias(process.getAliasPaymentMethod().getAlias());
              apiClient.addPaymentMean(order.getPayment().getPaymentMean());
              creditCard = null;
            }
            // The order is updated for both new-card and alias payments once the process is
            // COMPLETED.
            apiClient.updateOrder(order);
            // The toast is posted through runOnUiThread, so it is dropped when no active activity
            // exists.
            runOnUiThread(new Runnable() {

              @Override
              public void run() {
                showMessage(R.string.order_payment_success);
              }
            });
          }
          // An ERROR state without an exception gets no log and no message.
          if (process.getState() == PaymentProcessState.ERROR && process.getException() != null) {
            Log.w(TAG, "datatrans error", process.getException());
            runOnUiThread(new Runnable() {

              @Override
              public void run() {
                showMessage(R.string.order_payment_failed);
              }
            });
          }
        }
      });
      // Nothing happens until start() is called, so the state listener has to be added before this
      // call.
      payEngine.start();
    }
  }

  /**
   * Sets the first content fragment to display.
   *
   * @param fragmentClass The first content fragment to show.
   */
  public void setStartFragmentClass(Class<? extends BaseFragment> fragmentClass) {
    startFragmentClass = fragmentClass;
  }

  public void showAlert(String message, ValueConsumer<Boolean> callback) {
    showDialog(message, false, callback);
  }

  /**
   * The flag is kept in facebookCreateUser so that a later registration retry uses the same
   * choice.
   */
  public void loginWithFacebook(String token, boolean createUser) {
    facebookCreateUser = createUser;
    getApiClient().loginWithFacebook(token, false, createUser);
  }

  /**
   * Does nothing without an active activity. The OK button always hands true to the callback; with
   * cancel, a Cancel button hands false.
   */
  public void showDialog(String message, boolean cancel, ValueConsumer<Boolean> callback) {
    if (hasActiveActivity()) {
      AlertDialog.Builder builder = new AlertDialog.Builder(currentActivity)
              .setView(createTextView(message))
              .setPositiveButton(R.string.ok, new ConfirmListener(callback, true));
      if (cancel) {
        builder.setNegativeButton(R.string.cancel, new ConfirmListener(callback, false));
      }
      // The dialog can also be closed with Back, which does not call the callback.
      builder.setCancelable(true)
              .show();
    }
  }

  /**
   * While an update is being dispatched the listener is ignored, not queued, so it must be added
   * again later if it should receive updates.
   */
  public void addUpdateListener(UiUpdateListener listener) {
    if (!isUpdatingUi) {
      updateListeners.add(listener);
    }
  }

  /**
   * The callback receives the 0-based index of the chosen entry in values, and nothing if the
   * dialog is cancelled.
   */
  public void showChoiceDialog(String[] values, final ValueConsumer<Integer> callback) {
    if (hasActiveActivity()) {
      final DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {

        @Override
        public void onClick(DialogInterface dialog, int which) {
          dialog.dismiss();
          if (callback != null) {
            callback.consume(which);
          }
        }
      };
      new AlertDialog.Builder(currentActivity).setItems(values, listener)
              .setCancelable(true).show();
    }
  }

  /**
   * Activities call this when they are created. The return value tells them whether they may stay
   * or were redirected.
   */
  public boolean onCreateActivity(Activity activity) {
    boolean result = onActivityChanged(activity);
    registerUpdates();
    return result;
  }

  /**
   * Also returns true for the placeholder, so preloadImage does not start a second download for a
   * URL that is still loading.
   */
  public boolean isCached(String url) {
    return imageCache.get(url) != null;
  }

  public Bitmap getCachedBitmap(String url) {
    Bitmap cachedBitmap = imageCache.get(url);
    // The placeholder is hidden as null, so callers cannot tell a pending or failed download from
    // a missing entry.
    return cachedBitmap == EMPTY_BITMAP ? null : cachedBitmap;
  }

  /**
   * Created once and reused. Its context is themed and wrapped by Calligraphy, so inflated views
   * get the configured fonts.
   */
  public LayoutInflater getInflater() {
    if (inflater == null) {
      Context context = CalligraphyContextWrapper.wrap(new ThemedContextWrapper(this, getApplicationContext()));
      inflater = LayoutInflater.from(context);
    }
    return inflater;
  }

  public void hideKeyboard(View view) {
    InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
    imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
  }

  /**
   * Shows a toast and requests prices for the deal. pendingDeal is then set for updateUi, which
   * opens the deal or shows an error when the price update arrives.
   */
  protected void requestPrice(Deal currentlyLoading) {
    showToast(getString(R.string.deal_price_requesting));
    getApiClient().loadDealPrices(currentlyLoading, true);
    pendingDeal = currentlyLoading;
  }

  /**
   * During an update the removal is queued and applied at the end of dispatchUpdate, so the
   * listener may still receive the update being dispatched.
   */
  public void removeUpdateListener(UiUpdateListener listener) {
    if (isUpdatingUi) {
      deferredListeners.add(listener);
    } else {
      updateListeners.remove(listener);
    }
  }


  /**
   * Removes the key, so getCardCount returns 0 afterwards, then notifies the UI.
   */
  public void resetCardCount(boolean instantPrizeCard) {
    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
    prefs.edit().remove(counterKey(instantPrizeCard)).commit();
    notifyUi(59425);
  }

  /**
   * Activities call this on resume. Crash reporting is registered again on each resume with the
   * new current activity.
   */
  public boolean onResumeActivity(Activity activity) {
    boolean acceptable = onActivityChanged(activity);
    registerCrashReporting();
    return acceptable;
  }

  /**
   * Combines the app's versionCode with the system http.agent property. For example, versionCode
   * 42 gives "MivenoAndroid/42 " followed by that property, and any lookup failure leaves
   * "Unknown".
   */
  public String getUserAgent() {
    String version = "Unknown";
    try {
      version = "" + getPackageManager().getPackageInfo(getPackageName(), 0).versionCode;
    } catch (Exception e) {
      // ignore
    }
    return "MivenoAndroid/" + version + " " + System.getProperty("http.agent");
  }

  /**
   * Puts the placeholder in first so a repeated call does not fetch again. The download result
   * later replaces it through updateUi.
   */
  public void preloadImage(String url) {
    if (!isCached(url)) {
      imageCache.put(url, EMPTY_BITMAP);
      apiClient.fetchUrl(url);
    }
  }

  /**
   * Sets a flag which signals whether the quiz question has been answered.
   *
   * @param answered Whether the quiz question has been answered.
   */
  public void setQuizAnswered(boolean answered) {
    getPrefs().edit().putBoolean("quiz_question_answered", answered).commit();
  }

  /**
   * Checks if the given deal can be ordered.
   *
   * @param deal The deal to check.
   * @return true if the deal can be ordered, false otherwise.
   */
  public boolean canBuy(Deal deal) {
    // A variable-priced deal needs a complete set or a valid stored price. A fixed-price deal
    // needs a complete set or a non-empty options list.
    if (deal.isVariablePricing()) {
      return getDataStore().hasCompleteSet(deal) || getDataStore().hasValidPrice(deal.getServerId());
    } else {
      return getDataStore().hasCompleteSet(deal)
              || (deal.getOptions() != null && deal.getOptions().size() > 0);
    }
  }

  /**
   * Prefers the current user's name. Without a user it uses the stored last_username, read through
   * CredentialStore with the device identifier, or "" if none is stored.
   */
  public CharSequence getUserName() {
    User user = getDataStore().getCurrentUser();
    String email;
    if (user != null) {
      email = user.getName();
    } else {
      email = CredentialStore.load(getPrefs(), getDeviceIdentifier(), "last_username");
      if (email == null) {
        email = "";
      }
    }
    return email;
  }

  /**
   * Uses the application context, so toasts can be shown without a current activity; Toast itself
   * needs a thread with a Looper.
   */
  public void showToast(String message) {
    Toast.makeText(getApplicationContext(), message, Toast.LENGTH_LONG).show();
  }

  /**
   * Inflated with the shared inflater, so dialog text gets the themed, font-wrapped context.
   */
  public TextView createTextView(String message) {
    TextView view = (TextView) getInflater().inflate(R.layout.message_dialog_text, null);
    view.setText(message);
    return view;
  }

  /**
   * Navigates to the {@link MainActivity}. If the {@link MainActivity} is
   * already running, does nothing.
   */
  public void openMain() {
    goToActivity(MainActivity.class);
  }

  /**
   * Does nothing but log if the current activity is already a WelcomeActivity.
   */
  public void openWelcome() {
    goToActivity(WelcomeActivity.class);
  }

  /**
   * A null content does nothing. Otherwise the first prefix from the resource array that matches,
   * ignoring case, is cut off and the rest is redeemed; if no prefix matches, "code does not
   * exist" is shown.
   */
  public void handleQrCode(String content) {
    if(content != null) {
      String code = null;
      String contentUpper = content.toUpperCase();
      String[] prefixes = getResources().getStringArray(R.array.qr_code_prefixes);
      for (String prefix : prefixes) {
        if (contentUpper.startsWith(prefix.toUpperCase())) {
          // Cuts by the prefix's length from the original text, so the code keeps its original
          // case. For example, a prefix "abc:" and content "ABC:x1" give "x1".
          code = content.substring(prefix.length());
          break;
        }
      }
      if (code != null) {
        getApiClient().redeemCode(code);
      } else {
        showMessage(R.string.code_does_not_exist);
      }
    }
  }

  /**
   * Opens WelcomeActivity in anonymous-upgrade mode. It must only be called for an anonymous
   * session, otherwise it throws with the stored state and the user id in the message.
   */
  public void showAnonymousUpgrade() {
    if(!isAnonymous()) {
      throw new IllegalStateException(
              String.format("" +
                      "Anonymous upgrade can only be shown to anonymous user, but logged in " +
                      "state = %s, current user ID = %d",
                      getLoginState().toString(), getDataStore().getCurrentUserId()));
    }
    startActivitySafe(new Intent(getApplicationContext(), WelcomeActivity.class)
            .putExtra(WelcomeActivity.ANON_UPGRADE_EXTRA, true));
  }

  /**
   * Attempts to open an URL in a browser or other application that can handle
   * it.
   *
   * @param url URL to open in, with the protocol prefix (http://, https:// etc.
   *            included.)
   * @return true if any application was found that can handle the provided
   * URL, false if no Activity exists that can handle the URL.
   */
  public boolean openUrl(String url) {
    // Checking for a matching activity first avoids an ActivityNotFoundException when no app can
    // open the URL.
    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
    PackageManager pm = getPackageManager();
    List<ResolveInfo> apps = pm.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
    boolean result = apps.size() > 0;
    if (result) {
      startActivitySafe(intent);
    }
    return result;
  }

  /**
   * Applies the regular font as one span over the whole text, for places where Calligraphy's
   * wrapped inflater does not apply.
   */
  public CharSequence styleText(String text) {
    SpannableStringBuilder builder = new SpannableStringBuilder(text);
    builder.setSpan(TypefaceUtils.getSpan(TypefaceUtils.load(getAssets(), getString(R.string.font_regular))),
            0, text.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
    return builder;
  }

  /**
   * On OK, the welcome screen opens. For a non-anonymous user the local logout and the server
   * logout then run; an anonymous session is left as stored.
   */
  public void confirmLogout() {
    showConfirmWithCancel(R.string.msg_confirm_logout, true, new ValueConsumer<Boolean>() {

      @Override
      public void consume(Boolean value) {
        if (value) {
          openWelcome();
          if (!isAnonymous()) {
            logout();
            getApiClient().logout();
          }
        }
      }
    });
  }

  public DataModel getApiClient() {
    return apiClient;
  }

  /**
   * The DAO belongs to the API client, so it is available only after onCreate has created
   * apiClient.
   */
  public MivenoDao getDataStore() {
    return getApiClient().getDatabase();
  }

  public PaymentMethodCreditCard getCreditCard() {
    return creditCard;
  }

  /**
   * Created lazily without locking. onCreate creates it first, when it hands the mapper to the
   * DataModel.
   */
  public ObjectMapper getMapper() {
    if (mapper == null) {
      mapper = new ObjectMapper();
      // Unknown enum values in JSON are read as null instead of failing the whole parse.
      mapper.configure(DeserializationFeature.READ_UNKNOWN_ENUM_VALUES_AS_NULL, true);
    }
    return mapper;

  }

  public void onBackground() {
  }

  public void onForeground() {
  }

  /**
   * Writes the installed HTTP response cache to storage. It does nothing below API 14 or when no
   * cache was installed.
   */
  public void flushHttpCache() {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
      HttpResponseCache cache = HttpResponseCache.getInstalled();
      if (cache != null) {
        cache.flush();
      }
    }
  }

  @Override
  public void onCreate() {
    super.onCreate();
    // The budget is about one fifth of the memory class in bytes. For example, a memory class of
    // 64 gives 64 * 209715 = 13421760 bytes, since 1048576 / 5 is cut to 209715.
    int cacheSize = ((ActivityManager) getSystemService(ACTIVITY_SERVICE))
            .getMemoryClass() * (1024 * 1024 / 5);
    Log.i(TAG, "cache size for images: " + cacheSize + " Bytes");
    imageCache = new LruCache<String, Bitmap>(cacheSize) {

      @Override
      protected int sizeOf(String key, Bitmap cached) {
        // Entries are weighed by their real byte size, so the limit above counts bytes, not
        // entries.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT
                ? cached.getAllocationByteCount() : cached.getByteCount();
      }

      @Override
      protected void entryRemoved(boolean evicted, String key, Bitmap oldValue, Bitmap newValue) {
        super.entryRemoved(evicted, key, oldValue, newValue);
        // An evicted bitmap may still be shown and the shared placeholder is used again, so only a
        // replaced bitmap is recycled; the views showing it get the new one in the same update.
        if (!evicted && oldValue != EMPTY_BITMAP) {
          oldValue.recycle();
        }
        // An evicted URL is broadcast so screens can load it again when needed.
        if (evicted) {
          notifyUi(59457, key);
        }
      }
    };

    // With both literals equal as written, the performance agent starts with the configured token.
    if ("store".equals("store")) {
      NewRelic.withApplicationToken(getString(R.string.newrelic_app_token)).start(this);
    }

    Parse.initialize(getApplicationContext(), getString(R.string.parse_app_id), getString(R.string.parse_client_key));
    Mobihelp.init(this, new MobihelpConfig(getString(R.string.fd_domain),
            getString(R.string.fd_appid), getString(R.string.fd_secret)));

    // The sets are created before the DataModel, whose listener callbacks use pendingRetries and
    // updateListeners.
    updateListeners = new HashSet<>();
    pendingRetries = new HashSet<>();
    pendingRequests = 0;
    pendingUploads = 0;
    // The cookie handler and the HTTP cache are installed before the API client is built and
    // before any request is made.
    initCookies();
    AppUtils.installHttpCache(getCacheDir(), "http_cache", 10 * 1024 * 1024L);
    String userAgent = getUserAgent();
    // The client gets the API URL, a main-thread executor, an ORMLite source, the failure
    // listener, the shared mapper, the thread count, the retry count and the user agent.
    apiClient = new DataModel(getString(R.string.api_url), new MainThreadExecutor(),
            new AndroidConnectionSource(new DatabaseHelper(getApplicationContext())),
            apiListener, getMapper(), THREAD_POOL_SIZE, getResources()
            .getInteger(R.integer.network_retry_count), userAgent);
    Log.d(TAG, "processors: " + Runtime.getRuntime().availableProcessors());
    // From here on, API updates reach updateUi in this class, which forwards them to the
    // registered listeners.
    apiClient.setUiListener(this);
    // Credentials saved at the last login are read back with the device identifier as key, so the
    // client can sign in again.
    apiClient.rememberCredentials(CredentialStore.load(getPrefs(), getDeviceIdentifier(), "last_username"),
            CredentialStore.load(getPrefs(), getDeviceIdentifier(), "last_password"),
            CredentialStore.load(getPrefs(), getDeviceIdentifier(), "last_fb_token"));
    try {
      // A database failure is only logged, and start-up carries on without it.
      apiClient.initDatabase();
    } catch (SQLException e) {
      Log.w(TAG, "could not open data base connection", e);
    }
    // Runs after the database and credentials are set up, so the stored session's data can load at
    // once.
    restoreSession();

    initFonts();
  }

  public boolean hasPendingRetries() {
    return pendingRetries.size() > 0;
  }

  public void clearPendingRetries() {
    pendingRetries.clear();
  }

  /**
   * Re-sends every queued request and then empties the set, whether or not the retries succeed.
   */
  public void retryPending() {
    for(QueryOptions options : pendingRetries) {
      apiClient.retryRequest(options);
    }
    clearPendingRetries();
  }

  public boolean hasPendingWork() {
    return hasPendingRequests() || hasPendingUploads();
  }

  public boolean hasPendingRequests() {
    return pendingRequests > 0;
  }

  public boolean hasPendingUploads() {
    return pendingUploads > 0;
  }

  /**
   * Receives every API token. It first handles the tokens this class cares about, then forwards
   * the token with its possibly changed parameters to the listeners, except when image decoding
   * fails.
   */
  @Override
  public void updateUi(final int token, Object... p) {
    isUpdatingUi = true;
    // A true first parameter marks, for the login tokens, that the session is anonymous.
    boolean result = p.length > 0 && p[0] instanceof Boolean && (Boolean)p[0];
    // tokens are the update message codes of the API layer
    switch (token) {
      // No break: after noting an anonymous registration, it falls through into the login handling
      // below.
      case 31506:
        if (result) {
          markAnonymousRegistered();
        }
      case 46865: {
        // The username, password and Facebook token are saved through CredentialStore, keyed by
        // the device identifier, for onCreate to restore.
        SharedPreferences.Editor prefs = getPrefs().edit();
        CredentialStore.save(prefs, getDeviceIdentifier(), "last_username", getApiClient().getUsername());
        CredentialStore.save(prefs, getDeviceIdentifier(), "last_password", getApiClient().getPassword());
        CredentialStore.save(prefs, getDeviceIdentifier(), "last_fb_token", getApiClient().getFacebookToken());
        prefs.apply();
        // A true result stores ANONYMOUS, and anything else stores LOGGED_IN.
        saveLoginState(result ? LoginState.ANONYMOUS : LoginState.LOGGED_IN);
        // The order matters: the state must be stored before restoreSession, which checks
        // hasSession, and before openMain.
        restoreSession();
        openMain();
        syncCookies();
        // The second parameter, if present and not null, becomes the event label.
        getTracker().sendEvent("users", "Login",
                p.length < 2 || p[1] == null ? null : p[1].toString());
        break;
      }

      // Upload and request start and end tokens adjust the counters read by hasPendingWork.
      case 34817:
        pendingUploads++;
        break;

      case 34818:
        pendingUploads--;
        break;

      case 46848:
        pendingRequests += 1;
        break;

      case 46849:
        pendingRequests = pendingRequests - 1;
        break;

      case 46858:
      case 46859: {
        // The first parameter holds the downloaded bytes and the second the URL. With no bytes,
        // the placeholder is cached so the URL counts as loaded.
        byte[] bytes = p[0] instanceof byte[] ? ((byte[]) p[0]) : null;
        String imgUrl = p[1].toString();
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inPreferredConfig = Bitmap.Config.RGB_565;
        // Images are decoded as RGB_565, which uses 2 bytes per pixel instead of 4.
        Bitmap bitmap = bytes == null ? EMPTY_BITMAP :
                BitmapFactoryInstrumentation.decodeByteArray(bytes, 0, bytes.length, options);
        if (bitmap != null) {
          imageCache.put(imgUrl, bitmap);
          // Listeners receive the decoded Bitmap in place of the raw bytes.
          p[0] = bitmap;
        } else {
          Log.w(TAG, "could not decode Bitmap from byte[]");
          // On a decode failure the flag is cleared before returning early, and listeners are not
          // notified.
          isUpdatingUi = false;
          return;
        }
        break;
      }

      case 46860:
        // a free order's answer arrives on the API callback thread; dialogs need the main thread
        runOnUiThread(new Runnable() {

          @Override
          public void run() {
            showRatingDialog();
          }
        });
        break;

      case 46862:
        showMessage(R.string.msg_upload_profile_picture_success);
        break;

      case 46863:
        showMessage(R.string.msg_upload_profile_picture_failed);
        break;

      // No break: after the login-failed message it falls through to logout and the welcome
      // screen.
      case 46867:
        showMessage(R.string.login_failed);
      case 46869:
      case 46874:
        logout();
        openWelcome();
        break;

      case 46868:
        showMessage(R.string.register_failed, ((ApiError) p[0]).getMessage());
        break;

      case 46870:
        showMessage(R.string.fb_not_registered);
        break;

      case 46871:
        showMessage(R.string.msg_fb_account_already_taken);
        break;

      // Offers to retry the registration. The retry runs only on OK and reuses the stored
      // facebookCreateUser flag.
      case 46872:
        showDialog(((ApiError) p[0]).getMessage(), true, new ValueConsumer<Boolean>() {

          @Override
          public void consume(Boolean value) {
            if(value) {
              apiClient.retryRegistration(true, facebookCreateUser);
            }
          }
        });
        break;

      // Builds an analytics label from the login method and error. For example, an email login
      // with error code 0 and HTTP 401 gives "emailerror401".
      case 46876: {
        ApiError code = (ApiError)p[0];
        QueryOptions options = (QueryOptions) p[1];

        String label = options.hasIdentifier ? "facebookerror" : "emailerror";
        if (code.getErrorCode() > 0) {
          label += code.getErrorCode();
        } else {
          label += code.getHttpCode();
        }
        getTracker().sendEvent("users", "Login", label);
        break;
      }

      // Once the user data has arrived, stores the user id and quiz flag, subscribes to push and
      // sets the analytics id; anonymous users get no analytics id.
      case 46880:
        setLoggedInUserId(getDataStore().getCurrentUserId());
        setQuizAnswered(getDataStore().getCurrentUser().getSettings().isContestAnswered());
        subscribePush();
        if (isLoggedIn()) {
          setAnalyticsUser("" + getLoggedInUserId());
        }
        break;

      // Each redeemed card adds 1 to its kind's counter.
      case 46944:
        incrementCardCounter(1, false);
        showMessage(R.string.code_redeem_success_card);
        break;

      case 46945:
        incrementCardCounter(1, true);
        showMessage(R.string.code_redeem_success_instant_prize);
        break;

      // The three code-failure dialogs share codeResultListener, so each ends with the same UI
      // update.
      case 46954:
        showConfirm(R.string.code_already_used_by_you, codeResultListener);
        break;

      case 46955:
        showConfirm(R.string.code_already_used, codeResultListener);
        break;

      case 46956:
        showConfirm(R.string.code_does_not_exist, codeResultListener);
        break;

      case 50433:
        showMessage(R.string.msg_send_card_success);
        break;

      case 50434:
        showMessage(R.string.msg_send_card_failure);
        break;

      // The counters grow by the number of cards of each kind in the received credit.
      case 50449: {
        Credit counter = (Credit)p[0];
        if (counter.hasCards()) {
          incrementCardCounter(counter.cards.size(), false);
        }
        if (counter.hasInstantPrizeCards()) {
          incrementCardCounter(counter.instantPrizeCards.size(), true);
        }
        break;
      }

      default:
        break;
    }
    // Checked for every token, so a pending deal is resolved by the first DealPrice update,
    // whatever its result.
    if (DataModel.isUpdateFor(token, p, DealPrice.class) && pendingDeal != null) {
      if (getDataStore().hasValidPrice(pendingDeal.getServerId())) {
        openDeal(pendingDeal);
      } else {
        showToast(getString(R.string.deal_price_request_error));
      }
      // Cleared in both cases, so a failed price request is not retried automatically.
      pendingDeal = null;
    }
    // Forwarded on the UI thread through runOnUiThread; when that runs at once, listener removals
    // during dispatch are deferred because the flag is still set.
    notifyUi(token, p);
    isUpdatingUi = false;
  }

  /**
   * The codes are what is stored under "logged_in", so changing them would change how existing
   * installs read their stored state.
   */
  public enum LoginState {
    NOT_LOGGED_IN(0),
    ANONYMOUS(1),
    LOGGED_IN(2);

    private final int code;

    LoginState(int code) {
      this.code = code;
    }

    /**
     * Returns null for a code that no state has.
     */
    public static LoginState fromCode(int code) {
      for (LoginState state : values()) {
        if (state.getCode() == code) {
          return state;
        }
      }
      return null;
    }

    public int getCode() {
      return code;
    }
  }

  public boolean isLoggedIn() {
    return getLoginState() == LoginState.LOGGED_IN;
  }

  /**
   * True for ANONYMOUS, LOGGED_IN and also for a null state from an unknown stored code.
   */
  public boolean hasSession() {
    return getLoginState() != LoginState.NOT_LOGGED_IN;
  }

  /**
   * Both branches use the device identifier: a device already registered anonymously logs in with
   * it, and any other device resumes a session with it.
   */
  public void registerAnonymous() {
    if(isAnonymousRegistered()) {
      apiClient.loginWithToken(getDeviceIdentifier());
    } else {
      apiClient.resumeSession(getDeviceIdentifier());
    }
  }

  public boolean isAnonymous() {
    return getLoginState() == LoginState.ANONYMOUS;
  }

  /**
   * Returns 0 when no user id is stored, which is also the value logout writes.
   */
  public long getLoggedInUserId() {
    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
    return prefs.getLong("logged_in_user", 0);
  }
}
