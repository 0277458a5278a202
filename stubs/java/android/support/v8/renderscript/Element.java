/*
 * Stand-in for the RenderScript support library (android.support.v8.renderscript), which no
 * registry serves: only what the app calls, handed on to the platform's android.renderscript.
 */
package android.support.v8.renderscript;

public class Element {

    final android.renderscript.Element element;

    private Element(android.renderscript.Element element) {
        this.element = element;
    }

    /** Four unsigned 8-bit channels: an ARGB_8888 pixel. */
    public static Element U8_4(RenderScript rs) {
        return new Element(android.renderscript.Element.U8_4(rs.rs));
    }
}
