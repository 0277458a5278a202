package ch.miveno.android.util.cookies;

import android.content.SharedPreferences;
import android.util.Log;

import java.net.HttpCookie;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Memory store mirrored into SharedPreferences, with one string per URI key. Every change that
 * alters the store schedules an asynchronous save.
 */
public class PrefsCookieStore extends MemoryCookieStore {

    private static final String TAG = PrefsCookieStore.class.getSimpleName();

    private SharedPreferences prefs;

    /**
     * Each cookie is written in version-1 attribute form with the "$" prefixes stripped, then its
     * max-age unless it is a session cookie, and ends with "; , ". load() reparses this text
     * behind a "set-cookie2:" prefix. The version is changed only for toString() and then
     * restored, so the stored cookies keep their own version.
     */
    private static String serialize(List<HttpCookie> cookies) {
        StringBuilder sb = new StringBuilder();
        for (HttpCookie cookie : cookies) {
            int version = cookie.getVersion();
            cookie.setVersion(1);
            sb.append(cookie.toString().replace("$", ""));
            if (cookie.getMaxAge() >= 0) {
                sb.append(";Max-Age=").append(cookie.getMaxAge());
            }
            sb.append("; , ");
            cookie.setVersion(version);
        }
        return sb.toString();
    }

    private ExecutorService executor;

    /**
     * Schedule a save to shared preferences.
     */
    public void scheduleSave() {
        // Created on the first save; a single thread runs saves one at a time in submission order.
        if (executor == null) {
            executor = Executors.newSingleThreadExecutor();
        }
        executor.submit(saveTask);
    }

    private final Runnable saveTask = new Runnable() {
        @Override
        public void run() {
            // prefs is set only by load(), which must run before the first save. The whole store is
            // written anew, so removed cookies and hosts are gone from the preferences too.
            SharedPreferences.Editor editor = prefs.edit().clear();
            synchronized (PrefsCookieStore.this) {
                for (Map.Entry<URI, List<HttpCookie>> entry : cookies.entrySet()) {
                    // cookies added without a URI have no key to be stored under, and an empty
                    // list would be stored as an empty string, which load() can't parse
                    if (entry.getKey() == null || entry.getValue().isEmpty()) {
                        continue;
                    }
                    String serializedCookies = serialize(entry.getValue());
                    editor.putString(entry.getKey().toString(), serializedCookies);
                }
            }
            editor.apply();
        }
    };

    /**
     * Must be called before the store is changed, since saves write to the preferences given here.
     * Non-string values are ignored, and each string entry replaces the in-memory list for its
     * URI.
     */
    public void load(SharedPreferences prefs) {
        this.prefs = prefs;

        if (prefs.getAll() == null) {
            Log.w(TAG, "preferences empty");
            return;
        }

        int total = 0;
        for (Map.Entry<String, ?> entry : prefs.getAll().entrySet()) {
            if (entry.getValue() instanceof String) {
                try {
                    URI uri = new URI(entry.getKey());
                    // The prefix makes HttpCookie.parse accept the "; , "-separated list as
                    // several cookies; the separator after the last one would read as an empty
                    // cookie, which HttpCookie.parse refuses.
                    String cookieHeader = "set-cookie2:" + ((String) entry.getValue()).replaceFirst("; , $", "");
                    List<HttpCookie> cookieList = HttpCookie.parse(cookieHeader);
                    for (HttpCookie cookie : cookieList) {
                        // reset cookies to version 0
                        cookie.setVersion(0);
                    }
                    Log.d(TAG, "read cookie list: " + cookieList);
                    total += cookieList.size();
                    cookies.put(uri, cookieList);
                } catch (URISyntaxException e) {
                    Log.w(TAG, "URI syntax exception in load(), shared preferences must be wrong");
                }

            }
        }

    }

    @Override
    public synchronized void add(URI uri, HttpCookie cookie) {
        super.add(uri, cookie);
        scheduleSave();
    }

    @Override
    public synchronized boolean remove(URI uri, HttpCookie cookie) {
        boolean success = super.remove(uri, cookie);
        if (success)
            scheduleSave();
        return success;
    }

    @Override
    public synchronized boolean removeAll() {
        boolean success = super.removeAll();
        if (success)
            scheduleSave();
        return success;
    }


}
