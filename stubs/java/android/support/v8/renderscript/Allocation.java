/*
 * Stand-in for the RenderScript support library (android.support.v8.renderscript), which no
 * registry serves: only what the app calls, handed on to the platform's android.renderscript.
 */
package android.support.v8.renderscript;

import android.graphics.Bitmap;

public class Allocation {

    final android.renderscript.Allocation allocation;

    private Allocation(android.renderscript.Allocation allocation) {
        this.allocation = allocation;
    }

    public static Allocation createFromBitmap(RenderScript rs, Bitmap bitmap) {
        return new Allocation(android.renderscript.Allocation.createFromBitmap(rs.rs, bitmap));
    }

    public void copyTo(Bitmap bitmap) {
        allocation.copyTo(bitmap);
    }
}
