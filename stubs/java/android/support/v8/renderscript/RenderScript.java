/*
 * Stand-in for the RenderScript support library (android.support.v8.renderscript), which no
 * registry serves: only what the app calls, handed on to the platform's android.renderscript.
 */
package android.support.v8.renderscript;

import android.content.Context;

public class RenderScript {

    final android.renderscript.RenderScript rs;

    private RenderScript(android.renderscript.RenderScript rs) {
        this.rs = rs;
    }

    public static RenderScript create(Context context) {
        return new RenderScript(android.renderscript.RenderScript.create(context));
    }
}
