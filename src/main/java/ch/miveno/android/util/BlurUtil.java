/*
 * Returns a blurred copy of a bitmap using RenderScript's built-in Gaussian blur. The input is
 * read through one allocation, the blur is written into a second allocation backed by a new
 * ARGB_8888 bitmap of the same size, and that bitmap is returned. The source bitmap is not
 * changed.
 */
package ch.miveno.android.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.support.v8.renderscript.Allocation;
import android.support.v8.renderscript.Element;
import android.support.v8.renderscript.RenderScript;
import android.support.v8.renderscript.ScriptIntrinsicBlur;

public class BlurUtil {

	public static Bitmap blur(Bitmap bitmap, Context context, float radius){
		RenderScript rs = RenderScript.create(context);
		Bitmap output = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);

		ScriptIntrinsicBlur blurScript = ScriptIntrinsicBlur.create(rs, Element.U8_4(rs));
		Allocation allIn = Allocation.createFromBitmap(rs, bitmap);
		Allocation allOut = Allocation.createFromBitmap(rs, output);
		// RenderScript's blur accepts radii above 0 up to 25.
		blurScript.setRadius(radius);
		blurScript.setInput(allIn);
		blurScript.forEach(allOut);
		allOut.copyTo(output);

		return output;
	}
}
