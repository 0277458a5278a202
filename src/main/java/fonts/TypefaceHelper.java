package fonts;

import android.content.res.AssetManager;
import android.graphics.Typeface;

import uk.co.chrisjenx.calligraphy.TypefaceUtils;

/**
 * Loads font files from the assets (each one once) and makes text spans that draw in them.
 * Handed on to Calligraphy's {@link TypefaceUtils}.
 */
public class TypefaceHelper {

    /** The typeface of the font file at the given assets path, or null if it can't be read. */
    public static Typeface load(AssetManager assets, String fontPath) {
        return TypefaceUtils.load(assets, fontPath);
    }

    /** A span for Spannable.setSpan that draws its text in the given typeface. */
    public static Object createSpan(Typeface typeface) {
        return TypefaceUtils.getSpan(typeface);
    }
}
