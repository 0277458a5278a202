/*
 * Static helpers shared by the app's screens. They convert payment card types, find the
 * application object from any context, and format prices, durations and dates. They also size
 * views, rotate the camera preview, install an HTTP response cache and check addresses for
 * completeness. The methods keep no state between calls except the two shared date formats.
 */
package ch.miveno.android.util;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.ContextWrapper;
import android.hardware.Camera;
import android.net.http.HttpResponseCache;
import android.os.Build;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import ch.datatrans.payment.PaymentMethodType;
import ch.miveno.android.MivenoApplication;
import ch.miveno.entities.Address;
import ch.miveno.entities.PaymentMean;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

public class AppUtils {

    private static final String TAG = AppUtils.class.getSimpleName();

    /**
     * Both formats use the default locale, so month names in LONG_DATE_FORMAT follow the device
     * language.
     */
    public static final SimpleDateFormat SHORT_DATE_FORMAT = new SimpleDateFormat("dd.MM.yy");
    public static final SimpleDateFormat LONG_DATE_FORMAT = new SimpleDateFormat("dd. MMMM yyyy");

    /**
     * The month is stored as Calendar numbers it, so January is 0, because toYearMonthDay and
     * toDate both pass it straight through to Calendar.
     */
    public static class YearMonthDay {
        public final int year;
        public final int month;
        public final int day;

        public YearMonthDay(int year, int month, int day) {
            this.year = year;
            this.month = month;
            this.day = day;
        }
    }

    /**
     * Returns null for any type other than VISA and MASTERCARD, UNKNOWN included. A null type
     * throws NullPointerException from the enum switch.
     */
    public static PaymentMethodType toPaymentMethodType(PaymentMean.Type type) {
        PaymentMethodType result = null;

        switch (type) {
            case VISA:
                result = PaymentMethodType.VISA;
                break;
            case MASTERCARD:
                result = PaymentMethodType.MASTERCARD;
                break;
        }

        return result;
    }

    /**
     * The checks run in order: the application itself, an activity's application, then the
     * application context, and only then unwrapping a ContextWrapper and repeating on its base
     * context. Null comes back only when none of these yields a MivenoApplication.
     */
    public static MivenoApplication getMivenoApplication(Context context) {
        if (context instanceof MivenoApplication) {
            return (MivenoApplication) context;
        } else if (context instanceof AppCompatActivity) {
            return (MivenoApplication) ((AppCompatActivity) context).getApplication();
        } else if (context.getApplicationContext() instanceof MivenoApplication) {
            return (MivenoApplication) context.getApplicationContext();
        } else if (context instanceof ContextWrapper) {
            return getMivenoApplication(((ContextWrapper) context).getBaseContext());
        } else {
            return null;
        }
    }

