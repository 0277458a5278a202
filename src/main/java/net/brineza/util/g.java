package net.brineza.util;

/**
 * Text checks.
 */
public final class g {

    private g() {
    }

    /** Whether the text is null or empty. */
    public static boolean c(CharSequence s) {
        return Utils.isEmpty(s);
    }
}
