/*
 * Html tag handler that turns <strike> and <s> into strikethrough spans. An opening tag leaves an
 * empty marker span at the current end of the text. The closing tag finds the latest marker,
 * removes it and covers the text between marker and end with a real strikethrough span.
 */
package ch.miveno.android.util;

import android.text.Editable;
import android.text.Html;
import android.text.Spannable;
import android.text.style.StrikethroughSpan;

import org.xml.sax.XMLReader;

/**
 * add support for strikethrough to {@link Html} text
 */
public class StrikethroughTagHandler implements Html.TagHandler {

    /**
     * Searches from the end backwards, so nested tags close the innermost open marker first.
     * Returns null when no marker exists.
     */
    private Object findLastSpanWithFlag(Editable output, Class kind) {
        Object result = null;
        Object[] objs = output.getSpans(0, output.length(), kind);
        if (objs.length != 0) {
            for (int i = objs.length; i > 0; i--) {
                if (output.getSpanFlags(objs[i - 1]) == Spannable.SPAN_MARK_MARK) {
                    result = objs[i - 1];
                    break;
                }
            }
        }

        return result;
    }

    private void toggleStrike(boolean opening, Editable text) {
        int len = text.length();

        if (opening) { // start span
            // SPAN_MARK_MARK keeps this zero-length marker in front of text appended later, so it
            // stays at the opening position.
            text.setSpan(new StrikethroughSpan(), len, len, Spannable.SPAN_MARK_MARK);
        } else { // end span
            Object strike = findLastSpanWithFlag(text, StrikethroughSpan.class);
            int where = text.getSpanStart(strike);
            text.removeSpan(strike);
            // Empty content, where the marker sits at the end, produces no span.
            if (where != len) {
                text.setSpan(new StrikethroughSpan(), where, len, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
        }
    }

    @Override
    public void handleTag(boolean opening, String tag, Editable output, XMLReader xmlReader) {
        // "strike" matches in any letter case, but "s" only in lowercase.
        if (tag.equalsIgnoreCase("strike") || tag.equals("s"))
            toggleStrike(opening, output);
    }
}
