package fonts;

import android.content.Context;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

/**
 * Wraps a context so that the views its LayoutInflater creates get the font of the
 * {@link FontConfig}. Handed on to Calligraphy's {@link CalligraphyContextWrapper}.
 */
public class FontContextWrapper {

    public static Context wrap(Context base) {
        return CalligraphyContextWrapper.wrap(base);
    }
}
