/*
 * Stand-in for the RenderScript support library (android.support.v8.renderscript), which no
 * registry serves: only what the app calls, handed on to the platform's android.renderscript.
 */
package android.support.v8.renderscript;

public class ScriptIntrinsicBlur {

    private final android.renderscript.ScriptIntrinsicBlur blur;

    private ScriptIntrinsicBlur(android.renderscript.ScriptIntrinsicBlur blur) {
        this.blur = blur;
    }

    public static ScriptIntrinsicBlur create(RenderScript rs, Element element) {
        return new ScriptIntrinsicBlur(android.renderscript.ScriptIntrinsicBlur.create(rs.rs, element.element));
    }

    /** Radius in pixels, in (0, 25]. */
    public void setRadius(float radius) {
        blur.setRadius(radius);
    }

    public void setInput(Allocation input) {
        blur.setInput(input.allocation);
    }

    public void forEach(Allocation output) {
        blur.forEach(output.allocation);
    }
}
