/*
 * Keeps cookies in memory in one map, keyed by the request URI reduced to its host, and every
 * public method locks the store while it uses the map. Reads drop expired cookies from the map as
 * they find them, so expired cookies are removed lazily. Results are unmodifiable copies.
 */
package ch.miveno.android.util.cookies;

import java.net.CookieStore;
import java.net.HttpCookie;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class MemoryCookieStore implements CookieStore {

    /**
     * The key is the normalized URI, or null for cookies added without one; a list never holds two
     * equal cookies, because add removes the equal one first.
     */
    protected final Map<URI, List<HttpCookie>> cookies = new HashMap<URI, List<HttpCookie>>();

    private URI normalize(URI uri) {
        if (uri == null) {
            return null;
        } else {
            try {
                return new URI("http", uri.getHost(), null,  null);
            } catch (URISyntaxException e) {
                return uri;
            }
        }
    }

    public synchronized void add(URI uri, HttpCookie cookie) {
        if (cookie == null) {
            throw new NullPointerException("cookie == null");
        }
        uri = normalize(uri);
        List<HttpCookie> uriCookies = cookies.get(uri);
        if (uriCookies == null) {
            uriCookies = new ArrayList<HttpCookie>();
            cookies.put(uri, uriCookies);
        } else {
            // HttpCookie equality compares name, domain and path, so a newer cookie replaces the
            // old one and moves to the end.
            uriCookies.remove(cookie);
        }
        uriCookies.add(cookie);
    }

    public synchronized List<HttpCookie> get(URI uri) {
        if (uri == null) {
            throw new NullPointerException("uri == null");
        }

        List<HttpCookie> result = new ArrayList<HttpCookie>();
        List<HttpCookie> cookiesForUri = this.cookies.get(uri);
        if (cookiesForUri!=null) {
            for (Iterator<HttpCookie> iter = cookiesForUri.iterator(); iter.hasNext(); ) {
                HttpCookie cookie = iter.next();
                if (!cookie.hasExpired()) {
                    result.add(cookie);
                } else {
                    iter.remove();
                }
            }
        }

        // Cookies under other keys are added when their domain attribute matches the host; a
        // cookie with no domain never matches here.
        for (Map.Entry<URI, List<HttpCookie>> entry : this.cookies.entrySet()) {
            if (!uri.equals(entry.getKey())){
                for (Iterator<HttpCookie> iter = entry.getValue().iterator(); iter.hasNext(); ) {
                    HttpCookie cookie = iter.next();
                    if (HttpCookie.domainMatches(cookie.getDomain(), uri.getHost())) {
                        if (cookie.hasExpired()) {
                            iter.remove();
                        } else {
                            if (!result.contains(cookie)) {
                                result.add(cookie);
                            }
                        }
                    }
                }
            }
        }
        return Collections.unmodifiableList(result);
    }

    public synchronized List<HttpCookie> getCookies() {
        List<HttpCookie> result = new ArrayList<HttpCookie>();
        // A cookie stored under several hosts is returned only once.
        for (Iterator<List<HttpCookie>> i = this.cookies.values().iterator(); i.hasNext(); ) {
            for (Iterator<HttpCookie> iter = i.next().iterator(); iter.hasNext(); ) {
                HttpCookie cookie = iter.next();
                if (cookie.hasExpired()) {
                    iter.remove();
                } else if (!result.contains(cookie)) {
                    result.add(cookie);
                }
            }
        }
        return Collections.unmodifiableList(result);
    }

    public synchronized List<URI> getURIs() {
        List<URI> result = new ArrayList<URI>(this.cookies.keySet());
        // This hides the null key of cookies that were added without a URI.
        result.remove(null);
        return Collections.unmodifiableList(result);
    }

    public synchronized boolean remove(URI uri, HttpCookie cookie) {
        if (cookie == null) {
            throw new NullPointerException("cookie == null");
        }
        List<HttpCookie> cookies = this.cookies.get(normalize(uri));
        return cookies != null && cookies.remove(cookie);
    }

    public synchronized boolean removeAll() {
        // Returns true if any key existed, even one whose list was already empty.
        boolean result = !this.cookies.isEmpty();
        this.cookies.clear();
        return result;
    }
}
