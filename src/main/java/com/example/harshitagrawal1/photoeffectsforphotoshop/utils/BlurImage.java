/*
 * Each call builds a RenderScript context and wraps the source bitmap and a new ARGB_8888 bitmap
 * of the same size as allocations. It runs the intrinsic blur from one into the other, then
 * destroys everything it created. Nothing is kept between calls, and the source bitmap is left
 * unchanged.
 */
package com.example.harshitagrawal1.photoeffectsforphotoshop.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.renderscript.Allocation;
import android.renderscript.Element;
import android.renderscript.RenderScript;
import android.renderscript.ScriptIntrinsicBlur;

/**
 * Blurs a bitmap with RenderScript's intrinsic Gaussian blur.
 */
public class BlurImage {

    private Context context;

    public BlurImage(Context context) {
        this.context = context;
    }

    /**
     * Returns a blurred copy of the bitmap; the radius is RenderScript's, 1 to 25.
     */
    public Bitmap blurRenderScript(Bitmap smallBitmap, int radius) {
        final Bitmap bitmap = Bitmap.createBitmap(smallBitmap.getWidth(), smallBitmap.getHeight(), Bitmap.Config.ARGB_8888);
        final RenderScript renderScript = RenderScript.create(context);
        final Allocation input = Allocation.createFromBitmap(renderScript, smallBitmap);
        final Allocation output = Allocation.createFromBitmap(renderScript, bitmap);
        // U8_4 means four bytes per pixel, which matches the ARGB_8888 bitmaps.
        final ScriptIntrinsicBlur blur = ScriptIntrinsicBlur.create(renderScript, Element.U8_4(renderScript));
        blur.setRadius(radius);
        blur.setInput(input);
        blur.forEach(output);
        // Copies the blurred data from the output allocation back into the returned bitmap.
        output.copyTo(bitmap);
        input.destroy();
        output.destroy();
        blur.destroy();
        renderScript.destroy();
        return bitmap;
    }
}
