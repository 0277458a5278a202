package lib.android.context.wrap;

import android.content.Context;

import fonts.FontContextWrapper;

/**
 * Wraps an activity's base context (in attachBaseContext) so that its inflated views get the
 * app's default font.
 */
public class ContextWrapperFactory {

    public static Context wrap(Context base) {
        return FontContextWrapper.wrap(base);
    }
}
