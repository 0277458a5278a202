package lib.fonts.text.util;

import android.content.Context;
import android.widget.TextView;

import uk.co.chrisjenx.calligraphy.CalligraphyUtils;

/**
 * Sets a font file from the assets on a text view. Handed on to Calligraphy's
 * {@link CalligraphyUtils}.
 */
public class FontHelper {

    /** Returns false, leaving the view as it is, when the font path is empty or can't be read. */
    public static boolean applyFont(Context context, TextView textView, String fontPath) {
        return CalligraphyUtils.applyFontToTextView(context, textView, fontPath);
    }
}