    /**
     * Uses the default time zone, so the same instant can give a different day on another device.
     */
    public static YearMonthDay toYearMonthDay(Date date) {
        Calendar cal = GregorianCalendar.getInstance();
        cal.setTime(date);
        return new YearMonthDay(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH));
    }

    /**
     * detect the card type from the leading digits of the card number
     */
    public static PaymentMean.Type detectCardType(String cardNo) {

        // "4…" gives VISA and "51" to "55" give MASTERCARD. A lone "5", "56" or an empty string
        // falls through to UNKNOWN.
        if (!net.brineza.util.Utils.isEmpty(cardNo)) {
            if (cardNo.charAt(0) == '4') {
                return PaymentMean.Type.VISA;
            } else if (cardNo.charAt(0) == '5' && cardNo.length() > 1) {
                char secondDigit = cardNo.charAt(1);
                if (secondDigit >= '1' && secondDigit <= '5') {
                    return PaymentMean.Type.MASTERCARD;
                }
            }
        }

        return PaymentMean.Type.UNKNOWN;

    }

    /**
     * The 100. forces floating-point division, so 12345 becomes 123.45 and yields "CHF 123.45".
     * The decimal separator follows the default locale.
     */
    public static String formatPrice(int priceInCents) {

        double price = priceInCents / 100.;
        return String.format("CHF %.2f", price);

    }

    /**
     * Example: 3723500 ms gives 3723 s, so second = 3, then 62 minutes gives minute = 2 and hour =
     * 1, printed as "01:02:03". Hours are not wrapped at 24.
     */
    public static String formatDuration(long durationInMillis) {
        long seconds = durationInMillis / 1000L;
        long second = seconds % 60;

        seconds /= 60L;
        long minute = seconds % 60;
        long hour = seconds / 60L;

        return String.format("%02d:%02d:%02d", hour, minute, second);

    }

    /**
     * Only year, month (zero-based) and day are set. Hours, minutes, seconds and milliseconds keep
     * the current time of day from getInstance.
     */
    public static Date toDate(int year, int month, int day) {

        Calendar cal = GregorianCalendar.getInstance();
        cal.set(Calendar.YEAR, year);
        cal.set(Calendar.MONTH, month);
        cal.set(Calendar.DAY_OF_MONTH, day);
        return cal.getTime();
    }

    /**
     * setLayoutParams, which triggers a new layout, is called only when the params were missing or
     * the height actually differs. New params take the full parent width.
     */
    public static void setViewHeight(View view, int height) {

        ViewGroup.LayoutParams layoutParams = view.getLayoutParams();

        boolean setLayoutParams = false;

        if (layoutParams == null) {
            layoutParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, height);
            setLayoutParams = true;
        } else if (layoutParams.height != height) {
            layoutParams.height = height;
            setLayoutParams = true;
        }

        if (setLayoutParams) view.setLayoutParams(layoutParams);

    }

    /**
     * set the orientation of the given {@link Camera}
     */
    public static void setCameraDisplayOrientation(
            WindowManager windowManager,
            int cameraId,
            Camera camera) {


        // Subtracting the display rotation from the camera's mounting angle turns the preview
        // upright. With orientation 90 and rotation 270, (90 − 270 + 360) % 360 = 180; the added
        // 360 keeps the result from going negative.
        int degrees = 0;

        Camera.CameraInfo info = new Camera.CameraInfo();
        Camera.getCameraInfo(cameraId, info);

        int rotation = windowManager.getDefaultDisplay().getRotation();
        switch (rotation) {
            case Surface.ROTATION_0:
                degrees = 0;
                break;
            case Surface.ROTATION_90:
                degrees = 90;
                break;
            case Surface.ROTATION_180:
                degrees = 180;
                break;
            case Surface.ROTATION_270:
                degrees = 270;
                break;
        }

        int result = (info.orientation - degrees + 360) % 360;
        camera.setDisplayOrientation(result);

    }

    /**
     * create cache for http-responses
     */
    @TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
    public static void installHttpCache(File cacheDir, String directoryName, long maxSize) {
        // On IOException the warning is logged and no cache is installed; the caller is not told.
        try {
            File httpCacheDir = new File(cacheDir, directoryName);
            HttpResponseCache.install(httpCacheDir, maxSize);
        } catch (IOException exception) {
            Log.w(TAG, "could not open file for HTTP cache", exception);
        }
    }

    /**
     * compare two objects which need not to be non-null
     */
    public static boolean equalsSafe(Object objectA, Object objectB) {
        // Two nulls give true. A null first argument with a non-null second gives false. Otherwise
        // the first object's equals decides.
        return objectA == objectB || (objectA != null && objectA.equals(objectB));
    }

    public static boolean areAddressesComplete(
            boolean deliveryEmailNeeded,
            boolean deliveryPhoneRequired, Address paymentAddress,
            boolean sameAsPaymentAddress, Address deliveryAddress) {
        // The && and || short-circuit, so deliveryAddress is not touched when sameAsPaymentAddress
        // is true and may then be null.
        return paymentAddress.isComplete(deliveryEmailNeeded, deliveryPhoneRequired)
                && (sameAsPaymentAddress || deliveryAddress
                .isComplete());
    }

    public static String formatLongDate(Date date) {
        return LONG_DATE_FORMAT.format(date);
    }

}
