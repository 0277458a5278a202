package d.a.a.a;

import android.content.Context;
import android.widget.TextView;

import lib.fonts.text.util.FontHelper;

/**
 * Sets a font file from the assets on a text view: the job of {@link FontHelper#applyFont},
 * under the short name that AlbumFragment calls.
 */
public class f {

    public static boolean a(Context context, TextView textView, String fontPath) {
        return FontHelper.applyFont(context, textView, fontPath);
    }
}
