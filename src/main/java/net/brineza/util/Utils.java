package net.brineza.util;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;

import org.apache.commons.io.IOUtils;

import net.brineza.util.json.async.Header;

public class Utils {

    public static int toInt(Integer i) {
        return i == null ? 0 : i;
    }

    public static Long toLong(Long i) {
        // Null becomes a boxed 0, never null.
        return i == null ? 0l : i;
    }

    /** Wrap the passed msg in %,...,% to use in a sql LIKE clause. */
    public static String likePattern(CharSequence msg) {
        // For example, "abc" gives "%abc%" and null gives "%null%".
        return String.format("%%%s%%", msg);
    }

    public interface Mapper<FROM, TO> {
        TO apply(FROM from);
    }

    /**
     * The separator goes only between items: [a, b, c] with "," gives "a,b,c", and an empty
     * collection gives "".
     */
    public static String join(Collection<?> items, String s) {
        StringBuilder result = new StringBuilder();
        Iterator<?> iterator = items.iterator();
        while (iterator.hasNext()) {
            result.append(iterator.next());
            if (iterator.hasNext()) result.append(s);
        }
        return result.toString();
    }

    public static <FROM, TO> Collection<TO> map(Collection<? extends FROM> from, Mapper<FROM, TO> mapper) {
        // Always a new list in the source's iteration order, one result per input.
        Collection<TO> result = new ArrayList<TO>();
        for (FROM each : from) {
            result.add(mapper.apply(each));
        }
        return result;
    }

    public static Header.Headers headersOf(HttpURLConnection connection) {
        Header.Headers result = new Header.Headers();
        for (int i = 0; true; i++) {
            String key = connection.getHeaderFieldKey(i);
            // Collection ends at the first index with no field; the status line at index 0 has no key.
            if (key == null && connection.getHeaderField(i) == null)
                break;
            else if (key != null)
                result.add(new Header(key, connection.getHeaderField(i)));
        }
        return result;
    }

    /**
     * Writes all specified bytes to the output stream and closes the stream.
     */
    public static void writeAll(byte[] bytes, OutputStream stream) throws IOException {
        try {
            IOUtils.write(bytes, stream);
        } finally {
            // Closes even when the write fails. An exception from close replaces the one from the
            // write.
            stream.close();
        }
    }

    public static boolean isTrue(Boolean value) {
        return Boolean.TRUE.equals(value);
    }

    /**
     * Returns whether the object is null, a number equal to zero or false
     */
    public static boolean isEmptyValue(Object o) {
        return o == null ||
                (o instanceof Number && ((Number) o).doubleValue() == 0)
                || (o instanceof Boolean && !((Boolean) o));
    }

    /** Returns true only if none of the passed sequences is null or empty. */
    public static boolean noneEmpty(CharSequence... args) {
        for (CharSequence c : args) {
            if (isEmpty(c)) return false;
        }
        return true;
    }

    /**
     * Reads all content from the input stream and closes the stream.
     */
    public static byte[] readAll(InputStream stream) throws IOException {
        try {
            return IOUtils.toByteArray(stream);
        } finally {
            // Closes even when the read fails.
            stream.close();
        }
    }

    public static boolean isNumeric(CharSequence c) {
        // Accepts "-12" and "3.5"; rejects "+1", ".5", "1." and "1e3".
        return c != null && c.toString().matches("-?\\d+(\\.\\d+)?");  //match a number with optional '-' and decimal.
    }

    /** Check if the string is null or empty */
    public static boolean isEmpty(CharSequence s) {
        return s == null || s.length() == 0;
    }


}
